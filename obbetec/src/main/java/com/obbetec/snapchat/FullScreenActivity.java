/*
 * Hides the status bar for every activity built on this one by setting the window's fullscreen
 * flag right after the base activity is created.
 */
package com.obbetec.snapchat;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.WindowManager;

/**
 * Activity shown full screen: the theme has no action bar and the status bar is hidden here.
 */
public class FullScreenActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same flag as value and mask changes only that bit and leaves the window's other
        // flags as they were.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
