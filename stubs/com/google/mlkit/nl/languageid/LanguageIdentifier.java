package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.nl.translate.WordLists;


/**
 * Stand-in for ML Kit's LanguageIdentifier (ML Kit is not served): names the language from the
 * script of the text and the shipped word lists (WordLists.identify), "und" when it can't tell.
 */
public final class LanguageIdentifier {

    public Task<String> identifyLanguage(String text) {
        return Tasks.call(WordLists.WORKER, () -> WordLists.identify(text));
    }
}
