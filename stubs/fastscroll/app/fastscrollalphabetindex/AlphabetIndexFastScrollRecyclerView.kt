/*
 * Stand-in for the alphabet fast-scroll recycler view of the fast-scroll alphabet index library,
 * which no registry here serves. Written from its callers: a RecyclerView that draws the sections
 * of its adapter (when the adapter is a SectionIndexer) as a column of letters along the right
 * edge, and scrolls to a section's first row when the column is touched.
 */
package fastscroll.app.fastscrollalphabetindex

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.SectionIndexer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class AlphabetIndexFastScrollRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {

    private val density = resources.displayMetrics.density
    private val barWidth = 24 * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        textSize = 12 * density
        textAlign = Paint.Align.CENTER
    }
    private var sections: Array<out Any> = emptyArray()

    private fun indexer(): SectionIndexer? = adapter as? SectionIndexer

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        sections = indexer()?.sections ?: emptyArray()
        if (sections.isEmpty()) return
        val step = height.toFloat() / sections.size
        val x = width - barWidth / 2
        sections.forEachIndexed { i, section ->
            canvas.drawText(section.toString(), x, step * i + (step + paint.textSize) / 2, paint)
        }
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean =
        inIndexBar(event) || super.onInterceptTouchEvent(event)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!inIndexBar(event)) return super.onTouchEvent(event)
        val indexer = indexer() ?: return true
        val section = (event.y / height * sections.size).toInt().coerceIn(0, sections.size - 1)
        val position = indexer.getPositionForSection(section)
        val manager = layoutManager
        if (manager is LinearLayoutManager) manager.scrollToPositionWithOffset(position, 0) else scrollToPosition(position)
        return true
    }

    private fun inIndexBar(event: MotionEvent): Boolean = sections.isNotEmpty() && event.x >= width - barWidth
}
