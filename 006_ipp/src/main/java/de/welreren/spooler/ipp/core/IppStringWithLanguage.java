/*
 * Pairs a text with its natural-language tag; toString renders it as the tag in brackets followed
 * by the text.
 */
package de.welreren.spooler.ipp.core;

public class IppStringWithLanguage {
    public String language;
    public String string;

    public IppStringWithLanguage(String language, String string) {
        this.language = language;
        this.string = string;
    }

    @Override
    public String toString() {
        return String.format("[%s] %s", language, string);
    }
}
