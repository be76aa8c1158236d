package com.valtevia.healthsnaps.fragment;

import android.app.Fragment;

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
}
