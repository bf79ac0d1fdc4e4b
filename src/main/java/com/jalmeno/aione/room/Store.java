/*
 * Holds a store for listing and display. Most fields are fixed by the constructor. The rating, the
 * favourite mark, the loadingFavorite flag and the frequent-items list can be replaced later. The
 * list starts empty rather than null, so callers can iterate it before setFrequentItems is called.
 */
package com.jalmeno.aione.room;

import java.util.ArrayList;

/**
 * A store as listed and shown. The rating is whole stars. Favourite is the user's mark,
 * loadingFavorite is true while that mark is being sent.
 */
public class Store {
    private String id;
    private String name;
    private String address;
    private String image;
    private boolean favourite;
    /**
     * Starts false and only changes through setLoadingFavorite. Whoever sets it to true must set
     * it back to false after the favourite request ends, or it stays true.
     */
    private boolean loadingFavorite = false;
    private int rating;
    private String status;
    private String phone;
    private String whatsapp;
    private String pickup;
    private ArrayList<RankedProduct> frequentItems = new ArrayList<>();

    public Store(String id, String name, String address, String image, boolean favourite, int rating,
                 String status, String phone, String whatsapp, String pickup) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.image = image;
        this.favourite = favourite;
        this.rating = rating;
        this.status = status;
        this.phone = phone;
        this.whatsapp = whatsapp;
        this.pickup = pickup;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getAddress() { return address; }
    public String getImage() { return image; }
    public String getStatus() { return status; }
    public String getPhone() { return phone; }
    public String getWhatsapp() { return whatsapp; }
    public String getPickup() { return pickup; }
    /**
     * The int field is autoboxed, so the returned Integer is never null.
     */
    public Integer getRating() { return rating; }
    public void setRating(int rating) { this.rating = rating; }
    public boolean isFavourite() { return favourite; }
    public void setFavourite(boolean favourite) { this.favourite = favourite; }
    public boolean isLoadingFavorite() { return loadingFavorite; }
    public void setLoadingFavorite(boolean loadingFavorite) { this.loadingFavorite = loadingFavorite; }
    public ArrayList<RankedProduct> getFrequentItems() { return frequentItems; }
    /**
     * Stores the given list itself, so later changes the caller makes to that list show up in this
     * store.
     */
    public void setFrequentItems(ArrayList<RankedProduct> frequentItems) { this.frequentItems = frequentItems; }

    @Override
    public String toString() {
        return "Store{id='" + id + "', name='" + name + "', rating=" + rating + ", favourite=" + favourite + "}";
    }
}
