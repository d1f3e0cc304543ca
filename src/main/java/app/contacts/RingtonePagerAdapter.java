/*
 * ViewPager2 adapter with a fixed three pages, each a new RingtonePickerFragment whose type
 * argument equals its page position.
 */
package app.contacts;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.soltetix.messenger.main.SettingsRingtoneActivity;

public final class RingtonePagerAdapter extends FragmentStateAdapter {
    @Override
    public final int getItemCount() {
        // Has to match the three ringtone types that createFragment hands out, so positions run
        // from 0 to 2.
        return 3;
    }

    public RingtonePagerAdapter(SettingsRingtoneActivity settingsRingtoneActivity) {
        super(settingsRingtoneActivity);
    }

    /**
     * Page n lists the ringtones of type n: system, custom, music.
     */
    @Override
    public final Fragment createFragment(int position) {
        RingtonePickerFragment fragment = new RingtonePickerFragment();
        Bundle args = new Bundle();
        // Passed through setArguments rather than a setter, so the value is kept when the system
        // recreates the fragment.
        args.putInt("type", position);
        fragment.setArguments(args);
        return fragment;
    }
}
