package app.contacts;

import androidx.viewpager2.adapter.c_2;

import com.soltetix.messenger.main.SettingsRingtoneActivity;

/**
 * ViewPager2 adapter with exactly three pages. The count never changes.
 */
public final class RingtonePagerAdapter extends c_2 {
    @Override
    public final int getItemCount() {
        return 3;
    }

    public RingtonePagerAdapter(SettingsRingtoneActivity settingsRingtoneActivity) {
        super(settingsRingtoneActivity);
    }
}
