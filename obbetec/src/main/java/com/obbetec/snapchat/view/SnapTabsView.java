/*
 * Wires the main screen's bottom tab buttons to a pager. setViewPager finds the start and end
 * buttons among this frame's own children and gives each a listener that jumps the pager to the
 * first or the last page. It must be called after inflation has added those children; otherwise a
 * lookup returns null and setting its listener fails.
 */
package com.obbetec.snapchat.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.obbetec.snapchat.R;

/**
 * The bottom tab bar of the main screen, as the other app's. Its buttons are declared as children
 * in the layout. Not a subclass of the other app's: that one finds its tabs by the other app's
 * resource ids, which differ from this app's.
 */
public class SnapTabsView extends FrameLayout {

    public SnapTabsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The start tab opens page 0 and the end tab page 2.
     */
    public void setViewPager(final ViewPager viewPager) {
        // findViewById searches only this frame's subtree, so the buttons must sit inside it in
        // the layout.
        findViewById(R.id.vst_start_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);
            }
        });
        findViewById(R.id.vst_end_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page 2 is the last of the three pages; the centre page 1 is not set by either
                // listener.
                viewPager.setCurrentItem(2);
            }
        });
    }
}
