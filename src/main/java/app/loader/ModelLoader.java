package app.loader;

import app.core.Options;

public interface ModelLoader {
    /**
     * May return null when this loader cannot serve the given size or options.
     */
    LoadData buildLoadData(Object obj, int width, int height, Options options);

    boolean handles(Object obj);
}
