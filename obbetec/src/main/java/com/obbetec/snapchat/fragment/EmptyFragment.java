/*
 * A plain Fragment with no content, made by a static factory.
 */
package com.obbetec.snapchat.fragment;

import android.app.Fragment;

public class EmptyFragment extends Fragment {

    public static EmptyFragment create() {
        return new EmptyFragment();
    }

}
