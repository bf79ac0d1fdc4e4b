package com.jalmeno.aione.interfaces;

/**
 * Row tap callback of OrderTypeAdapter and PaymentMethodAdapter.
 */
public interface BasicInterface {
    void didTap(int position);
}
