/*
 * Reuses the other app's camera fragment and chooses which screen is opened once a recording is
 * saved. It also adds a no-argument way to stop recording.
 */
package com.obbetec.snapchat.fragment;

import com.obbetec.snapchat.view.OverlayView;

/**
 * The other app's camera fragment, with this app's form of stopping a recording and this app's
 * OverlayView, which reads only the "path" extra.
 */
public class Camera2BasicFragment extends com.valtevia.healthsnaps.fragment.Camera2BasicFragment {

    public static Camera2BasicFragment newInstance() {
        return new Camera2BasicFragment();
    }

    /**
     * Ends the recording and opens OverlayView with the file path.
     */
    public void stopRecordingVideo() {
        // Delegates to the inherited overload with the fixed tag "main".
        stopRecordingVideo("main");
    }

    @Override
    protected Class<?> overlayScreen() {
        // Returned so the inherited code sends the saved file to this app's overlay screen.
        return OverlayView.class;
    }
}
