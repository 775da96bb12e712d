/*
 * One-method callback that receives a stats JsonObject and an int index.
 */
package app.listener;

import com.google.gson.JsonObject;

public interface SegmentPickListener {
    void onSegmentPick(JsonObject stats, int index);
}
