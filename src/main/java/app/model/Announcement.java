/*
 * Gson data holder for an announcement: id (read from the "_id" key), title, body, button label,
 * url, dismissible flag and color, each read through a getter. There are no setters or
 * constructor, so Gson fills the fields.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Announcement {
    @Expose
    @SerializedName("_id")
    private String id;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("body")
    private String body;

    @Expose
    @SerializedName("button")
    private String button;

    @Expose
    @SerializedName("url")
    private String url;

    /**
     * Boolean rather than boolean, so it stays null when the key is absent, and unboxing it
     * without a check would throw.
     */
    @Expose
    @SerializedName("dismissible")
    private Boolean dismissible;

    @Expose
    @SerializedName("color")
    private String color;

    public String getBody() {
        return body;
    }

    public String getButton() {
        return button;
    }

    public String getColor() {
        return color;
    }

    public Boolean getDismissible() {
        return dismissible;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
