/*
 * Gson wrapper whose "items" array becomes a list of PlayerItem, left null when the key is absent.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ItemsResponse {
    @Expose
    @SerializedName("items")
    private List<PlayerItem> items = null;

    public List<PlayerItem> getItems() {
        return items;
    }
}
