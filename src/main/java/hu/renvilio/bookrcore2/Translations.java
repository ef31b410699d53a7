/*
 * Wraps Core.getString, turning its fall-back-to-key into null; a key whose text equals the key
 * also gives null.
 */
package hu.renvilio.bookrcore2;

/**
 * The core's strings table as translations.
 */
public class Translations {
    private final Core core;

    public Translations(Core core) {
        this.core = core;
    }

    /** The key's text, or null when the table lacks the key. */
    public String translate(String key) {
        String text = core.getString(key);
        return text.equals(key) ? null : text;
    }
}
