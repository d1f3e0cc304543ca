package app.loader;

public interface ModelLoaderFactory {
    /**
     * Receives the registry so the built loader can look up the other loaders it wraps.
     */
    ModelLoader build(MultiModelLoaderRegistry multiModelLoaderRegistry);
}
