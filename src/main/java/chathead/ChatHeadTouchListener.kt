/*
 * Moves the chat head overlay by rewriting the service's layout params and passing them to the
 * WindowManager on each event. The Ref holders carry the down position and the drag flag between
 * events, so move and up rely on an earlier down.
 */
package chathead

import android.util.DisplayMetrics
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.soltetix.messenger.App
import com.soltetix.messenger.bubble.ChatHeadService
import kotlin.jvm.internal.Ref

/**
 * Drags the chat head. A move beyond the touch slop starts a drag; on release a drag docks the
 * head to the nearer screen side and stores "chatHeadX" (0 start, 1 end) and "chatHeadY", while a
 * touch that never moved counts as a click.
 */
class ChatHeadTouchListener(
    val downX: Ref.FloatRef,
    val offsetY: Ref.FloatRef,
    val isDragging: Ref.BooleanRef,
    val touchSlop: Int,
    val service: ChatHeadService,
    val app: App,
    val windowManager: WindowManager,
    val displayMetrics: DisplayMetrics
) : View.OnTouchListener {

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val params = service.layoutParams ?: return false
        val chatHead = service.chatHeadView ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX.element = event.rawX
                // Keeps the grab point: rawY 500 with params.y 420 stores 80, so moves keep the
                // finger 80 pixels below the window's top.
                offsetY.element = event.rawY - params.y
                isDragging.element = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (!isDragging.element && Math.abs(event.rawX - downX.element) < touchSlop
                    && Math.abs(event.rawY - offsetY.element - params.y) < touchSlop) return true
                isDragging.element = true
                params.gravity = Gravity.START or Gravity.TOP
                // Centres the head under the finger, clamped at 0: rawX 30 with a 100-wide head
                // gives -20, stored as 0.
                params.x = Math.max(0, (event.rawX - chatHead.width / 2).toInt())
                params.y = Math.max(0, (event.rawY - offsetY.element).toInt())
                windowManager.updateViewLayout(chatHead, params)
            }
            MotionEvent.ACTION_UP -> {
                if (!isDragging.element) {
                    view.performClick()
                    return true
                }
                isDragging.element = false
                // On a 1080-pixel-wide screen, a release at 600 docks to the end; 540 or less
                // docks to the start.
                val end = event.rawX > displayMetrics.widthPixels / 2
                params.gravity = (if (end) Gravity.END else Gravity.START) or Gravity.TOP
                // With END gravity x counts from the right edge, so 0 sits flush on either side.
                params.x = 0
                windowManager.updateViewLayout(chatHead, params)
                app.prefs.prefs.edit().putInt("chatHeadX", if (end) 1 else 0).putInt("chatHeadY", params.y).apply()
            }
        }
        return true
    }
}
