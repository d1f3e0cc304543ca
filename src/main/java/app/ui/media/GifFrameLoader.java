/*
 * Plays a GIF by loading one decoded frame at a time through Glide and handing it to the drawables
 * registered in callbacks. loadNextFrame advances the decoder index, computes when the frame is
 * due from the shown frame's delay and starts a request into a FrameTarget built with the
 * main-thread handler, whose message 1 leads to onFrameReady. That method publishes the frame,
 * releases the one it replaced and calls loadNextFrame again, so the two form a loop while
 * isRunning is set. isLoadPending keeps at most one request in flight, and pendingFrame keeps a
 * frame that arrived while stopped.
 */
package app.ui.media;

import app.cachekey.ObjectKey;

import app.core.Transformation;

import app.engine.CacheStrategy;

import app.gif.GifFrame;
import app.gif.GifFrameDecoder;
import app.gif.GifHeader;

import app.imageutil.Hashing;

import app.imageutil.Preconditions2;

import app.pool.BitmapPool;

import app.request.GlideRequestOptions;

import app.transform.DefaultTransformation;

import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import java.util.ArrayList;

public final class GifFrameLoader {
    public final ArrayList callbacks;
    /**
     * Frame now on screen; when replaced, the old one is released through message 2.
     */
    public FrameTarget currentFrame;
    public final GifFrameDecoder decoder;
    public final RequestManager listener;
    public final Handler handler;
    public RequestBuilder requestBuilder;
    /**
     * Target of the request now in flight.
     */
    public FrameTarget loadingFrame;
    /**
     * Frame that finished while not running; the next loadNextFrame delivers it instead of
     * starting a new load.
     */
    public FrameTarget pendingFrame;
    /**
     * True from the start of a request until onFrameReady, which stops loadNextFrame from starting
     * a second one.
     */
    public boolean isLoadPending;
    public boolean isRunning;
    /**
     * Once set, finished frames are released through message 2 instead of being shown.
     */
    public boolean isCleared;
    /**
     * Initial bitmap, returned to the bitmap pool when the first decoded frame with a resource
     * arrives.
     */
    public Bitmap firstFrame;
    public final BitmapPool bitmapPool;
    /**
     * Byte size and dimensions of the first frame, recorded by setFrameTransformation.
     */
    public int bitmapSize;
    public int frameWidth;
    public int frameHeight;

    public GifFrameLoader(Glide glide, GifFrameDecoder gifDecoder, int width, int height, Bitmap bitmap) {
        DefaultTransformation transformation = DefaultTransformation.INSTANCE;
        BitmapPool pool = glide.a;
        ContextWrapper glideContext = glide.c;
        RequestManager requestManager = Glide.with(glideContext.getBaseContext());
        RequestBuilder bitmapRequest = Glide.with(glideContext.getBaseContext()).b();
        CacheStrategy cacheStrategy = CacheStrategy.FRAMES;
        // Frames are requested at the given width and height, skip the memory cache, use the
        // animation pool and the FRAMES disk strategy.
        RequestBuilder frameRequest = bitmapRequest.a(((GlideRequestOptions) ((GlideRequestOptions) ((GlideRequestOptions) new GlideRequestOptions().diskCacheStrategy(cacheStrategy)).useAnimationPool()).skipMemoryCache(true)).override(width, height));
        this.callbacks = new ArrayList();
        this.listener = requestManager;
        // Bound to the main looper so frame messages are handled on the UI thread whatever thread
        // the request finishes on.
        this.handler = new Handler(Looper.getMainLooper(), new GifFrameCallback(this));
        this.bitmapPool = pool;
        this.requestBuilder = frameRequest;
        this.decoder = gifDecoder;

        // Runs last because it rebuilds requestBuilder, which must already hold the frame request
        // options.
        setFrameTransformation(transformation, bitmap);
    }

    public final void loadNextFrame() {
        // Does nothing while stopped or while a request is in flight.
        if (this.isRunning && !this.isLoadPending) {
            FrameTarget pendingFrame = this.pendingFrame;
            if (pendingFrame != null) {
                this.pendingFrame = null;
                onFrameReady(pendingFrame);
            } else {
                int delay;
                this.isLoadPending = true;

                GifFrameDecoder decoder = this.decoder;

                // Delay of the frame at the decoder's current index
                GifHeader gifHeader = decoder.header;
                int frameCount = gifHeader.frameCount;
                // With frameCount 0 or index -1 the delay is 0, so the frame is due at once; an
                // index in range takes that frame's delay, and an out-of-range index gives -1.
                if (frameCount <= 0 || decoder.frameIndex < 0) {
                    delay = 0;
                } else {
                    delay = -1;
                    if (decoder.frameIndex >= 0 && decoder.frameIndex < frameCount) {
                        delay = ((GifFrame) gifHeader.frames.get(decoder.frameIndex)).delay;
                    }
                }

                // The delay belongs to the frame now shown, not to the one being loaded; uptime is
                // used so wall-clock changes do not shift the due time.
                long targetMillis = SystemClock.uptimeMillis() + delay;

                // Advance to the next frame, wrapping around to the first one
                decoder.frameIndex = (decoder.frameIndex + 1) % decoder.header.frameCount;
                this.loadingFrame = new FrameTarget(this.handler, decoder.frameIndex, targetMillis);

                RequestBuilder builder = this.requestBuilder;
                // A random signature gives each request its own cache key, so Glide decodes again
                // instead of returning the previous frame.
                ObjectKey signature = new ObjectKey(Math.random());
                builder = builder.a((GlideRequestOptions) new GlideRequestOptions().signature(signature));
                RequestBuilder request = builder.G(decoder);
                FrameTarget loadingFrame = this.loadingFrame;
                request.C(loadingFrame, null, request, Preconditions2.DIRECT_EXECUTOR);
            }
        }
    }

    public final void onFrameReady(FrameTarget frameTarget) {
        // Cleared first so the loadNextFrame call at the end can start the next request.
        this.isLoadPending = false;
        Handler handler = this.handler;
        boolean cleared = this.isCleared;
        // After clearing, the frame is released through message 2 and no further load is started.
        if (cleared) {
            handler.obtainMessage(2, frameTarget).sendToTarget();
            return;
        }
        // While stopped, the frame is parked for loadNextFrame to deliver once running again, and
        // no new load starts.
        if (!this.isRunning) {
            this.pendingFrame = frameTarget;
            return;
        }
        // A target without a resource skips publishing but still reaches loadNextFrame below.
        if (frameTarget.resource != null) {
            Bitmap firstFrame = this.firstFrame;
            if (firstFrame != null) {
                this.bitmapPool.put(firstFrame);
                this.firstFrame = null;
            }
            FrameTarget old = this.currentFrame;
            this.currentFrame = frameTarget;
            ArrayList arrayList = this.callbacks;
            // Each entry is treated as a ChatContainer and visited from last to first.
            for (int i = arrayList.size() - 1; i >= 0; i--) {
                ChatContainer callback = (ChatContainer) ((FrameCallbackItem) arrayList.get(i));

                // Follows nested drawable callbacks up to the first owner that is not a drawable;
                // when there is none, the drawable is stopped instead of advanced.
                Drawable.Callback rootCallback = callback.getCallback();
                while (rootCallback instanceof Drawable) {
                    rootCallback = ((Drawable) rootCallback).getCallback();
                }

                if (rootCallback == null) {
                    callback.stop();
                    callback.invalidateSelf();
                } else {
                    callback.invalidateSelf();
                    // Reads the frame index from the loader held in the drawable's own state.
                    GifFrameLoader frameLoader = (GifFrameLoader) callback.state.frameLoader;
                    int currentIndex = -1;
                    FrameTarget currentFrame = frameLoader.currentFrame;
                    if (currentFrame != null) {
                        currentIndex = currentFrame.index;
                    }

                    // if current frame is the last one.
                    if (currentIndex == frameLoader.decoder.header.frameCount - 1) {
                        // With frameCount 10, showing index 9 counts one completed loop.
                        callback.loopCount++;
                    }

                    int maxLoopCount = callback.maxLoopCount;
                    // A maxLoopCount of -1 loops forever; with 2, the drawable stops the second
                    // time the last frame is shown.
                    if (maxLoopCount != -1 && callback.loopCount >= maxLoopCount) {
                        callback.stop();
                    }
                }
            }
            // The replaced frame is released only after every callback has been redrawn with the
            // new one.
            if (old != null) {
                handler.obtainMessage(2, old).sendToTarget();
            }
        }
        // Keeps the loop going; it returns at once if playback stopped or another load is pending.
        this.loadNextFrame();
    }

    public final void setFrameTransformation(Transformation transformation, Bitmap bitmap) {
        // Both arguments are required; the transformation is applied to every later frame request.
        Preconditions2.checkNotNull(transformation, "Argument must not be null");
        Preconditions2.checkNotNull(bitmap, "Argument must not be null");
        this.firstFrame = bitmap;
        this.requestBuilder = this.requestBuilder.a(new GlideRequestOptions().transform(transformation, true));
        // Records the first frame's byte size and dimensions.
        this.bitmapSize = Hashing.getBitmapByteSize(bitmap);
        this.frameWidth = bitmap.getWidth();
        this.frameHeight = bitmap.getHeight();
    }
}
