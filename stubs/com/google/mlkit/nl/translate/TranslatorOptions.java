/*
 * Holds the source and target tags that Translator checks for downloaded models.
 */
package com.google.mlkit.nl.translate;

/** Stand-in for ML Kit's TranslatorOptions (ML Kit is not served). */
public final class TranslatorOptions {
    final String source, target;

    private TranslatorOptions(String source, String target) {
        this.source = source;
        this.target = target;
    }

    public static final class Builder {
        private String source, target;

        public Builder setSourceLanguage(String language) {
            source = language;
            return this;
        }

        public Builder setTargetLanguage(String language) {
            target = language;
            return this;
        }

        public TranslatorOptions build() {
            return new TranslatorOptions(source, target);
        }
    }
}
