/*
 * Drives the chat wallpaper screens under Robolectric and checks what each stores or shows. The
 * first test writes a 40×30 PNG into the cache, lets the preview screen start its content request,
 * answers it with that file, waits for the preview to show the bitmap, then confirms and checks
 * the saved preference and file. The second opens a chat, picks the colour option from the
 * wallpaper menu and builds the swatch screen from the started intent. It then taps a swatch,
 * feeds the swatch screen's result back to the chat and reads the background colour.
 */
package com.soltetix.messenger.chat

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import app.chat.ui.WallpaperMenuHandler
import com.soltetix.messenger.App
import com.soltetix.messenger.R
import com.soltetix.messenger.run.ChatPhone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** A chat's wallpaper: a picked image through the preview screen, and a colour swatch with its shade. */
@RunWith(RobolectricTestRunner::class)
class WallpaperTest {
    private val app = RuntimeEnvironment.getApplication() as App

    /**
     * Alternates draining the main looper with 10 ms sleeps, up to 500 rounds, so work finishing
     * on background threads can post back; it throws once the rounds run out without [done]
     * holding.
     */
    private fun await(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        error("timed out")
    }

    @Test
    fun pickedImageBecomesTheChatWallpaper() {
        val picked = File(app.cacheDir, "beach.png")
        // The 40-pixel width is what the wait below matches to tell that the picked image has
        // reached the preview.
        picked.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Built with wallpaper index -1, the screen starts a GET_CONTENT request during setup,
        // which the next lines read back and answer.
        val activity = Robolectric.buildActivity(WallpaperPreviewActivity::class.java, Intent(app, WallpaperPreviewActivity::class.java)
            .putExtra(WallpaperPreviewActivity.EXTRA_PHONE_NUMBER, "5551234")
            .putExtra(WallpaperPreviewActivity.EXTRA_WALLPAPER_INDEX, -1)).setup().get()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // Answers that request as if the user chose the PNG, handing its file URI back as the
        // result's data.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        await { (activity.binding.preview.drawable as? BitmapDrawable)?.bitmap?.width == 40 }
        activity.findViewById<View>(R.id.right_button).performClick()
        // Saved in the background; the screen runs behind the package check (already finishing), so no result is set.
        await { app.prefs.prefs.getString("wallpaperFileName5551234", null) != null }
        // The key is the prefix plus the number, and the stored value is the number itself.
        assertEquals("5551234", app.prefs.prefs.getString("wallpaperFileName5551234", null))
        assertTrue(activity.getWallpaperFile("5551234").length() > 0)
    }

    @Test
    fun swatchColourWithItsShadeBecomesTheChatBackground() {
        ChatPhone.install(app)
        val chat = ChatPhone.openChat(app, "5551234")
        // The chat's wallpaper options, "colour": the swatch screen answers with the tapped swatch's colour.
        fun pick(position: Int): Int {
            // Each pick builds a new handler and a new swatch screen, so the two picks below share
            // no swatch activity.
            WallpaperMenuHandler(chat, chat.menuFragment!!, app, chat.window.decorView, 0).invoke(2)
            val started = shadowOf(chat).nextStartedActivityForResult
            val swatches = Robolectric.buildActivity(WallpaperColourActivity::class.java, started.intent).setup().get()
            // The grid is reached as the first child of the content frame rather than by id.
            val grid = swatches.window.decorView.findViewById<View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) as RecyclerView }
            // The holder at a position may not exist on the first layout pass, so the click waits
            // until it does.
            await { grid.findViewHolderForAdapterPosition(position) != null }
            grid.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            // Hands the swatch screen's own result code and intent to the chat, so the chat sees
            // exactly what the tap produced.
            shadowOf(chat).receiveResult(started.intent, shadowOf(swatches).resultCode, shadowOf(swatches).resultIntent)
            return (chat.findViewById<View>(R.id.background_image).background as ColorDrawable).color
        }
        // The second base colour at the first and the third of its four shades (alpha 255 and 127).
        val base = ResourcesCompat.getColor(app.resources, 2131034176, null) and 0xffffff
        // With base 0x00RRGGBB, position 4 must give 0xFFRRGGBB and position 6 must give
        // 0x7FRRGGBB, since 127 shl 24 is 0x7F000000; masking with 0xffffff drops the colour's own
        // alpha first.
        assertEquals(listOf((255 shl 24) or base, (127 shl 24) or base), listOf(pick(4), pick(6)))
    }
}
