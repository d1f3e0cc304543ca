/*
 * Creates a ModelLoader from the registry handed in, as the registry does for each of its entries.
 */
package app.loader;

import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public interface ModelLoaderFactory {
    ModelLoader build(MultiModelLoaderFactory multiModelLoaderRegistry);
}
