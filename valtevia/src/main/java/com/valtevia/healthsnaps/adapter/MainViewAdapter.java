/*
 * Creates a new EmptyFragment for whichever page the pager asks for. Every add and remove in one
 * pager update goes into a single transaction, which finishUpdate commits.
 */
package com.valtevia.healthsnaps.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.valtevia.healthsnaps.fragment.EmptyFragment;

/**
 * The main pager's three pages: conversations side (0), camera (1) and patients side (2). Each is
 * an empty fragment, added to and removed from the pager through the platform FragmentManager.
 */
public class MainViewAdapter extends PagerAdapter {

    private final FragmentManager mFragmentManager;
    private FragmentTransaction mCurTransaction;

    public MainViewAdapter(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The same transaction is reused until finishUpdate, so a pass that adds two pages and
        // removes one commits all three changes together.
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // position is not passed on, so all three pages get the same kind of fragment.
        Fragment fragment = EmptyFragment.create();
        mCurTransaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        mCurTransaction.remove((Fragment) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            // Running pending transactions at once gives the new fragments their views before the
            // pager calls isViewFromObject. That method compares getView(), which would still be
            // null otherwise.
            mFragmentManager.executePendingTransactions();
        }
    }
}
