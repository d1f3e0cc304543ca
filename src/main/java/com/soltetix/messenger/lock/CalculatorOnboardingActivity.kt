/*
 * Runs the calculator onboarding as a ViewPager of PageFragment pages alongside a horizontal
 * RecyclerView, both wired in onCreate through a MediaLoader built from looked-up views. Each page
 * picks its image, title and button text by offsetting resource ids with its "page" argument, and
 * sends close and next taps back to the host activity through ActionClickListener and
 * ClickHandler.
 */
package com.soltetix.messenger.lock

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.actions.ActionClickListener
import app.actions.ActivityActionListener
import app.actions.BaseActivity
import app.chat.ui.ClickHandler
import app.chat.ui.WallpaperAdapter2
import app.emoji.picker.PageSelectListener
import app.media.MediaLoader
import app.views.ViewUtils
import com.soltetix.messenger.R

class CalculatorOnboardingActivity : BaseActivity() {
    lateinit var binding: MediaLoader

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Passing 0 for both animations shows this screen with no transition.
        overridePendingTransition(0, 0)

        val view = layoutInflater.inflate(R.layout.activity_calculator_onboarding, null, false)
        // A missing view throws NullPointerException naming its resource id.
        fun missing(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        val recyclerView = ViewUtils.findChildViewById(R.id.recyclerView, view) as RecyclerView? ?: missing(R.id.recyclerView)
        val pager = ViewUtils.findChildViewById(R.id.viewPager, view) as ViewPager? ?: missing(R.id.viewPager)
        val layout = view as ConstraintLayout
        binding = MediaLoader(layout, recyclerView, pager, 3)
        // The binding exposes the pager as secondary and the list as primary, which these casts
        // depend on.
        val secondary = binding.secondary as ViewPager
        setContentView(layout)

        // 24 dp in pixels: at density 2.0 this is 48.
        val pageMargin = (24 * resources.displayMetrics.density).toInt()
        secondary.pageMargin = pageMargin
        val fm = supportFragmentManager
        val adapter = OnboardingPagerAdapter(this, fm)

        secondary.adapter = adapter
        secondary.addOnPageChangeListener(PageSelectListener(this, 1))

        val lm = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        val primary = binding.primary as RecyclerView

        primary.layoutManager = lm
        primary.adapter = WallpaperAdapter2(3, ActivityActionListener(this, 5))
    }

    override val isNotDefaultSmsApp get() = false

    class PageFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.calculator_onboarding_page, container, false)

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            // Outside this activity the page is left blank, with no listeners attached.
            val host = activity as? CalculatorOnboardingActivity ?: return
            // A page without arguments falls back to START_PAGE, the first set of resources.
            val index = arguments?.getInt("page") ?: START_PAGE
            view.findViewById<ImageButton>(R.id.closeView).setOnClickListener(ActionClickListener(host, 11))
            // Page resources are consecutive, so the page index selects them
            view.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.calculator_onboarding_1 + index)
            view.findViewById<TextView>(R.id.titleView).setText(R.string.calculator_onboarding_title_1 + index)
            val button = view.findViewById<TextView>(R.id.nextButton)
            button.setText(R.string.calculator_onboarding_button_1 + index)
            // The handler receives the page index, so one click class serves every page.
            button.setOnClickListener(ClickHandler(index, host))
        }
    }

    companion object {
        const val START_PAGE = 0
    }
}
