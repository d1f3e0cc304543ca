package app.contacts

import android.view.View
import androidx.viewpager.widget.ViewPager
import app.pager.PageAdapter

class PageListAdapter(val pages: ArrayList<Any>) : PageAdapter() {
    override fun getCount(): Int {
        return pages.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Each page object is the view itself, so it is compared directly.
        return view.equals(`object`)
    }

    override fun instantiateItem(container: ViewPager, pagerIndex: Int): Any {
        val page = pages.get(pagerIndex) as View
        // The stored view must have no parent; destroyItem removes it so that it can be added
        // again.
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewPager, `object`: Any) {
        container.removeView(`object` as View)
    }
}
