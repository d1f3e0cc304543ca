package app.ui;

/** UI display settings. */
public final class UiConfig {
    /** The default display mode. */
    public static final int DEFAULT_MODE = 0;

    private UiConfig() {
    }
}
