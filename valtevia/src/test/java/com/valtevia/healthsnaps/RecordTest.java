/*
 * Checks that recording from the main screen and from the profile camera starts and stops a
 * MediaRecorder, changes the button's look, and opens OverlayView with the new file. record holds
 * the shared steps: it idles the camera around each touch, reads the fragment's private mRecorder
 * field by reflection, and returns the overlay intent. Each test then checks where that intent
 * says it came from. setUp adds cameras to the environment without signing in, and the tests read
 * mCamera by reflection to follow camera switching.
 */
package com.valtevia.healthsnaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.hardware.camera2.CameraDevice;
import android.media.MediaRecorder;
import android.widget.ImageView;

import com.valtevia.healthsnaps.view.OverlayView;
import com.valtevia.healthsnaps.view.ProfileCamera;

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

  /** Touches the record button twice and answers the overlay the stop opens. */
  static Intent record(Activity activity, ImageView button, Fragment camera) {
    // Idling the camera before each touch lets its pending work finish, so the states read below
    // are current.
    AppHost.idleCamera();
    AppHost.touch(button);
    assertEquals(R.drawable.circle_red, shadowOf(button.getDrawable()).getCreatedFromResId());
    assertNotNull(button.getAnimation());
    AppHost.idleCamera();
    // mRecorder is the fragment's private field, and its shadow must report recording between the
    // two touches.
    MediaRecorder recorder = ReflectionHelpers.getField(camera, "mRecorder");
    assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
    AppHost.touch(button);
    assertEquals(R.drawable.circle_gray, shadowOf(button.getDrawable()).getCreatedFromResId());
    assertNull(button.getAnimation());
    Intent overlay = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(OverlayView.class.getName(), overlay.getComponent().getClassName());
    // The recording goes in the app's external files directory with an .mp4 name.
    assertTrue(overlay.getStringExtra("path").startsWith(activity.getExternalFilesDir(null).getPath()));
    assertTrue(overlay.getStringExtra("path").endsWith(".mp4"));
    return overlay;
  }

  @Test
  public void theCenterButtonRecordsAndOpensTheOverlayAndTheRotateButtonSwitchesCameras() {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.am_background_layout);
    Intent overlay = record(activity, activity.findViewById(R.id.vst_center_button), fragment);
    assertEquals("main", overlay.getStringExtra("overlayFrom"));

    // The main fragment starts on camera 0, and each rotate click switches between 0 and 1.
    assertEquals("0", ((CameraDevice) ReflectionHelpers.getField(fragment, "mCamera")).getId());
    activity.findViewById(R.id.rotate_camera_button).performClick();
    AppHost.idleCamera();
    assertEquals("1", ((CameraDevice) ReflectionHelpers.getField(fragment, "mCamera")).getId());
    activity.findViewById(R.id.rotate_camera_button).performClick();
    AppHost.idleCamera();
    assertEquals("0", ((CameraDevice) ReflectionHelpers.getField(fragment, "mCamera")).getId());
  }

  @Test
  public void afterARecreationTheRotateAndRecordButtonsStillWork() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    controller.recreate();
    MainActivity activity = controller.get();
    // The fragment is looked up from the recreated activity, since the earlier one belonged to the
    // destroyed instance.
    Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.am_background_layout);
    AppHost.idleCamera();
    activity.findViewById(R.id.rotate_camera_button).performClick();
    AppHost.idleCamera();
    assertEquals("1", ((CameraDevice) ReflectionHelpers.getField(fragment, "mCamera")).getId());
    record(activity, activity.findViewById(R.id.vst_center_button), fragment);
  }

  @Test
  public void theProfileCameraRecordsAndOpensTheOverlayFromTheProfile() {
    ProfileCamera activity = Robolectric.setupActivity(ProfileCamera.class);
    Intent overlay = record(activity, activity.findViewById(R.id.profileCamera),
        activity.getFragmentManager().findFragmentById(R.id.profileCameraFragment));
    // The profile camera marks the overlay as opened from the profile.
    assertEquals("profile", overlay.getStringExtra("overlayFrom"));
  }
}
