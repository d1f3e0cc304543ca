package com.google.mlkit.nl.translate;

import android.app.ActivityThread;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Part of the ML Kit stand-in (ML Kit and its models are not served): the languages ML Kit
 * translates and the state of their models. A downloaded model is a marker file in the app's files
 * (mlkit/translate/<tag>); English is built in.
 */
public final class Models {
    public static final Set<String> LANGUAGES = new LinkedHashSet<>(Arrays.asList(
        "en", "af", "ar", "be", "bg", "bn", "ca", "cs", "cy", "da", "de", "el", "eo", "es", "et", "fa", "fi", "fr",
        "ga", "gl", "gu", "he", "hi", "hr", "ht", "hu", "id", "is", "it", "ja", "ka", "kn", "ko", "lt", "lv", "mk",
        "mr", "ms", "mt", "nl", "no", "pl", "pt", "ro", "ru", "sk", "sl", "sq", "sv", "sw", "ta", "te", "th", "tl",
        "tr", "uk", "ur", "vi", "zh"));
    /** The thread that ML Kit's work runs on here. */
    public static final Executor WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ML Kit");
        t.setDaemon(true);
        return t;
    });

    private Models() {
    }

    public static boolean downloaded(String language) {
        return TranslateLanguage.ENGLISH.equals(language) || modelFile(language).exists();
    }

    public static File modelFile(String language) {
        File dir = new File(ActivityThread.currentApplication().getFilesDir(), "mlkit/translate");
        dir.mkdirs();
        return new File(dir, language);
    }
}
