package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

/**
 * Stand-in for ML Kit's Translator (ML Kit and its models are not served): with both models
 * downloaded it returns the text unchanged, off the main thread like ML Kit; without them it fails.
 */
public final class Translator {
    private final TranslatorOptions options;

    Translator(TranslatorOptions options) {
        this.options = options;
    }

    public Task<String> translate(String text) {
        return Tasks.call(Models.WORKER, () -> {
            for (String language : new String[] {options.source, options.target}) {
                if (!Models.downloaded(language)) throw new IOException("Translation model for " + language + " is not downloaded");
            }
            return text;
        });
    }

    /** Nothing native is held here, so there is nothing to release. */
    public void close() {
    }
}
