package com.soltetix.messenger.chat

import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.actions.BaseActivity
import app.chat.ui.WallpaperAdapter2
import com.soltetix.messenger.R

/**
 * Grid of colour swatches; a tap returns the colour as EXTRA_COLOUR with RESULT_OK
 * (ClickActionListener 10), which ChatMenuFragment stores as the chat's wallpaper.
 */
class WallpaperColourActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.wallpaper_colour)
        val padding = resources.getDimensionPixelSize(R.dimen.wallpaper_swatch_padding)
        val grid = RecyclerView(this)
        grid.layoutManager = GridLayoutManager(this, 4)
        grid.adapter = WallpaperAdapter2(this, padding)
        setContentView(grid)
    }
}
