package com.jalmeno.aione.models;

import java.io.Serializable;

/**
 * An order type offered in the cart. The type is one of Constants.STORE_SERVICE_*, the name is
 * what the user sees.
 */
public class OrderType implements Serializable {
    private String type;
    private String name;

    public OrderType(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "OrderType{type='" + type + "', name='" + name + "'}";
    }
}
