/*
 * handles says whether a model is accepted; buildLoadData then describes the load for a size and
 * options, and may return null.
 */
package app.loader;

import com.bumptech.glide.load.Options;

public interface ModelLoader {
    LoadData buildLoadData(Object obj, int width, int height, Options options);

    boolean handles(Object obj);
}
