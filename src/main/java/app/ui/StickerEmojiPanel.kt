package app.ui

import android.net.Uri
import android.view.View
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.emoji.EmojiTextView
import com.soltetix.messenger.sticker.StickerSet

/**
 * Panel offering quick picks of stickers and emojis.
 *
 * This panel contains:
 * - A close button
 * - Three featured items that are randomly selected from available stickers
 *   or, if no stickers are available, randomly selected emojis.
 *
 * Users can click featured items to send them.
 *
 * @param activity The chat activity this panel is attached to
 */
class StickerEmojiPanel : ConstraintLayout {
	
	/**
	 * Callback triggered when a sticker is selected from the panel.
	 * Parameters: the sticker set and the index of the sticker in it
	 */
	var onSticker: ((StickerSet, Int) -> Unit)? = null
	
	/**
	 * Callback triggered when an emoji is selected from the panel.
	 * Parameter: the emoji string
	 */
	var onEmoji: ((String?) -> Any?)? = null
	
	/**
	 * Callback triggered when the panel's close button is clicked.
	 */
	var onClose: (() -> Any?)? = null
	
	companion object {
		/**
		 * Fallback pool, used when the recent-emoji list holds fewer than three different emojis.
		 */
		val emojis: List<String> = listOf(
			"\ud83d\ude0a", "\ud83d\ude0b", "\ud83d\ude0c", "\ud83d\ude0d", "\ud83d\ude0e", "\ud83d\ude0f",
			"\ud83d\ude1a", "\ud83d\ude1b", "\ud83d\ude1c", "\ud83d\ude1e", "\ud83d\ude1f",
			"\ud83d\ude2a", "\ud83d\ude2b", "\ud83d\ude2c", "\ud83d\ude2e", "\ud83d\ude2f",
			"\ud83d\ude00", "\ud83d\ude01", "\ud83d\ude02", "\ud83d\ude03", "\ud83d\ude04", "\ud83d\ude05",
			"\ud83d\ude07", "\ud83d\ude20", "\ud83d\ude28", "\ud83d\ude33", "\ud83d\ude35")
	}
	
	/**
	 * Creates the sticker/emoji panel.
	 *
	 * Initializes three featured items by randomly selecting distinct stickers
	 * or, if no stickers are available, distinct random emojis. If the emoji
	 * font is not available either, the panel hides itself.
	 *
	 * @param activity The chat activity this panel is attached to
	 */
	constructor(activity: ChatActivity) : super(activity) {
		// Must run before the findViewById calls below, since every id they look up comes from
		// this layout.
		inflate(context, R.layout.view_sticker_emoji_panel, this)
		
		// Button that closes the panel
		findViewById<View>(R.id.open_button).setOnClickListener {
			onClose?.invoke()
		}
		
		// Track which items have been used to avoid duplicates
		val hash = mutableSetOf<Uri>()
		val emojiHash = mutableSetOf<String>()
		
		// Load sticker resources from app
		val stickerRoot = AppUtils.getApp(context).stickerManager
		// If loading fails, or the visible sets hold fewer than three different stickers for the
		// slots, stickerResSet stays null and every slot takes the emoji path.
		val stickerResSet: List<StickerSet>? = if (stickerRoot.loadStickerSets()) {
			stickerRoot.getVisibleStickerSets(false, false, false)
				.takeIf { sets -> sets.flatMap { it.stickers }.map { it.mediumImageUri }.toSet().size >= 3 }
		} else {
			null
		}
		
		// Recent emojis take priority, and the fixed list is used when fewer than three different
		// ones are recorded.
		val emojiSet = AppUtils.getApp(context).emojiHelper.recentEmojis.takeIf { it.toSet().size >= 3 } ?: emojis
		
		// Setup the three featured items
		for (i in 0..2) {
			// Assumes the three slot ids are consecutive, so adding i reaches the second and third
			// slots.
			val itemView = findViewById<ImageButton>(R.id.sticker_emoji_1 + i)
			val emojiTV = findViewById<EmojiTextView>(R.id.emoji_1 + i)
			
			// If stickers are available, use them
			if (stickerResSet != null && stickerResSet.isNotEmpty()) {
				var uri: Uri? = null
				var sticker: StickerSet? = null
				var index2 = 0
				// Keeps redrawing both set and sticker until the URI differs from those picked for
				// earlier slots.
				while (uri == null || hash.contains(uri)) { // Avoid duplicates
					// Math.random() is in [0, 1), so the index is in 0..size-1; with size 4, a
					// draw of 0.99 gives 3.
					val index = (Math.random() * stickerResSet.size).toInt()
					sticker = stickerResSet[index]
					index2 = (Math.random() * sticker.stickers.size).toInt()
					uri = sticker.stickers[index2].mediumImageUri
				}
				
				// Mark as used and set up the item
				hash.add(uri)
				Glide.with(itemView)
					.load(uri)
					.into(itemView)
				// Captures the final draw; sticker is non-null because the loop body ran at least
				// once.
				itemView.setOnClickListener {
					// Send the sticker
					onSticker?.invoke(sticker!!, index2)
				}
			} else {
				// Otherwise, show emojis if the emoji font is available
				if (!com.soltetix.messenger.ResourceDownloadService.isDownloaded(context, "emojione_android.ttf")) {
					visibility = GONE
					// The sticker check gives the same result on every pass, so this fires on the
					// first slot, before any item is set up.
					return
				}
				itemView.visibility = INVISIBLE
				
				// Select a random, unique emoji
				var e: String = ""
				// The empty string means nothing has been picked yet; redraw until the emoji is
				// new for this panel.
				while (e.isEmpty() || emojiHash.contains(e)) { // Avoid duplicates
					val index = (Math.random() * emojiSet.size).toInt()
					e = emojiSet[index]
				}
				
				// Mark as used and set up the item
				emojiHash.add(e)
				emojiTV.text = e
				emojiTV.setOnClickListener {
					// Send the emoji
					onEmoji?.invoke(e)
				}
			}
		}
	}
}
