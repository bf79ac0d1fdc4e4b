/*
 * Holds one product line of a cart or order, with every value except the stock flag kept as a
 * server string. After construction only the quantity and the old price can change. Everything
 * else is fixed by the constructor.
 */
package com.jalmeno.aione.room;

/**
 * One product line of a cart or an order. Quantity, price and total are kept as the server's
 * strings. The old price and the image are "" when unknown.
 */
public class CartProduct {
    private String productId;
    private String name;
    private String packaging;
    private String wholesaler;
    private String price;
    /**
     * Not a constructor argument, so it starts as "" and stays so until setOldPrice is called.
     */
    private String oldPrice = "";
    private String quantity;
    private String total;
    private String imageURL;
    private boolean inStock;

    public CartProduct(String productId, String name, String packaging, String wholesaler, String price,
                       String quantity, String total, String imageURL, boolean inStock) {
        this.productId = productId;
        this.name = name;
        this.packaging = packaging;
        this.wholesaler = wholesaler;
        this.price = price;
        this.quantity = quantity;
        this.total = total;
        this.imageURL = imageURL;
        this.inStock = inStock;
    }

    public String getId() { return productId; }
    public String getName() { return name; }
    public String getPackaging() { return packaging; }
    public String getPrice() { return price; }
    public String getOldPrice() { return oldPrice; }
    public void setOldPrice(String oldPrice) { this.oldPrice = oldPrice; }
    public String getQuantity() { return quantity; }
    /**
     * Changing the quantity does not touch total, so getTotalPrice keeps returning the
     * constructor's value unless the caller builds a new line.
     */
    public void setQuantity(String quantity) { this.quantity = quantity; }
    public String getTotalPrice() { return total; }
    public String getImageURL() { return imageURL; }
    public boolean isInStock() { return inStock; }

    @Override
    public String toString() {
        // Includes only id, name, quantity, price and wholesaler, and leaves packaging, total,
        // image and stock out.
        return "CartProduct{productId='" + productId + "', name='" + name + "', quantity='" + quantity
                + "', price='" + price + "', wholesaler='" + wholesaler + "'}";
    }
}
