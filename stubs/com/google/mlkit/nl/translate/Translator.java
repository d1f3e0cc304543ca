package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

/**
 * Stand-in for ML Kit's Translator (ML Kit is not served): translates word by word with the
 * word lists of the two downloaded models (WordLists), off the main thread like ML Kit.
 */
public final class Translator {
    private final TranslatorOptions options;

    Translator(TranslatorOptions options) {
        this.options = options;
    }

    public Task<String> translate(String text) {
        return Tasks.call(WordLists.WORKER, () -> {
            String from = WordLists.installed(options.source);
            String to = WordLists.installed(options.target);
            if (from == null || to == null) {
                throw new IOException("Translation model for " + (from == null ? options.source : options.target) + " is not downloaded");
            }
            return WordLists.translate(text, options.source, from, options.target, to);
        });
    }
}
