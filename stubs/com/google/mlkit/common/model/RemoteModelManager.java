package com.google.mlkit.common.model;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.TranslateRemoteModel;
import com.google.mlkit.nl.translate.WordLists;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for ML Kit's RemoteModelManager (ML Kit is not served): a model download installs the
 * word list that WordLists ships for the language into the app's files, a delete removes it.
 * English is built in and always counts as downloaded.
 */
public final class RemoteModelManager {
    private static final RemoteModelManager INSTANCE = new RemoteModelManager();

    public static RemoteModelManager getInstance() {
        return INSTANCE;
    }

    public Task<Void> download(TranslateRemoteModel model, DownloadConditions conditions) {
        return Tasks.call(WordLists.WORKER, () -> {
            String list = WordLists.LISTS.get(model.getLanguage());
            if (list == null) throw new IOException("No model for language " + model.getLanguage());
            if (!TranslateLanguage.ENGLISH.equals(model.getLanguage())) {
                Files.write(WordLists.modelFile(model.getLanguage()).toPath(), list.getBytes(StandardCharsets.UTF_8));
            }
            return null;
        });
    }

    public Task<Void> deleteDownloadedModel(TranslateRemoteModel model) {
        return Tasks.call(WordLists.WORKER, () -> {
            if (TranslateLanguage.ENGLISH.equals(model.getLanguage())) throw new IOException("The English model is built in");
            WordLists.modelFile(model.getLanguage()).delete();
            return null;
        });
    }

    public Task<Set<TranslateRemoteModel>> getDownloadedModels(Class<TranslateRemoteModel> type) {
        return Tasks.call(WordLists.WORKER, () -> {
            Set<TranslateRemoteModel> models = new LinkedHashSet<>();
            models.add(new TranslateRemoteModel.Builder(TranslateLanguage.ENGLISH).build());
            for (String language : WordLists.LISTS.keySet()) {
                if (WordLists.modelFile(language).exists()) models.add(new TranslateRemoteModel.Builder(language).build());
            }
            return models;
        });
    }
}
