/*
 * Records video through a camera fragment, using one button as a start/stop toggle. Each press
 * flips isAnimating: while it is false, a press starts a pulsing animation and calls
 * startRecordingVideo; while it is true, a press stops the animation and calls stopRecordingVideo.
 * That flag is the only state linking the two presses.
 */
package com.obbetec.snapchat.view;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.obbetec.snapchat.BaseActivity;
import com.obbetec.snapchat.R;
import com.obbetec.snapchat.fragment.Camera2BasicFragment;

public class ProfileCamera extends BaseActivity {

    private static final String TAG = ProfileCamera.class.getSimpleName();
    private ImageView mCameraButton;
    private Camera2BasicFragment mCameraFragment;
    /**
     * True while the button pulses, which is treated as "recording"; it picks which branch the
     * next press takes.
     */
    private boolean isAnimating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_camera);
        mCameraButton = findViewById(R.id.profileCamera);
        mCameraFragment = (Camera2BasicFragment) getFragmentManager()
                .findFragmentById(R.id.profileCameraFragment);
        isAnimating = false;

        // The pulse lasts 750 ms and repeats forever in reverse, so the button grows and shrinks
        // until clearAnimation is called.
        final Animation pulse = AnimationUtils.loadAnimation(mCameraButton.getContext(), R.anim.pulse);
        pulse.setDuration(750L);
        pulse.setRepeatCount(Animation.INFINITE);
        pulse.setRepeatMode(Animation.REVERSE);
        mCameraButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN toggles; move and up events fall through.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!isAnimating) {
                        mCameraButton.startAnimation(pulse);
                        isAnimating = true;
                        // The touch callback already runs on the UI thread, so runOnUiThread runs
                        // this right away.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    // If recording fails to start, the flag and animation go
                                    // back to stopped.
                                    mCameraFragment.startRecordingVideo();
                                } catch (Exception e) {
                                    mCameraButton.clearAnimation();
                                    isAnimating = false;
                                    Toast.makeText(ProfileCamera.this, "Recording failed. Try again.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        // The flag and animation are cleared before stopping, so the button is
                        // idle even if the stop call throws.
                        mCameraButton.clearAnimation();
                        isAnimating = false;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    mCameraFragment.stopRecordingVideo();
                                } catch (Exception e) {
                                    Toast.makeText(ProfileCamera.this, "Recording failed. Try again.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
                // Returning false leaves the event unconsumed.
                return false;
            }
        });
    }

}
