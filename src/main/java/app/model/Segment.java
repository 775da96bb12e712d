package app.model;

import com.google.gson.JsonObject;

/**
 * Holds a player's id, nickname, avatar and raw JSON object. selected starts out false.
 */
public class Segment {
    public String playerId;
    public String nickname;
    public String avatar;
    public JsonObject json;
    public boolean selected = false;

    public Segment(String id, String nick, String avatar, JsonObject json) {
        this.playerId = id;
        this.nickname = nick;
        this.avatar = avatar;
        this.json = json;
    }
}
