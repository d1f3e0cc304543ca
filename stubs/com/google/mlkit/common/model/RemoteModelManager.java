package com.google.mlkit.common.model;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.TranslateRemoteModel;
import com.google.mlkit.nl.translate.Models;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for ML Kit's RemoteModelManager (ML Kit is not served): a model download marks the
 * language's model as downloaded in the app's files (Models), a delete removes the mark.
 * English is built in and always counts as downloaded.
 */
public final class RemoteModelManager {
    private static final RemoteModelManager INSTANCE = new RemoteModelManager();

    public static RemoteModelManager getInstance() {
        return INSTANCE;
    }

    /**
     * The download conditions are ignored in this stub, unlike ML Kit, which waits until they are
     * met, such as Wi-Fi, before downloading.
     */
    public Task<Void> download(TranslateRemoteModel model, DownloadConditions conditions) {
        return Tasks.call(Models.WORKER, () -> {
            if (!Models.LANGUAGES.contains(model.getLanguage())) throw new IOException("No model for language " + model.getLanguage());
            if (!TranslateLanguage.ENGLISH.equals(model.getLanguage())) Models.modelFile(model.getLanguage()).createNewFile();
            return null;
        });
    }

    public Task<Void> deleteDownloadedModel(TranslateRemoteModel model) {
        return Tasks.call(Models.WORKER, () -> {
            if (TranslateLanguage.ENGLISH.equals(model.getLanguage())) throw new IOException("The English model is built in");
            Models.modelFile(model.getLanguage()).delete();
            return null;
        });
    }

    public Task<Set<TranslateRemoteModel>> getDownloadedModels(Class<TranslateRemoteModel> type) {
        return Tasks.call(Models.WORKER, () -> {
            Set<TranslateRemoteModel> models = new LinkedHashSet<>();
            models.add(new TranslateRemoteModel.Builder(TranslateLanguage.ENGLISH).build());
            for (String language : Models.LANGUAGES) {
                if (Models.modelFile(language).exists()) models.add(new TranslateRemoteModel.Builder(language).build());
            }
            return models;
        });
    }
}
