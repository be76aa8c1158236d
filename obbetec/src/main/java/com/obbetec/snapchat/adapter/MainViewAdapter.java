/*
 * Reuses the other app's three-page pager adapter under this app's package, passing the fragment
 * manager straight through to it.
 */
package com.obbetec.snapchat.adapter;

import android.app.FragmentManager;

/**
 * The other app's pager adapter: three empty pages, conversations (0), camera (1), patients (2).
 */
public class MainViewAdapter extends com.valtevia.healthsnaps.adapter.MainViewAdapter {

    public MainViewAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }
}
