/*
 * Builds the wallpaper options dialog. It inflates the options layout, gives each button a
 * SheetItemClickListener carrying this dialog and a fixed index from 0 to 5, and hides the buttons
 * that are switched off. The index in each listener is what tells the options apart. The callback
 * is exposed as a plain Java field.
 */
package app.chat.ui

import android.app.Activity
import android.view.View
import android.widget.Button
import androidx.core.content.res.ResourcesCompat
import app.actions.ChatHostActivity
import app.dispatch.BaseDialog
import app.util2.AppUtils
import com.bumptech.glide.c_2
import com.soltetix.messenger.R

/**
 * The superclass receives null when the activity is not a ChatHostActivity, because the safe cast
 * yields null instead of throwing.
 */
class OptionsDialog(
    context: Activity,
    includeReset: Boolean,
    @JvmField val callback: WallpaperMenuHandler
) : BaseDialog(context as? ChatHostActivity) {
    val contentView: View

    init {
        contentView = context.layoutInflater.inflate(R.layout.dialog_wallpaper_options, null)
        val button: Button = contentView.findViewById(R.id.btnPrimary)

        val button2: Button = contentView.findViewById(R.id.btnWallpaper2)

        val button3: Button = contentView.findViewById(R.id.btnWallpaper3)

        val button4: Button = contentView.findViewById(R.id.btnWallpaper4)

        val button5: Button = contentView.findViewById(R.id.btnWallpaper5)

        val button6: Button = contentView.findViewById(R.id.btnWallpaperReset)

        button.setOnClickListener(SheetItemClickListener(this, 0))
        button2.setOnClickListener(SheetItemClickListener(this, 1))
        button3.setOnClickListener(SheetItemClickListener(this, 2))
        // Index 3 is wired only when the boolean resource enables it. Otherwise its button is
        // removed from the layout and no listener ever carries index 3.
        if (c_2.b.resources.getBoolean(R.bool.wallpaper_option_4_enabled)) {
            button4.setOnClickListener(SheetItemClickListener(this, 3))
        } else {
            button4.visibility = View.GONE
        }
        button5.setOnClickListener(SheetItemClickListener(this, 4))
        // The reset button, index 5, exists only when includeReset is true.
        if (includeReset) {
            val resources = context.resources
            val resolve = ResourcesCompat.getColor(resources, R.color.wallpaper_reset_tint, null)
            // The AND applies 0x33 to the alpha byte and keeps RGB unchanged, so an opaque
            // 0xFFRRGGBB becomes 0x33RRGGBB, about 20% opacity.
            AppUtils.setBackgroundTint(resolve and 0x33ffffff, button6)
            button6.setOnClickListener(SheetItemClickListener(this, 5))
        } else {
            button6.visibility = View.GONE
        }
    }
}
