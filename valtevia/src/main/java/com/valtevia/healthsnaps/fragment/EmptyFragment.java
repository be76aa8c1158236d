package com.valtevia.healthsnaps.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * An empty fragment
 */

public class EmptyFragment extends Fragment {

    /**
     * Returns a new fragment with no arguments set.
     */
    public static EmptyFragment create() {
        return new EmptyFragment();
    }

    /**
     * A plain, transparent page: the pager has a view to scroll, and the camera preview shows
     * through it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }
}
