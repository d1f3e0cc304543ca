package app.chat.ui

import androidx.recyclerview.widget.RecyclerView

/**
 * The scrollbar state of a list: whether each bar is needed, where its thumb is and how long it is,
 * and the bar's state (0 hidden, 1 visible, 2 dragging).
 */
class FastScroller(@JvmField var mRecyclerView: RecyclerView) {
    @JvmField var mRecyclerViewWidth = 0
    @JvmField var mRecyclerViewHeight = 0
    @JvmField var mScrollbarMinimumRange = 0
    @JvmField var mNeedVerticalScrollbar = false
    @JvmField var mNeedHorizontalScrollbar = false
    @JvmField var mVerticalThumbCenterY = 0
    @JvmField var mVerticalThumbHeight = 0
    @JvmField var mHorizontalThumbCenterX = 0
    @JvmField var mHorizontalThumbWidth = 0
    @JvmField var mState = 0

    fun setState(state: Int) {
        mState = state
        mRecyclerView.invalidate()
    }
}
