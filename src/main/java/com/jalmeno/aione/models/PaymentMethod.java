package com.jalmeno.aione.models;

import java.io.Serializable;

/**
 * A payment method of an order, for example type "mope" or "uni5pay", with its display name.
 */
public class PaymentMethod implements Serializable {
    private String type;
    private String name;

    public PaymentMethod(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
