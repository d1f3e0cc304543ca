/*
 * Adds fast-scroll letter sections to a contact list that has a search header in front.
 * getSections scans the wrapped adapter and records each new first letter with its shifted
 * position, and getPositionForSection reads that record back.
 */
package app.contacts

import android.widget.SectionIndexer
import app.actions.ActionHandler
import app.ui.SearchHeaderAdapter
import java.util.Locale

class SectionedContactAdapter(
    val cursorAdapter: ConversationAdapter,
    actionHandler: ActionHandler?
) : SearchHeaderAdapter(cursorAdapter, actionHandler), SectionIndexer {

    /**
     * Matches the array getSections returns index for index. It is refilled only by getSections,
     * so that call must come before getPositionForSection.
     */
    val sectionPositions = ArrayList<Int>()

    override fun getSections(): Array<out Any> {
        val arrayList = ArrayList<String>()
        sectionPositions.clear()
        val itemCount = cursorAdapter.itemCount
        var i = 0
        while (i < itemCount) {
            // Only rows of view type 10 add sections.
            if (cursorAdapter.getItemViewType(i) == 10) {
                val item = cursorAdapter.getItem(i)
                if (item != null) {
                    val name = item.getString(item.getColumnIndex("display_name")) ?: ""
                    val firstLetter = if (name.length > 0) name.substring(0, 1) else ""
                    val key = firstLetter.uppercase(Locale.ROOT)
                    // Only the first row per uppercase letter is kept; for example "anna" at 0 and
                    // "Adam" at 1 yield one "A" at position 1.
                    if (!arrayList.contains(key)) {
                        arrayList.add(key)
                        // Position in this adapter, which has the search header at 0.
                        sectionPositions.add(i + 1)
                    }
                }
            }
            i++
        }
        return arrayList.toTypedArray()
    }

    override fun getPositionForSection(section: Int): Int {
        return sectionPositions[section]
    }

    override fun getSectionForPosition(position: Int): Int {
        return 0
    }
}
