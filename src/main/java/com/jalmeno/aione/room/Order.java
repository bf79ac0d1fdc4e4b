/*
 * Holds an order for both the orders list and the details screen. The constructor takes the seven
 * fields both need, and the rest is filled through setters after the server reply is read. String
 * fields outside the constructor start as "", so callers can test them with isEmpty without null
 * checks. The booleans start false and orderIndex starts at 0. paymentTransaction starts null and
 * must be checked before use. The payment-method list starts empty and grows through
 * addPaymentMethod.
 */
package com.jalmeno.aione.room;

import com.jalmeno.aione.helpers.PaymentTransaction;
import com.jalmeno.aione.models.PaymentMethod;

import java.util.ArrayList;

/**
 * An order. In the orders list "store" is the store's name and "image" its image; the details
 * screen passes the store id and "". Strings the server may leave out default to "".
 */
public class Order {
    private String id;
    private String store;
    private String status;
    private String date;
    private String image;
    private String quantity;
    private String total;
    /**
     * finalQuantity and finalTotal are separate from the constructor's quantity and total and stay
     * "" until their setters fill them.
     */
    private String finalQuantity = "";
    private String finalTotal = "";
    private String orderNr = "";
    private String orderType = "";
    private String paymentType = "";
    private String paymentStatus = "";
    private String pickupTime = "";
    private String comment = "";
    private String deliveryAddress = "";
    private String deliveryDate = "";
    private String deliveryLatitude = "";
    private String deliveryLongitude = "";
    private String curbsideParkingNumber = "";
    private String mopeId = "";
    private String mopeUrl = "";
    /**
     * Java zero-initialises this to 0, and the three booleans below to false, until their setters
     * run.
     */
    private int orderIndex;
    private boolean favorite;
    private boolean canBeCanceled;
    private boolean canSignalArrival;
    /**
     * Null until setPaymentTransaction is called, for example for an order without a wire payment,
     * so getPaymentTransaction may return null.
     */
    private PaymentTransaction paymentTransaction;
    /**
     * Created up front so addPaymentMethod can append at once. getPaymentMethodArrayList hands out
     * this same list, so changes made through it change the order.
     */
    private ArrayList<PaymentMethod> paymentMethodArrayList = new ArrayList<>();

    /**
     * Only these seven values are taken here. A caller building a details view must set the other
     * fields afterwards or they keep their defaults.
     */
    public Order(String id, String store, String status, String date, String image, String quantity, String total) {
        this.id = id;
        this.store = store;
        this.status = status;
        this.date = date;
        this.image = image;
        this.quantity = quantity;
        this.total = total;
    }

    public String getId() { return id; }
    public String getStore() { return store; }
    public String getStatus() { return status; }
    /**
     * Status is the only constructor field with a setter, so it can be updated in place.
     */
    public void setStatus(String status) { this.status = status; }
    public String getDate() { return date; }
    public String getImage() { return image; }
    public String getQuantity() { return quantity; }
    public String getTotal() { return total; }
    public String getFinalQuantity() { return finalQuantity; }
    public void setFinalQuantity(String finalQuantity) { this.finalQuantity = finalQuantity; }
    public String getFinalTotal() { return finalTotal; }
    public void setFinalTotal(String finalTotal) { this.finalTotal = finalTotal; }
    public String getOrderNr() { return orderNr; }
    public void setOrderNr(String orderNr) { this.orderNr = orderNr; }
    public String getOrderType() { return orderType; }
    public void setOrderType(String orderType) { this.orderType = orderType; }
    public String getPaymentType() { return paymentType; }
    public void setPaymentType(String paymentType) { this.paymentType = paymentType; }
    public String getPaymentStatus() { return paymentStatus; }
    public void setPaymentStatus(String paymentStatus) { this.paymentStatus = paymentStatus; }
    public String getPickupTime() { return pickupTime; }
    public void setPickupTime(String pickupTime) { this.pickupTime = pickupTime; }
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
    public String getDeliveryAddress() { return deliveryAddress; }
    public void setDeliveryAddress(String deliveryAddress) { this.deliveryAddress = deliveryAddress; }
    public String getDeliveryDate() { return deliveryDate; }
    public void setDeliveryDate(String deliveryDate) { this.deliveryDate = deliveryDate; }
    public void setDeliveryLatitude(String deliveryLatitude) { this.deliveryLatitude = deliveryLatitude; }
    public void setDeliveryLongitude(String deliveryLongitude) { this.deliveryLongitude = deliveryLongitude; }
    public void setCurbsideParkingNumber(String curbsideParkingNumber) { this.curbsideParkingNumber = curbsideParkingNumber; }
    public void setMopeId(String mopeId) { this.mopeId = mopeId; }
    public void setMopeUrl(String mopeUrl) { this.mopeUrl = mopeUrl; }
    public int getOrderIndex() { return orderIndex; }
    /**
     * Set by the caller and returned unchanged. Nothing here ties it to the order's place in a
     * list.
     */
    public void setOrderIndex(int orderIndex) { this.orderIndex = orderIndex; }
    public boolean isFavorite() { return favorite; }
    /**
     * Only changed through this setter, so it reflects whatever the caller last stored.
     */
    public void setFavorite(boolean favorite) { this.favorite = favorite; }
    public void setCanBeCanceled(boolean canBeCanceled) { this.canBeCanceled = canBeCanceled; }
    public boolean isCanSignalArrival() { return canSignalArrival; }
    public void setCanSignalArrival(boolean canSignalArrival) { this.canSignalArrival = canSignalArrival; }
    public PaymentTransaction getPaymentTransaction() { return paymentTransaction; }
    public void setPaymentTransaction(PaymentTransaction paymentTransaction) { this.paymentTransaction = paymentTransaction; }
    public ArrayList<PaymentMethod> getPaymentMethodArrayList() { return paymentMethodArrayList; }
    public void addPaymentMethod(PaymentMethod paymentMethod) { paymentMethodArrayList.add(paymentMethod); }
}
