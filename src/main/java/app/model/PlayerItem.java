/*
 * Gson data holder for one entry of ItemsResponse's list: player id, nickname, country and
 * verified flag.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PlayerItem {
    @Expose
    @SerializedName("player_id")
    private String playerId;

    @Expose
    @SerializedName("nickname")
    private String nickname;

    @Expose
    @SerializedName("country")
    private String country;

    /**
     * Boolean, so a missing flag reads as null rather than false.
     */
    @Expose
    @SerializedName("verified")
    private Boolean verified;

    public String getCountry() {
        return country;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPlayerId() {
        return playerId;
    }

    public Boolean getVerified() {
        return verified;
    }
}
