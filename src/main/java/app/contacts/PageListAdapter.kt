/*
 * A ViewPager adapter over a fixed list of page views, adding each page to the container when it
 * is shown and removing it when it is destroyed.
 */
package app.contacts

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

class PageListAdapter(val pages: ArrayList<out Any>) : PagerAdapter() {
    override fun getCount(): Int {
        return pages.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // The key returned by instantiateItem is the page view itself, so plain equality matches a
        // view to its page.
        return view.equals(`object`)
    }

    override fun instantiateItem(container: ViewGroup, pagerIndex: Int): Any {
        // Every element must be a View, or this cast throws.
        val page = pages.get(pagerIndex) as View
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
