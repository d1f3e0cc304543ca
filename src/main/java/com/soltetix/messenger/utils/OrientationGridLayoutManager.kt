package com.soltetix.messenger.utils

import android.content.Context
import android.content.res.Configuration
import androidx.recyclerview.widget.GridLayoutManager

/** Grid with one span count in portrait and another in landscape. */
class OrientationGridLayoutManager(context: Context, portraitSpans: Int, landscapeSpans: Int) : GridLayoutManager(
    context,
    if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) landscapeSpans else portraitSpans
)
