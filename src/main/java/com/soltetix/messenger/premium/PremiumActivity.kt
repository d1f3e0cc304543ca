/*
 * Builds the premium upgrade screen from one of two layouts. When c_2.m() is true it inflates the
 * tablet layout and its extra reward views; otherwise it inflates the phone layout. Either way the
 * views go into a MultiTypeHolder, and later code reads payload first and falls back to secondary.
 * onCreate then wires the close and trial clicks, pulses the trial button and connects billing.
 * Results come back through onActivityResult and rewardState, and a success dialog is shown with
 * optional confetti and sound.
 */
package com.soltetix.messenger.premium

import app.actions.BaseActivity
import app.actions.DismissListener
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import android.app.Dialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.databinding.EmojiTabsBinding
import app.chat.ui.ClickHandler
import com.bumptech.glide.c_2
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.g10n.ProgressBar
import app.media.MultiTypeHolder
import premium.ui.PremiumClickListener
import premium.ui.PremiumResultCallback
import app.util.ContextUtils
import app.wifidirect.WifiDirectManager

class PremiumActivity : BaseActivity() {

    /**
     * Holds exactly one of two view sets: payload is an EmojiTabsBinding on the phone path, or
     * secondary is a WifiDirectManager on the tablet path, with the other left null.
     */
    lateinit var binding: MultiTypeHolder

    /**
     * @param requestCode request code
     * @param resultCode result code
     * @param data intent
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request code 10 with RESULT_OK shows the reward dialog; every result still reaches
        // super afterwards.
        if (requestCode == 10 && resultCode == RESULT_OK)
            showMessageDialog(R.string.reward_success, R.string.thank_you)
        super.onActivityResult(requestCode, resultCode, data)
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Setting RESULT_OK before finishing means the caller sees OK even when the user leaves
        // with Back.
        setResult(RESULT_OK)
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Looks up a child view that the layout must contain
        fun <T : View> requireViewById(root: View, id: Int): T {
            @Suppress("UNCHECKED_CAST")
            return root.findViewById<T>(id)
                ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))
        }

        // requireViewById throws with the resource name if a view is absent, so a layout that
        // lacks any listed id fails here at startup rather than later on a null view.
        binding = if (c_2.m()) {
            val v = layoutInflater.inflate(R.layout.activity_premium_tablet, null, false)
            val closeButton = requireViewById<ImageButton>(v, R.id.close_button)
            val rewardButton = requireViewById<Button>(v, R.id.reward_button)
            val actionButton = requireViewById<Button>(v, R.id.action_button)
            // Lookups whose result is discarded only check that the view exists in the layout.
            requireViewById<ImageView>(v, R.id.actionImage2)
            val frame = requireViewById<FrameLayout>(v, R.id.frame)
            val rewardProgress = requireViewById<ProgressBar>(v, R.id.reward_progress)
            val rewardProgressText = requireViewById<View>(v, R.id.reward_progress_text)
            val label1 = requireViewById<TextView>(v, R.id.label1)
            requireViewById<TextView>(v, R.id.label_reward1)
            requireViewById<TextView>(v, R.id.label_reward2)
            val rewardCount = requireViewById<TextView>(v, R.id.label_reward_count)
            requireViewById<TextView>(v, R.id.label2)
            requireViewById<TextView>(v, R.id.label3)
            val label4 = requireViewById<TextView>(v, R.id.label4)
            val label5 = requireViewById<TextView>(v, R.id.label5)
            val label6 = requireViewById<TextView>(v, R.id.label6)
            requireViewById<TextView>(v, R.id.label7)
            val constraintLayout8 = requireViewById<View>(v, R.id.constraintLayout8)
            // The phone slot is null here, so later code falls through to the WifiDirectManager
            // fields.
            MultiTypeHolder(
                9,
                null,
                WifiDirectManager(
                    v as ConstraintLayout,
                    v,
                    closeButton,
                    rewardButton,
                    actionButton,
                    frame,
                    rewardProgress,
                    rewardProgressText,
                    label1,
                    rewardCount,
                    label4,
                    label5,
                    label6,
                    constraintLayout8
                )
            )
        } else {
            val v = layoutInflater.inflate(R.layout.activity_premium, null, false)
            val closeButton = requireViewById<ImageButton>(v, R.id.close_button)
            val actionButton = requireViewById<Button>(v, R.id.action_button)
            requireViewById<ImageView>(v, R.id.actionImage)
            val frame = requireViewById<FrameLayout>(v, R.id.frame)
            val label1 = requireViewById<TextView>(v, R.id.label1)
            requireViewById<TextView>(v, R.id.label2)
            requireViewById<TextView>(v, R.id.label3)
            val label4 = requireViewById<TextView>(v, R.id.label4)
            val label5 = requireViewById<TextView>(v, R.id.label5)
            val label6 = requireViewById<TextView>(v, R.id.label6)
            // The phone path fills the EmojiTabsBinding field by field and leaves the tablet slot
            // null.
            val phoneBinding = EmojiTabsBinding()
            phoneBinding.root = v
            phoneBinding.closeButton = closeButton
            phoneBinding.trialButton = actionButton
            phoneBinding.trialContainer = frame
            phoneBinding.labelView = label1
            phoneBinding.trialDesc = label4
            phoneBinding.trialTerms = label5
            phoneBinding.trialTerms2 = label6
            MultiTypeHolder(9, phoneBinding, null)
        }
        // Uses the phone root if present, otherwise the tablet holder's context field. The !!
        // throws if neither slot was filled.
        setContentView((binding.payload as EmojiTabsBinding?)?.root ?: (binding.secondary as WifiDirectManager?)!!.context as View)

        ((binding.payload as EmojiTabsBinding?)?.labelView ?: (binding.secondary as WifiDirectManager?)!!.otherNumber as View).visibility =
            if (c_2.b.resources.getBoolean(R.bool.is_customised)) View.VISIBLE else View.GONE
        ((binding.payload as EmojiTabsBinding?)?.closeButton ?: (binding.secondary as WifiDirectManager?)!!.handler as View)
            .setOnClickListener(PremiumClickListener(0, this))

        // Resetting the scale first makes the pulse start from normal size. It grows to 1.1 over
        // 500 ms, shrinks back over the next 500 ms and repeats until the view is gone.
        val trialButton = binding.getTrialButton()
        trialButton.scaleX = 1f
        trialButton.scaleY = 1f
        ObjectAnimator.ofPropertyValuesHolder(
            trialButton,
            PropertyValuesHolder.ofFloat("scaleX", 1.1f), PropertyValuesHolder.ofFloat("scaleY", 1.1f))
            .apply {
                duration = 500
                repeatMode = ObjectAnimator.REVERSE
                repeatCount = ObjectAnimator.INFINITE
                start()
            }

        // The trial description and both terms views start hidden whichever layout was inflated.
        binding.getTrialDescView().visibility = View.GONE
        binding.getTrialTermsView().visibility = View.GONE
        binding.getTrialTerms2View().visibility = View.GONE

        // Billing is connected before the trial click is wired, so the callback gets its request
        // in before the first possible tap.
        app.connectBilling(PremiumResultCallback(0, this))
        binding.getTrialButton().setOnClickListener(PremiumClickListener(1, this))
        // The reward views exist only on the c_2.m() path; updateRewardProgress uses safe calls,
        // so it would do nothing without them anyway.
        if (c_2.m()) {
            updateRewardProgress()
        }

        // Runs on every onCreate, including recreation, so the feature mark and the analytics
        // event can repeat.
        app.prefs.setFeatureSeen("premium")
        AppUtils.logEvent(this, App.AnalyticsEvent.PremiumShow)
    }

    /**
     * Builds a star-icon dialog with an OK button and confetti. The dismiss listener is attached
     * only if secondary turns out to be a Dialog, and a sound plays only when in-app sounds are
     * enabled.
     */
    fun showMessageDialog(@StringRes title: Int, @StringRes message: Int) {
        val titleTxt = getString(title)
        val msg = getString(message)
        val d = MultiTypeHolder(this, R.drawable.ic_stars, titleTxt, msg)
        d.setupButtonWithIcon(getString(R.string.dialog_ok), 0, null)
        d.showConfetti()
        d.showAlert()
        (d.secondary as Dialog?)?.setOnDismissListener(DismissListener(this, 1))
        if (app.prefs.isInappSounds)
            // The player releases itself when playback completes, so no reference has to be kept.
            MediaPlayer.create(this, R.raw.blush2).apply { setOnCompletionListener { it.release() }; start() }
    }

    /**
     * Update the progress bar showable in tablet device version
     */
    fun updateRewardProgress() {
        val prefs = app.prefs
        // The watched count defaults to 0. The bar max and the remaining text both come from
        // reward_videos_count: with a count of 5 and 2 watched, the bar animates to 2 of 5 and the
        // text reads "3". The click handler captures the count at call time, so this must run
        // again to refresh it.
        val rewarded = prefs.prefs.getInt("premiumRewardedVideosWatched", 0)
        ((binding.secondary as WifiDirectManager?)?.stateDispatcher as ProgressBar?)?.max = ContextUtils.appContext.resources.getInteger(R.integer.reward_videos_count)
        ((binding.secondary as WifiDirectManager?)?.stateDispatcher as ProgressBar?)?.animateProgress(rewarded.toFloat())
        ((binding.secondary as WifiDirectManager?)?.extra as TextView?)?.text = (ContextUtils.appContext.resources.getInteger(R.integer.reward_videos_count) - rewarded).toString()
        ((binding.secondary as WifiDirectManager?)?.p2pManager as Button?)?.setOnClickListener(ClickHandler(rewarded, 6, this))
    }

    /**
     * Shows a rewarded video over this screen. The returned state turns true once the video has
     * granted its reward; each call has its own state, so one video counts once.
     */
    fun rewardState(): LiveData<Boolean> = MutableLiveData<Boolean>().also { state ->
        app.adManager.showRewardedAd(this) { if (app.adManager.rewardEarned) state.value = true }
    }

    /**
     * Holds the purchase validator response type so it can be referenced through PremiumActivity.
     */
    companion object {
        /**
         * Every field is mutable and defaults to null or 0, so a partially filled response is
         * still valid.
         */
        data class PurchaseValidatorResponse(
            var error: String? = null,
            var msg: String? = null,
            var expires: Long = 0L
        ) {
            override fun toString(): String {
                // Only set fields are printed, each followed by a space, and trim drops the
                // trailing one. For example, msg="ok" with expires=42 and no error gives "msg=ok
                // expires=42".
                val s = (if (error != null) "error=$error " else "") + (if (msg != null) "msg=$msg " else "") + if (expires != 0L) "expires=$expires " else ""
                return s.trim()
            }
        }
    }
}
