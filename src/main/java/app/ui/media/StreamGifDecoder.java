/*
 * Glide decoder for GIF data arriving as an InputStream: it reads the stream fully into a byte
 * array and hands a ByteBuffer over that array to ByteBufferGifDecoder. handles first checks the
 * disableAnimation option and then sniffs the stream header with the registered parsers, so it
 * claims only GIF input for which animation is allowed.
 */
package app.ui.media;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.ResourceDecoder;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.ImageHeaderParserUtils;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.gif.ByteBufferGifDecoder;

import android.util.Log;

import com.bumptech.glide.load.ImageHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class StreamGifDecoder implements ResourceDecoder {
    public final ByteBufferGifDecoder gifDecoder;
    public final ArrayList parsers;
    /**
     * Byte array pool lent to header parsing in handles.
     */
    public final ArrayPool bitmapPool;

    public StreamGifDecoder(ArrayList parsers, ByteBufferGifDecoder gifDecoder, ArrayPool arrayPool) {
        this.parsers = parsers;
        this.gifDecoder = gifDecoder;
        this.bitmapPool = arrayPool;
    }

    @Override
    public final Resource decode(Object obj, int width, int height, Options options) {
        ByteBufferGifDecoder gifDecoder;
        byte[] array;
        InputStream inputStream = (InputStream) obj;
        // Buffers the whole input in memory, with 16 KB as both the starting capacity and the read
        // chunk; a 40 KB stream takes at least three reads before the end is seen.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(16384);
        try {
            byte[] buffer = new byte[16384];
            while (true) {
                int read = inputStream.read(buffer);
                // read returns -1 only at the end of the stream; every other count is copied as
                // is.
                if (read != -1) {
                    byteArrayOutputStream.write(buffer, 0, read);
                } else {
                    byteArrayOutputStream.flush();
                    break;
                }
            }
            array = byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            if (Log.isLoggable("StreamGifDecoder", 5)) {
                Log.w("StreamGifDecoder", "Error reading data from stream", e);
            }
            array = null;
        }
        // A failed read returns null instead of throwing.
        if (array == null) {
            return null;
        }
        // wrap shares the array without copying it.
        ByteBuffer wrap = ByteBuffer.wrap(array);
        gifDecoder = this.gifDecoder;
        return gifDecoder.decode(wrap, width, height, options);
    }

    @Override
    public final boolean handles(Object obj, Options options) throws IOException {
        InputStream inputStream = (InputStream) obj;
        // options.get falls back to the option's default of false when it is not set.
        boolean booleanValue = ((Boolean) options.get(GifOptions.disableAnimation)).booleanValue();
        ArrayList arrayList = this.parsers;
        if (!booleanValue) {
            // Checks the header with each parser in turn; any type other than GIF, unknown
            // included, yields false.
            if (ImageHeaderParserUtils.getType(arrayList, inputStream, this.bitmapPool) == ImageHeaderParser.ImageType.GIF) {
                return true;
            }
        }
        return false;
    }
}
