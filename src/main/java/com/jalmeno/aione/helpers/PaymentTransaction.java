/*
 * A plain Serializable holder for a payment transaction's id, URL, QR code and type strings, which
 * lets it be put into Android Intent extras or Bundles as a Serializable. It is filled either
 * through the four-argument constructor or through the no-argument constructor followed by
 * setters, and no value is checked.
 */
package com.jalmeno.aione.helpers;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java computes one from the class shape; changing fields
 * changes it, and data serialized by the earlier shape then fails to deserialize.
 */
public class PaymentTransaction implements Serializable {

    private String transactionId;
    private String transactionUrl;
    private String transactionQrCode;
    private String transactionType;

    /**
     * Leaves all four fields null until setters run; toString then prints "null" for each one.
     */
    public PaymentTransaction(){

    }

    public PaymentTransaction(String transactionId, String transactionUrl, String transactionQrCode, String transactionType) {
        this.transactionId = transactionId;
        this.transactionUrl = transactionUrl;
        this.transactionQrCode = transactionQrCode;
        this.transactionType = transactionType;
    }

    /*
        Setters
     */
    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setTransactionUrl(String transactionUrl) {
        this.transactionUrl = transactionUrl;
    }

    public void setTransactionQrCode(String transactionQrCode) {
        this.transactionQrCode = transactionQrCode;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    /*
        Getters
     */
    public String getTransactionId() {
        return transactionId;
    }

    public String getTransactionUrl() {
        return transactionUrl;
    }

    public String getTransactionQrCode() {
        return transactionQrCode;
    }

    public String getTransactionType() {
        return transactionType;
    }

    @Override
    public String toString() {
        return "PaymentTransaction{" +
                "transactionId='" + transactionId + '\'' +
                ", transactionUrl='" + transactionUrl + '\'' +
                ", transactionQrCode='" + transactionQrCode + '\'' +
                ", transactionType='" + transactionType + '\'' +
                '}';
    }
}
