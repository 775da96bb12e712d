/*
 * No-argument callback that fetchWithFallback calls when the service answers 404.
 */
package app.listener;

public interface NoStatsListener {
    void onNoStats();
}
