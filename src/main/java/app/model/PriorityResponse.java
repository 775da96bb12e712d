/*
 * Gson holder for a ping body's "priority"; an absent key leaves it at 0.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PriorityResponse {
    @Expose
    @SerializedName("priority")
    private int priority;

    public int getPriority() {
        return priority;
    }
}
