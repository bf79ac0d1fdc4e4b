package com.jalmeno.aione.interfaces;

/**
 * The ways an order can be fulfilled, as named by CartBottomSheetDialogFragment's buttons.
 */
public enum OrderTypeEnum {
    IN_STORE, DELIVERY, CURBSIDE
}
