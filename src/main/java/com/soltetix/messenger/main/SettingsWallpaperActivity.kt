package com.soltetix.messenger.main

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.actions.BaseActivity
import app.wifidirect.ItemAdapter
import com.soltetix.messenger.R
import com.soltetix.messenger.chat.WallpaperPreviewActivity

/**
 * The preset wallpapers, for one chat (EXTRA_PHONE_NUMBER) or, without a number, for all chats.
 * A tap opens the preview (request 1); an applied wallpaper finishes this screen with RESULT_OK.
 */
class SettingsWallpaperActivity : BaseActivity() {

    var number: String? = null

    /** The chat whose wallpaper is chosen ([number]), as the wallpaper list reads it. */
    val wallpaper: String? get() = number

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.wallpaper)
        number = intent.getStringExtra(WallpaperPreviewActivity.EXTRA_PHONE_NUMBER)
        val grid = RecyclerView(this)
        grid.layoutManager = GridLayoutManager(this, 3)
        grid.adapter = ItemAdapter(this, 4)
        setContentView(grid)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            finish()
        }
    }
}
