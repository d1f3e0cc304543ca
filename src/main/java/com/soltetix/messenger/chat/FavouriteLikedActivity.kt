/*
 * Plays a short full-screen heart animation: the heart pops in while 18 small particles fly
 * outwards and fade, drawn behind it, and a task is posted on the root layout one second later.
 * onCreate builds the view, checks its one required view, starts both animations and schedules the
 * task, and finish is overridden so the activity leaves with a fade-out transition.
 */
package com.soltetix.messenger.chat

import android.graphics.Point
import android.os.Bundle
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import actions.BaseActivity
import app.media.BottomNavBinding
import app.tasks.TaskRunnable
import views.ViewLookup
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class FavouriteLikedActivity : BaseActivity() {
  lateinit var binding: BottomNavBinding

  @Suppress("DEPRECATION")
  override fun finish() {
    super.finish()
    overridePendingTransition(0, android.R.anim.fade_out)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val view = layoutInflater.inflate(R.layout.activity_favourite_liked, null, false)
    val heart = ViewLookup.findChildViewById(R.id.imageHeart, view) as ImageView?
    if (heart == null) {
      val resourceName = view.resources.getResourceName(R.id.imageHeart)
      throw NullPointerException("Missing required view with ID: " + resourceName)
    }
    val layout = view as RelativeLayout
    binding = BottomNavBinding(4, layout, heart)
    setContentView(layout)

    AppUtils.logEvent(this, App.AnalyticsEvent.FavouriteMsg)

    // The heart starts invisible at a tenth of its size and, with the overshoot interpolator,
    // grows slightly past full size before settling, over one second.
    val heartView = binding.second as ImageView
    heartView.alpha = 0.0f
    heartView.scaleX = 0.1f
    heartView.scaleY = 0.1f
    val heartAnim = heartView.animate()
      .setDuration(1000L)
      .setInterpolator(OvershootInterpolator(2.0f))
      .alpha(1.0f)
      .scaleX(1.0f)
      .scaleY(1.0f)
    heartAnim.start()

    val size = Point()
    windowManager.getDefaultDisplay().getSize(size)
    // Half the shorter screen side in pixels, using integer division, e.g. 540 on a 1080 × 1920
    // display.
    val centerDistance = min(size.x, size.y) / 2

    // Particles burst outwards from the heart in evenly spread, slightly jittered directions
    val particleCount = 18
    // 20 degrees per particle; each direction gets up to ±10 degrees of random jitter, so it stays
    // within its own 20-degree sector.
    val anglePerParticle = 360.0 / particleCount
    for (i in 0 until particleCount) {
      val baseAngle = anglePerParticle * i
      val randomOffset = (Math.random() - 0.5) * anglePerParticle
      val targetAngle = baseAngle + randomOffset

      val particle = ImageView(this)
      val params = RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT
      )
      params.addRule(RelativeLayout.CENTER_IN_PARENT)
      particle.layoutParams = params
      particle.setImageResource(R.drawable.ic_heart_particle)
      // Each image is rotated to match its own flight direction.
      particle.rotation = targetAngle.toFloat()
      particle.scaleX = 0.5f
      particle.scaleY = 0.5f

      val particleAnim = particle.animate()
        .setDuration(1000L)
        .setInterpolator(DecelerateInterpolator())
        .alpha(0.0f)
      // The travel distance is random between 0.75 and 1.25 times centerDistance, e.g. 405 to 675
      // px for 540.
      val randomDistance = centerDistance * (0.75 + (Math.random() * 0.5))
      // Sine for x and negative cosine for y make 0 degrees point straight up, with angles running
      // clockwise, since screen y grows downward.
      particleAnim.translationX((sin(Math.toRadians(targetAngle)) * randomDistance).toFloat())
      particleAnim.translationY(-(cos(Math.toRadians(targetAngle)) * randomDistance).toFloat())
      particleAnim.scaleX(1.5f)
      particleAnim.scaleY(1.5f)
      particleAnim.start()

      val parent = (binding.second as ImageView).getParent() as ViewGroup
      // Index 0 puts each particle beneath the heart and the other children in drawing order.
      parent.addView(particle, 0)
    }

    (binding.first as RelativeLayout).postDelayed(TaskRunnable(this, 11), 1000L)
  }
}
