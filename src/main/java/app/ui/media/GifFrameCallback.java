/*
 * Main-thread handler callback for GifFrameLoader: message 1 hands a finished frame to
 * onFrameReady, and message 2 passes a frame that is no longer shown to the loader's listener.c.
 */
package app.ui.media;

import android.os.Handler;
import android.os.Message;

public final class GifFrameCallback implements Handler.Callback {
    public final GifFrameLoader frameLoader;

    public GifFrameCallback(GifFrameLoader gifFrameLoader) {
        this.frameLoader = gifFrameLoader;
    }

    @Override
    public final boolean handleMessage(Message message) {
        int what = message.what;
        GifFrameLoader gifFrameLoader = this.frameLoader;
        if (what == 1) {
            FrameTarget frameTarget = (FrameTarget) message.obj;
            gifFrameLoader.onFrameReady(frameTarget);
            return true;
        }
        // Message 2 and unknown codes return false, which lets the Handler's own handleMessage run
        // as well.
        if (what == 2) {
            FrameTarget staleFrame = (FrameTarget) message.obj;
            gifFrameLoader.listener.c(staleFrame);
        }
        return false;
    }
}
