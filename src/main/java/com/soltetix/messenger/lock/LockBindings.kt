package com.soltetix.messenger.lock

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.media.MediaLoader

// The lock screen binding's views under the property names the calculator screen reads.
val MediaLoader.titleView: TextView get() = getTitleView()
val MediaLoader.passwordView: TextView get() = getPasswordView()
val MediaLoader.recyclerView: RecyclerView get() = getRecyclerView()
