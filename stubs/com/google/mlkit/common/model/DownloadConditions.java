package com.google.mlkit.common.model;

/** Stand-in for ML Kit's DownloadConditions (ML Kit is not served); the models come with the app. */
public final class DownloadConditions {
    public static final class Builder {
        public DownloadConditions build() {
            return new DownloadConditions();
        }
    }
}
