package app.model;

public class StatRow {
    public String title;
    public int tier;
    public int slot;
    public int count;
    public String key;
    public String value;
    public String detail;
    /**
     * Without a slot argument, slot is -1 and detail is empty.
     */
    public StatRow(int tier, String key, int count, String value) {
        title = "";
        this.tier = tier;
        slot = -1;
        this.count = count;
        this.key = key;
        this.value = value;
        this.detail = "";
    }
    public StatRow(int tier, String key, int count, String value, int slot, String detail) {
        title = "";
        this.tier = tier;
        this.slot = slot;
        this.count = count;
        this.key = key;
        this.value = value;
        this.detail = detail;
    }
    /**
     * Title row: tier, slot and count are -1, the detail argument is stored in key, and value and
     * detail are empty.
     */
    public StatRow(String title, String detail) {
        this.title = title;
        this.tier = -1;
        this.slot = -1;
        this.count = -1;
        this.key = detail;
        this.value = "";
        this.detail = "";
    }
}
