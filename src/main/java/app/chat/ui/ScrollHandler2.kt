/*
 * A scroll listener whose onScrolled behaviour depends on kind. Two branches toggle a floating
 * action button according to scroll direction. One records the chat list's last visible position
 * and bottom offset on the fragment and shows or hides a jump-to-latest button. The last
 * recomputes a FastScroller's bar needs, thumb geometry and state. The listener keeps no state of
 * its own and reads and writes the target's fields directly.
 */
package app.chat.ui

import android.view.View
import android.widget.ImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import databinding.ConversationsBinding
import databinding.ContactsBinding
import app.util.ContextUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.soltetix.messenger.R
import com.soltetix.messenger.chat.ChatMessagesFragment

/**
 * One listener for four targets, picked by kind. 2 is a ContactsBinding fab, 1 is a ConversationsBinding
 * fab, 0 is ChatMessagesFragment, and any other kind is a FastScroller.
 */
class ScrollHandler2(val target: Any, val kind: Int) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        when (this.kind) {
            2 -> {
                val registerViews = this.target as ContactsBinding
                // Scrolling down (positive dy) hides the fab, scrolling up shows it, and dy 0
                // leaves it as it is.
                if (dy > 0) {
                    registerViews.fab.visibility = View.GONE
                } else if (dy < 0) {
                    registerViews.fab.visibility = View.VISIBLE
                }
            }

            1 -> {
                // With dy 0 the button is left unchanged. Otherwise it shows only when scrolling
                // up and the show_fab resource is true.
                if (dy != 0) {
                    val floatingActionButton = (this.target as ConversationsBinding).actionButton
                    val visibility =
                        if (ContextUtils.appContext.resources.getBoolean(R.bool.show_fab) && dy < 0) View.VISIBLE else View.GONE
                    floatingActionButton.visibility = visibility
                }
            }

            0 -> {
                val fragment = target as ChatMessagesFragment
                // A scrollPosition of -1 forces a first measurement even on a zero-delta call,
                // such as the one RecyclerView makes after a layout pass.
                if (dy != 0 || fragment.scrollPosition == -1) {
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    fragment.scrollPosition = layoutManager.findLastVisibleItemPosition()
                    val height = recyclerView.height
                    var offset = 0
                    val visibleView = layoutManager.findViewByPosition(fragment.scrollPosition)
                    if (visibleView != null) {
                        offset = visibleView.top
                    }
                    // scrollOffset is the distance from the last visible item's top to the list's
                    // bottom edge: height 1000 with that top at 850 gives 150. If the view is not
                    // found, the offset is the full height.
                    fragment.scrollOffset = height - offset
                }
                val messageListBinding = fragment.binding
                if (messageListBinding != null) {
                    val scrollToLatestButton =
                        messageListBinding.scrollToLatest as ImageButton
                    // The button shows while the last visible position is before the adapter's
                    // last item: with 10 items, position 8 shows it and 9 hides it.
                    val visibility2 =
                        if (fragment.scrollPosition < (fragment.adapter.itemCount - 1)) View.VISIBLE else View.GONE
                    scrollToLatestButton.visibility = visibility2
                }
            }

            else -> {
                val horizontalScrollOffset = recyclerView.computeHorizontalScrollOffset()
                val verticalScrollOffset = recyclerView.computeVerticalScrollOffset()
                val fastScroller = this.target as FastScroller
                val computeVerticalScrollRange = fastScroller.mRecyclerView.computeVerticalScrollRange()
                val viewHeight = fastScroller.mRecyclerViewHeight
                val minimumRange = fastScroller.mScrollbarMinimumRange
                // A bar is needed only when the content is longer than the view and the view is at
                // least the minimum range. The horizontal bar uses the same minimum against the
                // width.
                fastScroller.mNeedVerticalScrollbar =
                    computeVerticalScrollRange - viewHeight > 0 && viewHeight >= minimumRange
                val computeHorizontalScrollRange = fastScroller.mRecyclerView.computeHorizontalScrollRange()
                val viewWidth = fastScroller.mRecyclerViewWidth
                fastScroller.mNeedHorizontalScrollbar =
                    computeHorizontalScrollRange - viewWidth > 0 && viewWidth >= minimumRange
                val needVertical = fastScroller.mNeedVerticalScrollbar
                if (!needVertical && !fastScroller.mNeedHorizontalScrollbar) {
                    // With neither bar needed, the state drops to 0 unless it is already 0.
                    if (fastScroller.mState != 0) {
                        fastScroller.setState(0)
                    }
                } else {
                    if (needVertical) {
                        val height = viewHeight.toFloat()
                        // The thumb centre maps the middle of the viewport onto the view height.
                        // Height 500, offset 1000 and range 2000 give 500*(1000+250)/2000 = 312.
                        fastScroller.mVerticalThumbCenterY =
                            (height * (verticalScrollOffset.toFloat() + height / 2.0f) / computeVerticalScrollRange.toFloat()).toInt()
                        // The thumb length is the visible fraction of the height, 500*500/2000 =
                        // 125 in integer division, capped at the full height.
                        fastScroller.mVerticalThumbHeight =
                            Math.min(viewHeight, viewHeight * viewHeight / computeVerticalScrollRange)
                    }
                    if (fastScroller.mNeedHorizontalScrollbar) {
                        val width = viewWidth.toFloat()
                        // Uses the same proportions as the vertical thumb, applied along the
                        // width.
                        fastScroller.mHorizontalThumbCenterX =
                            (width * (horizontalScrollOffset.toFloat() + width / 2.0f) / computeHorizontalScrollRange.toFloat()).toInt()
                        fastScroller.mHorizontalThumbWidth =
                            Math.min(viewWidth, viewWidth * viewWidth / computeHorizontalScrollRange)
                    }
                    val state = fastScroller.mState
                    // Moves to state 1 only from 0 or 1, so any other state is kept.
                    if (state == 0 || state == 1) {
                        fastScroller.setState(1)
                    }
                }
                return
            }
        }
    }
}
