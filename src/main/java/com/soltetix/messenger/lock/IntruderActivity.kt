/*
 * Shows the stored intruder records: onCreate builds an ActivityBinding from looked-up views,
 * sorts the records from prefs, and sets up the toolbar, a pager and a horizontal list. It also
 * stores the viewing time and, when started with the alarm extra, plays a sound once.
 */
package com.soltetix.messenger.lock

import android.content.pm.ActivityInfo
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.actions.ActivityActionListener
import app.actions.BaseActivity
import app.actions.RecordComparator
import app.bindings.ActivityBinding
import app.chat.ui.WallpaperAdapter2
import app.emoji.picker.EmojiPagerAdapter
import app.emoji.picker.PageSelectListener
import app.views.ViewUtils
import com.soltetix.messenger.R
import java.util.ArrayList

class IntruderActivity: BaseActivity() {
	lateinit var binding: ActivityBinding
	lateinit var records: ArrayList<IntruderRecord>

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val view = layoutInflater.inflate(R.layout.activity_intruder, null, false)
		fun missing(id: Int): Nothing =
			throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

		val recyclerView = ViewUtils.findChildViewById(R.id.recyclerView, view) as RecyclerView? ?: missing(R.id.recyclerView)
		// The title is only checked for presence; the binding does not keep it.
		if ((ViewUtils.findChildViewById(R.id.title, view) as TextView?) == null) missing(R.id.title)
		val toolbar = ViewUtils.findChildViewById(R.id.toolbar, view) as Toolbar? ?: missing(R.id.toolbar)
		val pager = ViewUtils.findChildViewById(R.id.viewPager, view) as ViewPager? ?: missing(R.id.viewPager)
		val layout = view as ConstraintLayout
		binding = ActivityBinding(layout, recyclerView, toolbar, pager, 6)
		setContentView(layout)

		// Portrait is forced on every API level except O (26).
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
		}

		val list = app.prefs.intruderRecords
		// records and list are the same object, so the sort below reorders records too.
		records = list
		// Sorting is skipped for zero or one record.
		if (list.size > 1) {
			list.sortWith(RecordComparator(1))
		}
		setSupportActionBar(binding.toolbar)
		supportActionBar?.apply {
			setDisplayHomeAsUpEnabled(true)
			show()
		}

		binding.pager.pageMargin = (10 * resources.displayMetrics.density).toInt()
		binding.pager.adapter = EmojiPagerAdapter(this, supportFragmentManager)
		binding.pager.addOnPageChangeListener(PageSelectListener(this, 2))

		val lm = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

		binding.recyclerView.layoutManager = lm
		// The item count is fixed at the number of records when the adapter is created.
		binding.recyclerView.adapter = WallpaperAdapter2(records.size, ActivityActionListener(this, 6))

		// apply() writes the timestamp asynchronously.
		app.prefs.prefs.edit().putLong("lastIntrudersViewed", System.currentTimeMillis()).apply()

		// Checking savedInstanceState keeps the alarm from replaying when the activity is
		// recreated, for example by rotation.
		if (savedInstanceState == null &&
			intent.getBooleanExtra("com.soltetix.messenger.lock.EXTRA_ALARM", false)) {
			MediaPlayer.create(this, R.raw.alarm3).apply {
				// The player releases itself once playback completes.
				setOnCompletionListener { it.release() }
				start()
			}
		}
	}
}
