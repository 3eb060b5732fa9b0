/*
 * Supplies the two tabs of the main screen. Position 0 gets a new ServerFragment and every other
 * position gets a SettingsFragment, while titles are read from TAB_TITLES by the same position.
 */
package com.selsaro.restforwardtosms.ui.main;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.selsaro.restforwardtosms.R;

public class SectionsPagerAdapter extends FragmentPagerAdapter {

    /**
     * The array length sets the page count, so adding a third title would add a page that getItem
     * also maps to SettingsFragment.
     */
    private static final int[] TAB_TITLES = new int[]{R.string.tab_text_1, R.string.tab_text_2};
    private final Context mContext;

    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new ServerFragment() : new SettingsFragment();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Position must be below TAB_TITLES.length, or the array index throws.
        return mContext.getResources().getString(TAB_TITLES[position]);
    }

    @Override
    public int getCount() {
        return TAB_TITLES.length;
    }
}
