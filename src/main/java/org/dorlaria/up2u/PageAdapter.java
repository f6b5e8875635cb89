/*
 * Supplies the fragments for SellerView's tabs: position 0 gives the goods fragment and any other
 * position gives the value fragment. The page count is whatever the caller passes in.
 */
package org.dorlaria.up2u;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The pages of SellerView's tabs: goods first, then value.
 */
public class PageAdapter extends FragmentPagerAdapter {
    private final int miTabCount;

    public PageAdapter(FragmentManager fm, int tabCount) {
        // With this behaviour only the visible page is resumed; pages beside it stay started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        miTabCount = tabCount;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Called only when the pager has no fragment for the position yet, so each new instance
        // lives on for that position.
        return position == 0 ? new ComFragment() : new ValueFragment();
    }

    @Override
    public int getCount() {
        return miTabCount;
    }
}
