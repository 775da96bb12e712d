/*
 * Gson data holder for one game entry of a player: skill level, an elo value, game id, short
 * label, landing page and the player's id within that game, each with a getter.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GameModel {
    /**
     * Integer rather than int, so a missing value reads as null and must be checked before any
     * arithmetic.
     */
    @Expose
    @SerializedName("skill_level")
    private Integer skillLevel;

    @Expose
    @SerializedName("faceit_elo")
    private Integer faceitElo;

    @Expose
    @SerializedName("game_id")
    private String gameId;

    @Expose
    @SerializedName("short_label")
    private String shortLabel;

    @Expose
    @SerializedName("landing_page")
    private String landingPage;

    @Expose
    @SerializedName("game_player_id")
    private String gamePlayerId;

    public Integer getFaceitElo() {
        return faceitElo;
    }

    public String getGamePlayerId() {
        return gamePlayerId;
    }

    public String getGameId() {
        return gameId;
    }

    public String getLandingPage() {
        return landingPage;
    }

    public String getShortLabel() {
        return shortLabel;
    }

    public Integer getSkillLevel() {
        return skillLevel;
    }
}
