package com.google.mlkit.nl.translate;

/** Stand-in for ML Kit's TranslateLanguage (ML Kit is not served): the languages of Models. */
public final class TranslateLanguage {
    public static final String ENGLISH = "en";

    private TranslateLanguage() {
    }

    /** The tag when this replacement can translate the language, else null. */
    public static String fromLanguageTag(String languageTag) {
        return Models.LANGUAGES.contains(languageTag) ? languageTag : null;
    }
}
