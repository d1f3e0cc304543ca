/*
 * One class holds three uri loaders selected by kind. Kind 0 loads accepted uris through
 * ContentFetcher. Kind 1 builds thumbnail loads for uris without a "video" path segment, and kind
 * 2 does so for uris with one. Kind 2 also requires the DURATION option to be -1. Both thumbnail
 * kinds return null when the requested size is unknown or exceeds 512 by 384.
 */
package app.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import app.cachekey.ObjectKey;
import com.bumptech.glide.load.Options;
import app.fetch.ContentResolverQuery;
import app.fetch.ThumbnailFetcher;
import app.media.DurationOption;

public final class UriModelLoader implements ModelLoader {
    public final Context context;
    public final int kind;

    /**
     * Kinds 1 and 2 keep the application context; kind 0 keeps the context exactly as passed.
     */
    public UriModelLoader(Context context, int kind) {
        this.kind = kind;
        switch (kind) {
            case 1:
                this.context = context.getApplicationContext();
                break;
            case 2:
                this.context = context.getApplicationContext();
                break;
            default:
                this.context = context;
                break;
        }
    }

    // kind 0 accepts any media uri, 1 only non-video uris, 2 only video uris
    @Override
    public boolean handles(Object obj) {
        switch (kind) {
            case 0:
                return android.support.v4.media.session.a_2.e((Uri) obj);
            case 1:
                Uri uri = (Uri) obj;
                // Splits on the path segments. A uri with segments [external, video, media, 5]
                // contains "video", so kind 1 rejects it and kind 2 accepts it.
                return android.support.v4.media.session.a_2.e(uri) && !uri.getPathSegments().contains("video");
            default:
                Uri uri2 = (Uri) obj;
                return android.support.v4.media.session.a_2.e(uri2) && uri2.getPathSegments().contains("video");
        }
    }

    @Override
    public LoadData buildLoadData(Object obj, int width, int height, Options options) {
        ThumbnailFetcher fetcher;
        LoadData loadData;
        ObjectKey objectKey;
        switch (kind) {
            case 0:
                // The uri itself is the cache key, and no size or option check is made.
                return new LoadData(new ObjectKey((Uri) obj), new ContentFetcher(0, context, (Uri) obj));
            case 1:
                Uri uri = (Uri) obj;
                // Integer.MIN_VALUE is Glide's SIZE_ORIGINAL, so original-size requests are
                // refused. A 256 by 256 request passes, while 600 by 300 fails because the width
                // exceeds 512.
                if (width != Integer.MIN_VALUE && height != Integer.MIN_VALUE && width <= 512 && height <= 384) {
                    objectKey = new ObjectKey(uri);
                    Context context = this.context;
                    ContentResolver contentResolver = context.getContentResolver();
                    // Uses query kind 0 here and kind 1 in the video branch.
                    fetcher = ThumbnailFetcher.instance(context, uri, new ContentResolverQuery(contentResolver, 0));
                    loadData = new LoadData(objectKey, fetcher);
                } else {
                    loadData = null;
                }
                return loadData;
            default:
                Uri uri2 = (Uri) obj;
                if (width != Integer.MIN_VALUE && height != Integer.MIN_VALUE && width <= 512 && height <= 384) {
                    Object obj2 = options.get(DurationOption.DURATION);
                    // The option must be present and exactly -1. A missing option or any other
                    // value falls through to return null.
                    if (obj2 != null && ((Long) obj2).longValue() == -1) {
                        objectKey = new ObjectKey(uri2);
                        Context context = this.context;
                        ContentResolver contentResolver = context.getContentResolver();
                        fetcher = ThumbnailFetcher.instance(context, uri2, new ContentResolverQuery(contentResolver, 1));
                        return new LoadData(objectKey, fetcher);
                    }
                }
                return null;
        }
    }
}
