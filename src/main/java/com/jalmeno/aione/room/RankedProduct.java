package com.jalmeno.aione.room;

/**
 * One of a store's frequently bought products, shown as an image in the store list.
 */
public class RankedProduct {
    private String id;
    private String name;
    private String image;
    private String rank;

    public RankedProduct(String id, String name, String image, String rank) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.rank = rank;
    }

    public String getImage() { return image; }
}
