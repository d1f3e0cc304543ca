/*
 * Shows a sale offer screen built from the activity_premium_sale layout. onCreate checks that
 * every listed view exists, wraps them in a LocationBinding, and sets the label visibility from
 * the is_customised flag. It then preloads an interstitial ad, tints and labels the buy button,
 * connects billing and pulses the main frame. onBackPressed does nothing and never calls super, so
 * the screen closes only through the close and buy handlers.
 */
package com.soltetix.messenger.premium

import app.actions.ActionHandler
import app.actions.BaseActivity
import android.content.res.ColorStateList
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import bindings.LocationBinding
import com.bumptech.glide.c_2
import com.soltetix.messenger.R
import premium.ui.SaleClickListener

class PremiumSaleActivity : BaseActivity() {

    /**
     * Assigned once in onCreate; reading it before setContentView runs would throw.
     */
    lateinit var binding: LocationBinding

    /**
     * Disallow back button
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Looks up a child view that the layout must contain
        fun <T : View> requireViewById(root: View, id: Int): T {
            @Suppress("UNCHECKED_CAST")
            return root.findViewById<T>(id)
                ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))
        }

        // Inflated without a parent; views that are looked up but not kept are only checked for
        // presence.
        val v = layoutInflater.inflate(R.layout.activity_premium_sale, null, false)
        val closeButton = requireViewById<ImageButton>(v, R.id.close_button)
        val buyButton = requireViewById<Button>(v, R.id.sale_button)
        requireViewById<ImageView>(v, R.id.actionImage)
        val frame = requireViewById<FrameLayout>(v, R.id.frame)
        val frameMain = requireViewById<ConstraintLayout>(v, R.id.frameMain)
        val label1 = requireViewById<TextView>(v, R.id.label1)
        requireViewById<TextView>(v, R.id.label_sale)
        requireViewById<TextView>(v, R.id.label3)
        // The arguments must follow the LocationBinding constructor order: root, close, buy,
        // frame, frameMain, label.
        binding = LocationBinding(
            v as ConstraintLayout,
            closeButton,
            buyButton,
            frame,
            frameMain,
            label1
        )
        setContentView(binding.root)
        if (savedInstanceState == null) {
            System.currentTimeMillis()
        }

        // The label shows only when the is_customised boolean resource is true.
        binding.labelView.visibility = if (c_2.b.resources.getBoolean(R.bool.is_customised)) View.VISIBLE else View.GONE
        // Loading the interstitial early gives it time to be ready before a close or buy tap.
        app.adManager.loadInterstitialAd()
        binding.closeButton.setOnClickListener(SaleClickListener(this, 0))
        // The warning color is applied as a tint, so the button keeps its own background shape.
        ViewCompat.setBackgroundTintList(binding.buyButton, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.warning)))
        binding.buyButton.text = "$11.99" // set action button
        // Billing connects through ActionHandler with code 15, before the buy click is wired.
        app.connectBilling(ActionHandler(this, 15))

        binding.frameMain.scaleX = 1f
        binding.frameMain.scaleY = 1f
        // Pulses the whole offer area between 1.0 and 1.1 scale, 500 ms each way, with no end.
        ObjectAnimator.ofPropertyValuesHolder(binding.frameMain, PropertyValuesHolder.ofFloat("scaleX", 1.1f), PropertyValuesHolder.ofFloat("scaleY", 1.1f))
            .apply {
                duration = 500
                repeatMode = ObjectAnimator.REVERSE
                repeatCount = ObjectAnimator.INFINITE
                start()
            }
        // Close and buy share SaleClickListener; code 0 goes to close and code 1 to buy.
        binding.buyButton.setOnClickListener(SaleClickListener(this, 1))
    }
}
