package app.model;

/**
 * Pairs a language code with its name. The lang argument is stored as name.
 */
public class LanguageOption {
    public String code;
    public String name;

    public LanguageOption(String code, String lang) {
        this.code = code;
        name = lang;
    }
}
