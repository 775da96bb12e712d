package app.model;

/**
 * Pairs a language code with its name.
 */
public class LanguageOption {
    public String code;
    public String name;

    public LanguageOption(String code, String name) {
        this.code = code;
        this.name = name;
    }
}
