package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.common.base.Optional;
import com.google.mlkit.nl.translate.Models;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.i18n.LdLocale;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;

/**
 * Stand-in for ML Kit's LanguageIdentifier (ML Kit is not served): the served optimaize
 * language-detector names the language, "und" when it is less than half sure.
 */
public final class LanguageIdentifier {
    private static LanguageDetector detector;

    public Task<String> identifyLanguage(String text) {
        return Tasks.call(Models.WORKER, () -> {
            if (detector == null) {
                // 0.5 is ML Kit's default confidence threshold.
                detector = LanguageDetectorBuilder.create(NgramExtractors.standard()).minimalConfidence(0.5)
                    .withProfiles(new LanguageProfileReader().readAllBuiltIn()).build();
            }
            Optional<LdLocale> language = detector.detect(CommonTextObjectFactories.forDetectingShortCleanText().forText(text));
            return language.isPresent() ? language.get().getLanguage() : "und";
        });
    }

    /** Nothing native is held here, so there is nothing to release. */
    public void close() {
    }
}
