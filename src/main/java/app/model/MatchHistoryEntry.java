/*
 * Gson data holder for one played match: finish time, map, team, score, result, a stats block kept
 * as raw JSON, elo and match id.
 */
package app.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MatchHistoryEntry {
    @Expose
    @SerializedName("finished_at")
    private Long finishedAt;

    @Expose
    @SerializedName("map_name")
    private String mapName;

    @Expose
    @SerializedName("team_name")
    private String teamName;

    @Expose
    @SerializedName("score")
    private String score;

    @Expose
    @SerializedName("result")
    private String result;

    /**
     * Kept as an untyped JsonElement, so callers read its fields themselves.
     */
    @Expose
    @SerializedName("stats")
    private JsonElement stats;

    /**
     * Starts as "" so an absent elo or match_id key reads as an empty string, not null, though an
     * explicit JSON null still sets null.
     */
    @Expose
    @SerializedName("elo")
    private String elo = "";

    @Expose
    @SerializedName("match_id")
    private String matchId = "";

    public String getElo() {
        return elo;
    }

    public Long getFinishedAt() {
        return finishedAt;
    }

    public String getMapName() {
        return mapName;
    }

    public String getMatchId() {
        return matchId;
    }

    public String getResult() {
        return result;
    }

    public String getScore() {
        return score;
    }

    public JsonElement getStats() {
        return stats;
    }

    public String getTeamName() {
        return teamName;
    }
}
