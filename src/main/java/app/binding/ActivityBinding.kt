package app.binding

import android.content.Context
import android.content.IntentFilter
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import app.achievement.Achievement
import app.achievement.Achievement2
import app.actions.MultiActionReceiver
import app.emoji.EmojiListBinding
import app.holder.TaggedHolder
import com.soltetix.messenger.App
import com.soltetix.messenger.R
import java.util.Locale

/**
 * Kind 10 binds a sticker set page (sticker_set: root, recyclerView, emojiBinding). Kind 0 is the
 * gamification manager (App.gamification): the achievement counters in prefs "g10n", the
 * achievements with their texts and images, and the receiver that counts the app's events.
 */
class ActivityBinding(val kind: Int) {
    @JvmField var root: ConstraintLayout? = null
    @JvmField var recyclerView: RecyclerView? = null
    @JvmField var scrollToLatest: android.widget.ImageButton? = null
    @JvmField var emojiBinding: EmojiListBinding? = null
    @JvmField var tagged: TaggedHolder? = null
    // The same counters under the names the receiver (holder) and the progress card (counters) use.
    val holder: TaggedHolder? get() = tagged
    val counters: TaggedHolder? get() = tagged
    @JvmField val achievements = LinkedHashMap<Achievement, Achievement2>()

    constructor(root: ConstraintLayout, kind: Int, recyclerView: RecyclerView, emojiBinding: EmojiListBinding) : this(kind) {
        this.root = root
        this.recyclerView = recyclerView
        this.emojiBinding = emojiBinding
    }

    /** Kind 9: the chat message list (fragment_chat_messages). */
    constructor(root: ConstraintLayout, kind: Int, scrollToLatest: android.widget.ImageButton, recyclerView: RecyclerView) : this(kind) {
        this.root = root
        this.scrollToLatest = scrollToLatest
        this.recyclerView = recyclerView
    }

    constructor(app: App) : this(0) {
        tagged = TaggedHolder(app.getSharedPreferences("g10n", 0), 0)
        onConfigChanged(app)
        val filter = IntentFilter()
        for (action in arrayOf("SMS_SENT", "MMS_SENT", "SMS_RECEIVED", "MMS_RECEIVED", "APP_OPENED",
                "MAINACTIVITY_STARTED", "SIGNED_IN", "INVITATION_SENT")) {
            filter.addAction("com.soltetix.messenger.ACTION_$action")
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(MultiActionReceiver(), filter)
    }

    /** Rebuilds the achievements, so their texts follow the current locale. */
    fun onConfigChanged(context: Context) {
        val res = context.resources
        achievements.clear()
        for (type in Achievement.entries) {
            val key = "g10n_" + type.name.lowercase(Locale.ROOT)
            val image = when (type.ordinal) {
                0 -> R.drawable.g10n_overall
                in 1..6 -> R.drawable.g10n_time
                in 7..12 -> R.drawable.g10n_character
                in 13..18 -> R.drawable.g10n_celebrity
                in 19..21 -> R.drawable.g10n_medal
                in 22..24 -> R.drawable.g10n_trophy
                else -> R.drawable.g10n_friends
            }
            achievements[type] = Achievement2(
                type,
                res.getString(res.getIdentifier(key, "string", context.packageName)),
                res.getString(res.getIdentifier(key + "_desc", "string", context.packageName), type.limit),
                image,
                R.drawable.g10n_locked
            )
        }
    }
}
