/*
 * Handler whose work is chosen by a type fixed at construction. The no-argument constructor gives
 * type 2 on the current thread's looper, the RedrawController one gives type 1, and the general
 * one takes any type on a given looper. Type 0 loads animated emoji files for an ItemViewHolder
 * and reports back through its main handler or a local broadcast. Type 1 redraws a view, and type
 * 2 forwards dialog button clicks.
 */
package app.emoji.picker

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.airbnb.lottie.LottieCompositionFactory as AnimCompositionFactory
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.ui.RedrawController
import com.soltetix.messenger.AppUtils
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * The behaviour depends on type. 0 serves an ItemViewHolder, 1 a RedrawController, 2 dialog
 * messages through a WeakReference, and any other value a LocalBroadcastManager's delivery.
 */
class MultiHandler : Handler {

    /**
     * Must match the type, since handleMessage casts it; as a var it can be replaced after
     * construction.
     */
    var target: Any?
    val type: Int

    constructor() : super() {
        type = 2
        target = null
    }

    constructor(target: Any, looper: Looper, type: Int) : super(looper) {
        this.type = type
        this.target = target
    }

    constructor(target: RedrawController) : super() {
        type = 1
        this.target = target
    }

    override fun handleMessage(msg: Message) {
        when (type) {
            0 -> {
                val u = target as ItemViewHolder
                val w = msg.what
                val ctx = u.context
                if (w != 1) {
                    if (w == 2) {
                        @Suppress("UNCHECKED_CAST")
                        val callback = msg.obj as (Boolean) -> Boolean
                        if (callback(true)) {
                            val bundle = msg.data
                            @Suppress("UNCHECKED_CAST")
                            val list = bundle.getSerializable("emojis") as ArrayList<EmojiAnimInfo>
                            for (info in list) {
                                val name = info.filename
                                try {
                                    val cr = ctx.contentResolver
                                    val filesDir = ctx.filesDir
                                    val assetName = "animated/$name.json"
                                    // Each entry reads animated/<filename>.json from the files
                                    // directory. A missing or unparsable file is logged and leaves
                                    // that composition null, and the loop moves on.
                                    val fis = cr.openInputStream(Uri.fromFile(File(filesDir, assetName)))
                                    // Parsing is synchronous, so it runs on this handler's looper
                                    // thread; Lottie returns a null value when parsing fails.
                                    info.composition = AnimCompositionFactory.fromJsonInputStreamSync(fis, name).value
                                } catch (e: Exception) {
                                    AppUtils.logException("EmojiHelper.handleMessage", e)
                                }
                            }
                            u.mainHandler.post(CallbackRunnable(callback, 0))
                        }
                    }
                } else {
                    val list = ArrayList<String>()
                    val codes = ArrayList<Int>()
                    val emojisList = arrayOf(ItemViewHolder.peopleEmojis, ItemViewHolder.natureEmojis,
                            ItemViewHolder.foodEmojis, ItemViewHolder.activityEmojis, ItemViewHolder.travelEmojis,
                            ItemViewHolder.objectEmojis, ItemViewHolder.symbolEmojis, ItemViewHolder.flagEmojis)
                    // Walks the eight categories in order and keeps an emoji only if its first
                    // code point is new and a file exists; for example, code point 0x1F600 needs
                    // animated/1F600.json.
                    for (i in 0..7) {
                        for (emoji in emojisList[i]) {
                            // Only the first code point is used, so sequences that share it, such
                            // as skin-tone variants, resolve to one file and only the first one is
                            // kept.
                            val code: Int = emoji.codePointAt(0)
                            val f = File(ctx.filesDir, "animated/${code.toString(16).uppercase(Locale.ROOT)}.json")
                            if (!codes.contains(code) && f.exists()) {
                                list.add(emoji)
                                codes.add(code)
                            }
                        }
                    }
                    u.animatedEmojis!!.clear()
                    u.animatedEmojis!!.addAll(list)
                    // Announces progress 100 for animated.zip once the scan is done.
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(Intent("com.soltetix.messenger.ResourceDownloadService.ACTION_DOWNLOAD_PROGRESS")
                            .putExtra("com.soltetix.messenger.EXTRA_RES", "animated.zip")
                            .putExtra("com.soltetix.messenger.EXTRA_PROGRESS", 100))
                }
            }
            1 -> {
                super.handleMessage(msg)
                // Only what 1 invalidates, and the view must be non-null.
                if (msg.what == 1) (target as RedrawController).view!!.invalidate()
            }
            2 -> {
                val w = msg.what
                // These are DialogInterface's BUTTON_POSITIVE, BUTTON_NEGATIVE and BUTTON_NEUTRAL.
                // The listener gets the referenced dialog, or null once it has been collected,
                // while what 1 dismisses the dialog carried in obj.
                if (w == -1 || w == -2 || w == -3) {
                    val listener = msg.obj as DialogInterface.OnClickListener
                    val dialog = (target as WeakReference<*>).get() as DialogInterface?
                    listener.onClick(dialog, msg.what)
                } else if (w == 1) {
                    (msg.obj as DialogInterface).dismiss()
                }
            }
            else -> {
                val what = msg.what
                if (what == 1) {
                    // Type 3 was LocalBroadcastManager's own delivery loop, over its private
                    // receiver records: the library does that delivery itself.
                    super.handleMessage(msg)
                } else super.handleMessage(msg)
            }
        }
    }
}
