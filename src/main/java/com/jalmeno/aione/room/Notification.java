/*
 * Holds one notification of the user: identifying strings, title, body, date and the raw data
 * string from the constructor. A parsed JSON data object and an image can be added later through
 * setters.
 */
package com.jalmeno.aione.room;

import org.json.JSONObject;

/**
 * A notification of the signed-in user. The date is the server's "yyyy-MM-dd HH:mm:ss" string,
 * the image "" when the notification has none.
 */
public class Notification {
    private String id;
    private String title;
    private String body;
    private String type;
    private String typeId;
    private String date;
    private String userId;
    private String dataString;
    /**
     * Null until setDataObject is called, since the constructor keeps only the raw dataString.
     */
    private JSONObject dataObject;
    /**
     * Starts as "" so getImage returns an empty string, not null, until setImage is called.
     */
    private String image = "";

    public Notification(String id, String title, String body, String type, String typeId, String date,
                        String userId, String dataString) {
        this.id = id;
        this.title = title;
        this.body = body;
        this.type = type;
        this.typeId = typeId;
        this.date = date;
        this.userId = userId;
        this.dataString = dataString;
    }

    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getBody() { return body; }
    public String getType() { return type; }
    public String getTypeId() { return typeId; }
    public String getDate() { return date; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public void setDataObject(JSONObject dataObject) { this.dataObject = dataObject; }
}
