package com.soltetix.messenger.emoji

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import java.io.File
import java.io.FileInputStream
import java.util.Locale

/**
 * Text view for emoji. When animated, an emoji whose animation was downloaded to
 * files/animated/<HEX>.json (HEX = its first code point) is drawn as a looping Lottie animation
 * instead of its glyph.
 */
open class EmojiTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    private var animation: LottieDrawable? = null

    var isAnimated = false
        set(value) {
            field = value
            updateAnimation()
        }

    override fun setText(text: CharSequence?, type: BufferType?) {
        super.setText(text, type)
        updateAnimation()
    }

    private fun updateAnimation() {
        animation?.let {
            it.stop()
            it.callback = null
        }
        animation = null
        // setText runs from the super constructor, before this class is fully built.
        val text = text
        if (!isAnimated || text.isNullOrEmpty()) return
        val name = Character.codePointAt(text, 0).toString(16).uppercase(Locale.ROOT)
        val file = File(context.filesDir, "animated/$name.json")
        if (!file.exists()) return
        val composition = LottieCompositionFactory.fromJsonInputStreamSync(FileInputStream(file), "animated_$name").value ?: return
        animation = LottieDrawable().also {
            it.composition = composition
            it.repeatCount = ValueAnimator.INFINITE
            it.callback = this
            it.playAnimation()
        }
        invalidate()
    }

    override fun verifyDrawable(who: Drawable): Boolean = who === animation || super.verifyDrawable(who)

    override fun onDraw(canvas: Canvas) {
        val drawable = animation ?: return super.onDraw(canvas)
        drawable.setBounds(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom)
        drawable.draw(canvas)
    }
}
