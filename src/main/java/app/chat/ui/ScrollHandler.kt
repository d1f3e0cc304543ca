package app.chat.ui

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soltetix.messenger.main.ProfileActivity

/**
 * Scroll listener of the two endless carousels, by kind: 0 the voice effects of ChatVoiceFragment,
 * 1 the avatars of ProfileActivity. While the list moves each visible card is scaled by its
 * distance from the centre; when it stops, the nearest card is snapped to the centre.
 */
class ScrollHandler(
    val host: Any,
    val layoutManager: LinearLayoutManager,
    val itemSize: Float,
    val kind: Int
) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        for (i in 0 until layoutManager.childCount) {
            val child = layoutManager.getChildAt(i) ?: continue
            if (kind == 0) {
                val index = layoutManager.getPosition(child) % ChatVoiceFragment.presets.size
                ChatVoiceFragment.applyItemScale(host as ChatVoiceFragment, child, itemSize, index)
            } else {
                ProfileActivity.applyCarouselScale(host as ProfileActivity, child, itemSize)
            }
        }
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState != RecyclerView.SCROLL_STATE_IDLE) return
        if (kind == 0) (host as ChatVoiceFragment).scrollToPreset(-1) else (host as ProfileActivity).snapAvatarToCenter(-1)
    }
}
