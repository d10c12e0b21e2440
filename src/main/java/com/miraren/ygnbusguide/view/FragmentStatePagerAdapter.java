/*
 * Keeps one framework Fragment per pager position in a sparse array. All adds and removes of one
 * ViewPager update go into a single FragmentTransaction: instantiateItem and destroyItem queue
 * work through transaction(), and finishUpdate commits the transaction and runs it at once.
 */
package com.miraren.ygnbusguide.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * A PagerAdapter for the support ViewPager whose pages are framework Fragments made by
 * {@link #getItem(int)}. A page whose getItemPosition is POSITION_NONE is removed on
 * notifyDataSetChanged and made again by getItem.
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {

    private final FragmentManager mFragmentManager;
    /**
     * Caches fragments by position; instantiateItem reuses a cached fragment instead of calling
     * getItem again.
     */
    private final SparseArray<Fragment> mFragments = new SparseArray<>();
    /**
     * The transaction open during the current update, or null between updates.
     */
    private FragmentTransaction mCurTransaction;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = mFragments.get(position);
        if (fragment == null) {
            fragment = getItem(position);
            mFragments.put(position, fragment);
            // Adds into the container's id, so the pager must have an id for the fragment to be
            // placed.
            transaction().add(container.getId(), fragment);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Drops the cache entry only if it still holds this object, so a newer fragment at the
        // same position is kept.
        if (mFragments.get(position) == object) {
            mFragments.remove(position);
        }
        transaction().remove((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // commitAllowingStateLoss does not throw when the activity's state is already saved;
            // the change may then be lost if the activity is restored.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            // Runs the queued adds and removes now so each new fragment has its view before
            // isViewFromObject compares it.
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    private FragmentTransaction transaction() {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        return mCurTransaction;
    }
}
