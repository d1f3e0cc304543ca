/*
 * Holds one language tag; two models are equal when their tags are equal.
 */
package com.google.mlkit.nl.translate;

/** Stand-in for ML Kit's TranslateRemoteModel (ML Kit is not served): the model of one language. */
public final class TranslateRemoteModel {
    private final String language;

    private TranslateRemoteModel(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TranslateRemoteModel && ((TranslateRemoteModel) other).language.equals(language);
    }

    @Override
    public int hashCode() {
        return language.hashCode();
    }

    @Override
    public String toString() {
        return "TranslateRemoteModel(" + language + ")";
    }

    public static final class Builder {
        private final String language;

        public Builder(String language) {
            this.language = language;
        }

        public TranslateRemoteModel build() {
            return new TranslateRemoteModel(language);
        }
    }
}
