/*
 * Declares two Glide memory options for GIF loading: the decode format, defaulting to
 * DecodeFormat.DEFAULT, and an animation-disable flag, defaulting to false.
 */
package app.ui.media;

import com.bumptech.glide.load.Option;

import com.bumptech.glide.load.DecodeFormat;

public abstract class GifOptions {
    public static final Option decodeFormat = Option.memory("com.bumptech.glide.load.resource.gif.GifOptions.DecodeFormat", DecodeFormat.DEFAULT);
    /**
     * When this is true, StreamGifDecoder.handles turns down GIF input.
     */
    public static final Option disableAnimation = Option.memory("com.bumptech.glide.load.resource.gif.GifOptions.DisableAnimation", Boolean.FALSE);
}
