/*
 * Makes a vertical RecyclerView turn down scroll requests for any child whose hit rectangle
 * intersects the list's own hit rectangle. Every other request is passed on to
 * LinearLayoutManager. Both overloads of requestChildRectangleOnScreen apply the same test.
 */
package com.soltetix.messenger.main

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

// Skips scrolling to a child that already overlaps the visible area of the list
class ChatListLayoutManager(context: Context?) : LinearLayoutManager(context) {
    /**
     * Scratch rects that both overrides reuse and overwrite at the start of every call, so no Rect
     * is allocated per request.
     */
    private val parentHitRect = Rect()
    private val childHitRect = Rect()

    override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: Rect, immediate: Boolean): Boolean {
        parent.getHitRect(parentHitRect)
        child.getHitRect(childHitRect)
        // Example: a list at (0,0,1080,1920) and a child at (0,1800,1080,2000) intersect, so the
        // call returns false and nothing scrolls.
        return if (Rect.intersects(parentHitRect, childHitRect)) {
            false
        } else super.requestChildRectangleOnScreen(parent, child, rect, immediate)
    }

    override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: Rect, immediate: Boolean, focusedChildVisible: Boolean): Boolean {
        parent.getHitRect(parentHitRect)
        child.getHitRect(childHitRect)
        return if (Rect.intersects(parentHitRect, childHitRect)) {
            false
        } else super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible)
    }
}
