package app.ui.media;

import app.core.Option;

import app.core.DecodeFormat;

/**
 * Option keys with defaults DecodeFormat.DEFAULT and animation enabled.
 */
public abstract class GifOptions {
    public static final Option decodeFormat = Option.of(DecodeFormat.DEFAULT, "com.bumptech.glide.load.resource.gif.GifOptions.DecodeFormat");
    public static final Option disableAnimation = Option.of(Boolean.FALSE, "com.bumptech.glide.load.resource.gif.GifOptions.DisableAnimation");
}
