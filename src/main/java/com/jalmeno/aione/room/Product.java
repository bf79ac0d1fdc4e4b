/*
 * Holds one product of a store as strings fixed at construction: identity, name, packaging, price,
 * wholesaler, category and image.
 */
package com.jalmeno.aione.room;

/**
 * A product of a store. Note the order: the price comes before the wholesaler, which
 * getDistributor returns.
 */
public class Product {
    private String id;
    private String name;
    private String packaging;
    private String price;
    private String wholesaler;
    private String category;
    private String image;

    /**
     * All arguments are positional Strings, so swapping price and wholesaler still compiles but
     * stores each in the other's field.
     */
    public Product(String id, String name, String packaging, String price, String wholesaler, String category, String image) {
        this.id = id;
        this.name = name;
        this.packaging = packaging;
        this.price = price;
        this.wholesaler = wholesaler;
        this.category = category;
        this.image = image;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getPackaging() { return packaging; }
    public String getPrice() { return price; }
    /**
     * Returns the wholesaler argument, the fifth constructor parameter.
     */
    public String getDistributor() { return wholesaler; }
    public String getCategory() { return category; }
    public String getImage() { return image; }
}
