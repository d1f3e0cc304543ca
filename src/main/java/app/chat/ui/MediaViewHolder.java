/*
 * Holds the views of a media row. The constructor sets none of the four fields, so they stay null
 * until assigned elsewhere.
 */
package app.chat.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

public final class MediaViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
    public ImageView actionButton;
    public TextView durationText;
    public ImageView thumbnail;
    public LottieAnimationView loadingAnimation;

    public MediaViewHolder(View itemView) {
        super(itemView);
    }
}
