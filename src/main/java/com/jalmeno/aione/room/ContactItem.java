package com.jalmeno.aione.room;

/**
 * An entry of the contact spinner: its title, a drawable resource id and its type
 * (0 heading, 1 call, 2 WhatsApp).
 */
public class ContactItem {
    private String title;
    private int icon;
    private int type;

    public ContactItem(String title, int icon, int type) {
        this.title = title;
        this.icon = icon;
        this.type = type;
    }

    public String getTitle() { return title; }
    public int getIcon() { return icon; }
    public int getType() { return type; }

    @Override
    public String toString() {
        return "ContactItem{title='" + title + "', type=" + type + "}";
    }
}
