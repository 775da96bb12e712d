/*
 * Holds one timed service ping: its URL, latency in milliseconds and priority weight. compareTo
 * orders by latency alone, so sorting puts the fastest first, and the weight matters only in
 * PlayerApi's shuffle.
 */
package app.model;

public class PingResult implements Comparable<PingResult> {
    private long latencyMs;
    private int weight;
    private String url;

    public PingResult(String url, long latencyMs, int weight) {
        this.url = url;
        this.latencyMs = latencyMs;
        this.weight = weight;
    }

    @Override
    public int compareTo(PingResult compareTo) {
        return Long.compare(getLatencyMs(), compareTo.getLatencyMs());
    }

    public long getLatencyMs() {
        return latencyMs;
    }

    public int getWeight() {
        return weight;
    }

    public String getUrl() {
        return url;
    }
}
