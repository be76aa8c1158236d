/*
 * Subclasses supply a layout id and a setup hook. onCreateView inflates the layout, runs the hook
 * on its root and returns the root, and findViewById searches that saved root.
 */
package com.valtevia.healthsnaps.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Inflates the subclass's layout and keeps its root, so views can be found in it later too.
 */
public abstract class BaseFragment extends Fragment {

    private View mRoot;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the platform adds the returned view to container itself.
        mRoot = inflater.inflate(getLayoutResId(), container, false);
        inOnCreateView(mRoot, container, savedInstanceState);
        return mRoot;
    }

    /**
     * The layout to inflate as this fragment's view.
     */
    public abstract int getLayoutResId();

    /**
     * Called with the inflated root before onCreateView returns it.
     */
    public abstract void inOnCreateView(View root, @Nullable ViewGroup container, Bundle savedInstanceState);

    /**
     * Finds a view in the inflated root.
     */
    public View findViewById(int id) {
        // mRoot is null until onCreateView has run, so a call made earlier throws
        // NullPointerException.
        return mRoot.findViewById(id);
    }
}
