package com.valtevia.healthsnaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.valtevia.healthsnaps.view.OverlayView;
import com.valtevia.healthsnaps.view.ProfileCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
  private AppHost host;

  @Before
  public void setUp() throws Exception {
    host = new AppHost();
    addCameras();
  }

  @After
  public void tearDown() {
    host.close();
  }

  /** What a phone has: the camera and microphone permissions, and a back and a front camera. */
  static void addCameras() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    CameraManager cameraManager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
    int[] facings = {CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT};
    for (int i = 0; i < facings.length; i++) {
      CameraCharacteristics ch = ShadowCameraCharacteristics.newCameraCharacteristics();
      shadowOf(ch).set(CameraCharacteristics.LENS_FACING, facings[i]);
      shadowOf(cameraManager).addCamera(String.valueOf(i), ch);
    }
  }

  /** Lets the camera thread open the camera and configure its sessions. */
  static void idleCamera() {
    for (Looper l : ShadowLooper.getAllLoopers()) {
      shadowOf(l).idle();
    }
  }

  static void touch(View view) {
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
  }

  /** Touches the record button twice and answers the overlay the stop opens. */
  static Intent record(Activity activity, ImageView button, Fragment camera) {
    idleCamera();
    touch(button);
    assertEquals(R.drawable.circle_red, shadowOf(button.getDrawable()).getCreatedFromResId());
    assertNotNull(button.getAnimation());
    idleCamera();
    MediaRecorder recorder = ReflectionHelpers.getField(camera, "mRecorder");
    assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
    touch(button);
    assertEquals(R.drawable.circle_gray, shadowOf(button.getDrawable()).getCreatedFromResId());
    assertNull(button.getAnimation());
    Intent overlay = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(OverlayView.class.getName(), overlay.getComponent().getClassName());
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

    assertEquals("0", ((CameraDevice) ReflectionHelpers.getField(fragment, "mCamera")).getId());
    activity.findViewById(R.id.rotate_camera_button).performClick();
    idleCamera();
    assertEquals("1", ((CameraDevice) ReflectionHelpers.getField(fragment, "mCamera")).getId());
    activity.findViewById(R.id.rotate_camera_button).performClick();
    idleCamera();
    assertEquals("0", ((CameraDevice) ReflectionHelpers.getField(fragment, "mCamera")).getId());
  }

  @Test
  public void theProfileCameraRecordsAndOpensTheOverlayFromTheProfile() {
    ProfileCamera activity = Robolectric.setupActivity(ProfileCamera.class);
    Intent overlay = record(activity, activity.findViewById(R.id.profileCamera),
        activity.getFragmentManager().findFragmentById(R.id.profileCameraFragment));
    assertEquals("profile", overlay.getStringExtra("overlayFrom"));
  }
}
