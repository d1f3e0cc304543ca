/*
 * Applies the chat list's rule to the contact list. A rectangle request for a child whose hit rect
 * meets the RecyclerView's returns false. Any other request falls through to LinearLayoutManager.
 * The four-argument and five-argument overloads both do this.
 */
package com.soltetix.messenger.main

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

// Skips scrolling to a child that already overlaps the visible area of the list
class ContactListLayoutManager(context: Context?) : LinearLayoutManager(context) {
    /**
     * getHitRect fills these at the start of each call; both overrides share them so no Rect is
     * allocated per call.
     */
    private val parentHitRect = Rect()
    private val childHitRect = Rect()

    override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: Rect, immediate: Boolean): Boolean {
        parent.getHitRect(parentHitRect)
        child.getHitRect(childHitRect)
        return if (Rect.intersects(parentHitRect, childHitRect)) {
            false
        } else super.requestChildRectangleOnScreen(parent, child, rect, immediate)
    }

    override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: Rect, immediate: Boolean, focusedChildVisible: Boolean): Boolean {
        parent.getHitRect(parentHitRect)
        child.getHitRect(childHitRect)
        // Returning false reports that no scroll happened. By contrast, a child at
        // (0,2000,1080,2200) under a list at (0,0,1080,1920) misses, so super handles it.
        return if (Rect.intersects(parentHitRect, childHitRect)) {
            false
        } else super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible)
    }
}
