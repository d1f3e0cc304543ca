package app.databinding

import android.view.View

/**
 * View holder filled field by field by the screen that inflates its layout. The premium phone
 * layout (activity_premium) sets root, closeButton, labelView and the trial views that
 * MultiTypeHolder hands out.
 */
class EmojiTabsBinding {
    @JvmField var root: View? = null
    @JvmField var closeButton: View? = null
    @JvmField var labelView: View? = null
    @JvmField var trialButton: View? = null
    @JvmField var trialContainer: View? = null
    @JvmField var trialDesc: View? = null
    @JvmField var trialTerms: View? = null
    @JvmField var trialTerms2: View? = null

    // The voice message panel (keyboard_voice, VoiceRecordKeyboardFragment) sets these.
    @JvmField var actionButton: View? = null
    @JvmField var progressBar: View? = null
    @JvmField var secondaryBar: View? = null
    @JvmField var recyclerView: View? = null
    @JvmField var timeText: View? = null
    @JvmField var titleText: View? = null
    @JvmField var indicator: View? = null
    /** The effect carousel (recyclerView) under the name the hubs give it. */
    val recycler: View? get() = recyclerView
}
