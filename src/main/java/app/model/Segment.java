package app.model;

import com.google.gson.JsonObject;

/**
 * Holds a segment's label, image URL, mode and stats object. selected starts out false.
 */
public class Segment {
    public String label;
    public String image;
    public String mode;
    public JsonObject stats;
    public boolean selected = false;

    public Segment(String label, String image, String mode, JsonObject stats) {
        this.label = label;
        this.image = image;
        this.mode = mode;
        this.stats = stats;
    }
}
