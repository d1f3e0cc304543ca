package app.screen;

/** Screen display settings. */
public final class ScreenConfig {
    /** The default display mode. */
    public static final int DEFAULT_MODE = 0;

    private ScreenConfig() {
    }
}
