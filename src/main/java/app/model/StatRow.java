package app.model;

public class StatRow {
    public String title;
    public int label1;
    public int label3;
    public int label2;
    public String value1;
    public String value2;
    public String value3;
    /**
     * Without a third pair, label3 is -1 and value3 is empty.
     */
    public StatRow(int label1, String value1, int label2, String value2) {
        title = "";
        this.label1 = label1;
        label3 = -1;
        this.label2 = label2;
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = "";
    }
    public StatRow(int label1, String value1, int label2, String value2, int label3, String value3) {
        title = "";
        this.label1 = label1;
        this.label3 = label3;
        this.label2 = label2;
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
    }
    /**
     * Title row: label1, label2 and label3 are -1, the value argument is stored in value1, and
     * value2 and value3 are empty.
     */
    public StatRow(String title, String value) {
        this.title = title;
        this.label1 = -1;
        this.label3 = -1;
        this.label2 = -1;
        this.value1 = value;
        this.value2 = "";
        this.value3 = "";
    }
}
