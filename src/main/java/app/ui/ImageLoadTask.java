package app.ui;

import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.ContextUtils;

import java.io.File;

public final class ImageLoadTask implements Runnable
{
    public final TextView titleView;
    public final ImageView iconView;
    public final String subtitle;
    public final String tag;
    public final File file;
    /**
     * Stored as a boxed Integer, so it may be null.
     */
    public final Integer size;

    public ImageLoadTask(ImageView iconView, TextView titleView, File file, Integer size, String subtitle, String tag)
    {
        this.titleView = titleView;
        this.iconView = iconView;
        this.subtitle = subtitle;
        this.tag = tag;
        this.file = file;
        this.size = size;
    }

    @Override
    public void run()
    {
        // The URI is built at run time from the file given at construction.
        ContextUtils.INSTANCE.loadAvatar(titleView, iconView,
                subtitle, tag,
                Uri.fromFile(file).toString(), size);
    }
}
