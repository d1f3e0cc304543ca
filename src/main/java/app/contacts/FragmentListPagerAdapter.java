/*
 * Supplies view pager pages from a list of SettingsTabFragment2 instances and keeps that list in
 * step with the fragments the FragmentManager actually returns, which may be restored ones rather
 * than the list's originals. getItem falls back to an empty Fragment for positions the list does
 * not cover.
 */
package app.contacts;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;

public final class FragmentListPagerAdapter extends FragmentPagerAdapter {
    public final ArrayList fragments;

    public FragmentListPagerAdapter(FragmentManager fragmentManager, ArrayList arrayList) {
        // Behavior 0 is FragmentPagerAdapter's legacy mode.
        super(fragmentManager, 0);
        this.fragments = arrayList;
    }

    @Override
    public final Fragment getItem(int position) {
        SettingsTabFragment2 fragmentAt = getFragmentAt(position);
        if (fragmentAt != null) {
            return fragmentAt;
        }
        return new Fragment();
    }

    @Override
    public final int getCount() {
        return this.fragments.size();
    }

    public final SettingsTabFragment2 getFragmentAt(int position) {
        ArrayList arrayList = this.fragments;
        // Positions past the end give null, as do entries that instantiateItem padded with null.
        if (position < arrayList.size()) {
            return (SettingsTabFragment2) arrayList.get(position);
        }
        return null;
    }

    @Override
    public final Object instantiateItem(ViewGroup viewPager, int position) {
        // super can return an existing fragment from the manager without calling getItem, so the
        // list entry is overwritten with whatever comes back; the cast requires every page to be a
        // SettingsTabFragment2.
        Object item = super.instantiateItem(viewPager, position);
        SettingsTabFragment2 settingsTabFragment2 = (SettingsTabFragment2) item;
        // Pads with nulls until position is a valid index: with size 1 and position 3, three nulls
        // are added, index 3 is set, and indices 1 and 2 stay null.
        while (true) {
            ArrayList arrayList = this.fragments;
            if (arrayList.size() > position) {
                arrayList.set(position, settingsTabFragment2);
                return item;
            }
            arrayList.add(null);
        }
    }
}
