/*
 * Shows the achievements in a grid. onCreate inflates the layout, checks that the list and toolbar
 * exist, keeps them in a MultiTypeHolder and fills the list from app.gamification.achievements
 * through an AchievementListAdapter. onResume tells the adapter that its whole data set changed,
 * so every visible item is bound again each time the screen returns.
 */
package com.soltetix.messenger.g10n

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.achievement.AchievementListAdapter
import app.actions.BaseActivity
import app.media.MultiTypeHolder
import app.util.ListUtils
import app.view.ViewFinder
import com.soltetix.messenger.R
import com.soltetix.messenger.utils.OrientationGridLayoutManager

class AchievementsActivity : BaseActivity() {
    /**
     * Assigned only on the success path of onCreate, which otherwise throws, so onResume can
     * always read it.
     */
    private lateinit var binding: MultiTypeHolder

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(R.layout.activity_achievements, null, false)
        // Id of the view looked up last, reported if it is missing
        var missingId = R.id.recyclerView
        val recyclerView = ViewFinder.findChildViewById(R.id.recyclerView, view) as RecyclerView?
        if (recyclerView != null) {
            missingId = R.id.toolbar
            val toolbar = ViewFinder.findChildViewById(R.id.toolbar, view) as Toolbar?
            if (toolbar != null) {
                // The inflated root is used as the layout itself, so this cast holds only while
                // the layout file's root is a ConstraintLayout.
                val layout = view as ConstraintLayout
                binding = MultiTypeHolder(layout, recyclerView, toolbar, 4)
                setContentView(layout)
                setSupportActionBar(binding.toolbar as Toolbar)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                (binding.recyclerView as RecyclerView).layoutManager = OrientationGridLayoutManager(this, 3, 5)
                // Only the map's values are listed, in the map's insertion order; the keys are
                // dropped.
                val achievements =
                    ListUtils.toList((app.gamification.achievements as LinkedHashMap<*, *>).values)
                (binding.recyclerView as RecyclerView).adapter = AchievementListAdapter(achievements, this, 0)
                return
            }
        }
        // Reached only when a lookup above returned null. For example, if the list was found but
        // the toolbar was not, the message gives the toolbar's resource name.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onResume() {
        super.onResume()
        (binding.recyclerView as RecyclerView).adapter?.notifyDataSetChanged()
    }
}
