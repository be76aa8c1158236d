/*
 * Robolectric tests that the record button on the main screen and on ProfileCamera starts a
 * recording, stops it, and opens OverlayView for the result. setUp creates the host and adds
 * cameras but does not sign in. record() holds the shared sequence; between the two touches it
 * reads the camera fragment's private mRecorder field by reflection to check the recorder state.
 */
package com.obbetec.snapchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.media.MediaRecorder;
import android.view.View;

import com.obbetec.snapchat.view.OverlayView;
import com.obbetec.snapchat.view.ProfileCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
  private AppHost host;

  @Before
  public void setUp() throws Exception {
    host = new AppHost();
    AppHost.addCameras();
  }

  @After
  public void tearDown() {
    host.close();
  }

  /** Touches the record button twice and returns the overlay the stop opens. */
  private static Intent record(Activity activity, View button, Fragment camera) {
    // The camera's pending work is run before the first touch, and again before the recorder's
    // state is read.
    AppHost.idleCamera();
    AppHost.touch(button);
    // The button is animated while recording, and the animation is cleared after the second touch.
    assertNotNull(button.getAnimation());
    AppHost.idleCamera();
    MediaRecorder recorder = ReflectionHelpers.getField(camera, "mRecorder");
    assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
    AppHost.touch(button);
    assertNull(button.getAnimation());
    // The overlay is started for a result, and its path must be an .mp4 file under the activity's
    // external files directory.
    Intent overlay = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(OverlayView.class.getName(), overlay.getComponent().getClassName());
    assertTrue(overlay.getStringExtra("path").startsWith(activity.getExternalFilesDir(null).getPath()));
    assertTrue(overlay.getStringExtra("path").endsWith(".mp4"));
    return overlay;
  }

  @Test
  public void theCenterButtonAndTheProfileCameraRecordAndOpenTheOverlay() {
    MainActivity main = Robolectric.setupActivity(MainActivity.class);
    record(main, main.findViewById(R.id.vst_center_button),
        main.getFragmentManager().findFragmentById(R.id.am_background_layout));

    ProfileCamera profile = Robolectric.setupActivity(ProfileCamera.class);
    record(profile, profile.findViewById(R.id.profileCamera),
        profile.getFragmentManager().findFragmentById(R.id.profileCameraFragment));
  }

  @Test
  public void afterARecreationTheCenterButtonStillRecords() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    // After recreate, the button and fragment are looked up again on controller.get(), the new
    // instance, so the check covers the recreated screen.
    controller.recreate();
    MainActivity main = controller.get();
    record(main, main.findViewById(R.id.vst_center_button),
        main.getFragmentManager().findFragmentById(R.id.am_background_layout));
  }
}
