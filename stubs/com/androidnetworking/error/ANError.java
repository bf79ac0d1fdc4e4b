/*
 * A stand-in for Fast Android Networking's ANError, written for this project.
 * It replaces com.amitshekhar.android:android-networking, which no registry here serves.
 */
package com.androidnetworking.error;

/**
 * A failed request. errorCode is 0 when no HTTP response arrived (connectionError), otherwise the
 * HTTP status; errorBody is the response body, or null without a response. The message is the detail.
 */
public class ANError extends Exception {

    private final int errorCode;
    private final String errorBody;
    private final String errorDetail;

    public ANError(String errorDetail, int errorCode, String errorBody, Throwable cause) {
        super(errorDetail, cause);
        this.errorDetail = errorDetail;
        this.errorCode = errorCode;
        this.errorBody = errorBody;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorBody() {
        return errorBody;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
