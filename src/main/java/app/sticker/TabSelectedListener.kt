package app.sticker

import com.google.android.material.tabs.TabLayout
import com.soltetix.messenger.sticker.StickerStoreFragment

/** Store tabs: the first lists the store, the second the user's own sets. */
class TabSelectedListener(val fragment: StickerStoreFragment) : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab) {
        fragment.extraMode = tab.position == 0
        fragment.refreshStickerList()
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {}

    override fun onTabReselected(tab: TabLayout.Tab) {}
}
