/*
 * Pager adapter that serves a fixed array of fragments as pages, one page per element, in array
 * order.
 */
package com.syvonix.finochatapp.modules.home;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class TabFragmentAdapter extends FragmentPagerAdapter {
    private Fragment[] fragments;

    public TabFragmentAdapter(FragmentManager fm, Fragment[] fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public Fragment getItem(int pos) {
        // The modulo wraps pos back into the array, so with 3 fragments position 4 returns
        // fragments[1]; getCount still limits the pager to the array length.
        return fragments[pos%fragments.length];
    }

    // Left empty so pages are never destroyed
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }
}
