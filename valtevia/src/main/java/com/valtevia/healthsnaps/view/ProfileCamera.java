/*
 * Runs a one-button video recording screen, where each press of the button toggles the camera
 * fragment from the layout between starting and stopping a recording. Starting turns the button
 * red and starts its pulse before the fragment is asked to record. Stopping clears the pulse and
 * turns the button gray before the fragment is asked to stop with "profile". A failed start rolls
 * the button and flag back, but a failed stop only shows a message.
 */
package com.valtevia.healthsnaps.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.valtevia.healthsnaps.BaseActivity;
import com.valtevia.healthsnaps.R;
import com.valtevia.healthsnaps.fragment.Camera2BasicFragment;

public class ProfileCamera extends BaseActivity {

    private static final String TAG = ProfileCamera.class.getSimpleName();
    private Camera2BasicFragment mCameraFragment;
    private boolean isAnimating;
    private ImageView mCameraButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_camera);

        mCameraButton = findViewById(R.id.profileCamera);
        // The fragment comes from the platform fragment manager by layout id. If it is absent, the
        // field is null, and each press's fragment call throws inside its try and shows the
        // failure toast.
        mCameraFragment = (Camera2BasicFragment) getFragmentManager().findFragmentById(R.id.profileCameraFragment);
        // Starting as not recording makes the first press take the start branch.
        isAnimating = false;

        //create animation controller
        Animation pulse = AnimationUtils.loadAnimation(mCameraButton.getContext(), R.anim.pulse);
        // With REVERSE and INFINITE repeats, one grow-and-shrink cycle takes 2 × 750 = 1500 ms.
        pulse.setDuration(750);
        pulse.setRepeatCount(Animation.INFINITE);
        pulse.setRepeatMode(Animation.REVERSE);

        mCameraButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN toggles, so the move and up events of the same press change
                // nothing and one press flips the state once.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // isAnimating doubles as the recording state. The first press starts recording
                    // and the next one stops it.
                    if (!isAnimating) {
                        // The button takes its recording look first, and the catch below undoes
                        // each of these three steps if the start throws, so the next press tries
                        // to start again.
                        mCameraButton.setImageResource(R.drawable.circle_red);
                        mCameraButton.startAnimation(pulse);
                        isAnimating = true;
                        // Called from a touch callback, which already runs on the UI thread, so
                        // this runs at once.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mCameraFragment.startRecordingVideo();
                                } catch (Exception e) {
                                    mCameraButton.clearAnimation();
                                    mCameraButton.setImageResource(R.drawable.circle_gray);
                                    isAnimating = false;
                                    Toast.makeText(ProfileCamera.this, "Recording failed. Try again.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        // Here the button is reset before the stop call and is not restored if the
                        // stop throws, so after a failed stop the next press still takes the start
                        // branch.
                        mCameraButton.clearAnimation();
                        mCameraButton.setImageResource(R.drawable.circle_gray);
                        isAnimating = false;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mCameraFragment.stopRecordingVideo("profile");
                                } catch (Exception e) {
                                    Toast.makeText(ProfileCamera.this, "Recording failed. Try again.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }

                // Returning false leaves the event unconsumed for the view's own handling.
                return false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only result code 3 closes this activity. Every other result is ignored.
        if (resultCode == 3) {
            finish();
        }
    }
}
