/*
 * Checks the main screen and signing in. The first test starts on the camera page, checks the
 * fragment in each layout, and checks how far the side layouts are shifted as the tabs, the record
 * button and a swipe change pages. The sign-in tests use the login dialog a side page shows: a
 * right password stores the session and loads patients and library, a wrong one stores nothing.
 * Others check the fixed sessions stored by the library and overlay dialogs, the session clearing
 * on a late resume, and a rotation.
 */
package com.obbetec.snapchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.EditText;

import com.obbetec.snapchat.fragment.Camera2BasicFragment;
import com.obbetec.snapchat.fragment.ConversationListFragment;
import com.obbetec.snapchat.fragment.PatientListFragment;
import com.obbetec.snapchat.view.LibraryView;
import com.obbetec.snapchat.view.OverlayView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private AppHost host;

  @Before
  public void setUp() throws Exception {
    host = new AppHost();
  }

  @After
  public void tearDown() {
    host.close();
  }

  @Test
  public void startsOnTheCameraAndTheTabsAndASwipeBringTheSidePagesIn() throws Exception {
    host.signIn();
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    ViewPager pager = activity.findViewById(R.id.am_view_pager);
    // The pager starts on page 1, the camera, between the two side pages.
    assertEquals(1, pager.getCurrentItem());
    assertTrue(activity.getFragmentManager().findFragmentById(R.id.am_background_layout) instanceof Camera2BasicFragment);
    assertTrue(activity.getFragmentManager().findFragmentById(R.id.am_left_layout) instanceof ConversationListFragment);
    assertTrue(activity.getFragmentManager().findFragmentById(R.id.am_right_layout) instanceof PatientListFragment);
    int width = activity.getScreenSize().x;
    // On the camera page each side layout is shifted one screen width off its own edge:
    // conversations to the left, patients to the right.
    assertSides(activity, -width, width);

    activity.findViewById(R.id.vst_start_button).performClick();
    AppHost.settle(activity);
    assertEquals(0, pager.getCurrentItem());
    // Page 0 brings the conversations layout to 0 while the patients layout stays a width off to
    // the right.
    assertSides(activity, 0, width);
    // The record button, off the camera page, only brings the camera back.
    AppHost.touch(activity.findViewById(R.id.vst_center_button));
    AppHost.settle(activity);
    assertEquals(1, pager.getCurrentItem());
    assertSides(activity, -width, width);

    activity.findViewById(R.id.vst_end_button).performClick();
    AppHost.settle(activity);
    // Page 2 brings the patients layout to 0 and moves the conversations layout a width off to the
    // left.
    assertSides(activity, -width, 0);
    AppHost.touch(activity.findViewById(R.id.vst_center_button));
    AppHost.settle(activity);
    assertSides(activity, -width, width);

    // A swipe to the right across most of the screen, let go past halfway, turns to the conversations.
    AppHost.swipe(activity, width * 0.1f, width * 0.9f, pager.getHeight() / 2f);
    AppHost.settle(activity);
    assertEquals(0, pager.getCurrentItem());
    assertSides(activity, 0, width);
  }

  @Test
  public void signingInOnASidePageStoresTheSessionAndLoadsThePatientsAndTheLibrary() throws Exception {
    // No signIn here, so turning to a side page shows the login dialog.
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    activity.findViewById(R.id.vst_end_button).performClick();
    Dialog login = signIn("secret");

    // Both lists load in the background after sign-in, so the test waits for both before
    // asserting.
    AppHost.waitFor(() -> host.service.patientList.length() > 0 && host.service.libraryList.length() > 0);
    assertFalse(login.isShowing());
    assertTrue(AppHost.sessionData().getString("accessToken", "none").endsWith(":"));
    assertEquals("T100", AppHost.sessionData().getString("therapistID", "none"));
    assertEquals("C100", AppHost.sessionData().getString("clinicID", "none"));
    assertEquals(4, host.service.patientList.length());
    assertEquals(2, host.service.libraryList.length());
  }

  @Test
  public void aWrongPasswordStoresNoSessionAndTheNextSidePageAsksAgain() throws Exception {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    activity.findViewById(R.id.vst_start_button).performClick();
    Dialog login = signIn("wrong");
    AppHost.waitForTasks();
    // The dialog closes even when the password is refused.
    assertFalse(login.isShowing());
    assertEquals("none", AppHost.sessionData().getString("accessToken", "none"));

    activity.findViewById(R.id.vst_end_button).performClick();
    // The next side page shows a new login dialog rather than reopening the old one.
    assertTrue(ShadowDialog.getLatestDialog() != login && ShadowDialog.getLatestDialog().isShowing());
  }

  @Test
  public void theLibraryAndOverlayDialogsStoreTheirFixedSessionWhichTheServerRefuses() throws Exception {
    Robolectric.buildActivity(LibraryView.class).setup();
    // The library screen asks for login on its own, and its confirm button stores a fixed token
    // and clinic id without any fields being filled.
    AppHost.touch(ShadowDialog.getLatestDialog().findViewById(R.id.loginConfirm));
    assertEquals("ACCESS_TOKEN_PLACEHOLDER:", AppHost.sessionData().getString("accessToken", "none"));
    assertEquals("311", AppHost.sessionData().getString("clinicID", "none"));
    AppHost.waitFor(() -> host.service.libraryList.length() == 2);
    AppHost.waitForTasks();
    // With that session the library loads its two entries but the patient list stays empty.
    assertEquals(0, host.service.patientList.length());

    // The session is cleared so that the overlay's dialog stores its values afresh.
    AppHost.sessionData().edit().clear().commit();
    Application app = RuntimeEnvironment.getApplication();
    File video = new File(app.getExternalFilesDir(null), "clip.mp4");
    new FileOutputStream(video).close();
    Robolectric.buildActivity(OverlayView.class, new Intent(app, OverlayView.class).putExtra("path", video.getPath())).setup();
    AppHost.touch(ShadowDialog.getLatestDialog().findViewById(R.id.loginConfirm));
    // The overlay's dialog stores a token that differs from the library's, but the same clinic id.
    assertEquals("YOUR_ACCESS_TOKEN", AppHost.sessionData().getString("accessToken", "none"));
    assertEquals("311", AppHost.sessionData().getString("clinicID", "none"));
  }

  @Test
  public void aResumeMoreThanThreeMinutesAfterTheLastOneClearsTheSession() throws Exception {
    host.signIn();
    // 170 seconds is under the three-minute (180 s) limit, so the first start keeps the session.
    AppHost.sessionData().edit().putLong("lastAction", System.currentTimeMillis() - 170000).commit();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    assertFalse(AppHost.sessionData().getString("accessToken", "none").equals("none"));

    // 181 seconds is past the limit, so the next resume clears the token and starts MainActivity
    // again.
    AppHost.sessionData().edit().putLong("lastAction", System.currentTimeMillis() - 181000).commit();
    controller.pause().resume();
    assertEquals("none", AppHost.sessionData().getString("accessToken", "none"));
    Intent relaunch = shadowOf(controller.get()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
  }

  @Test
  public void aRotationKeepsTheServiceAndTheRecordedFiles() throws Exception {
    host.signIn();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    Application app = RuntimeEnvironment.getApplication();
    File video = new File(app.getExternalFilesDir(null), "clip.mp4");
    new FileOutputStream(video).close();
    Configuration landscape = new Configuration(app.getResources().getConfiguration());
    landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
    // configurationChange recreates the activity; the recorded file must still exist afterwards
    // and no service may have been stopped.
    controller.configurationChange(landscape);
    assertTrue(video.exists());
    assertNull(shadowOf(app).getNextStoppedService());
  }

  /**
   * Compares the translationX of both side layouts exactly, with zero tolerance.
   */
  private static void assertSides(MainActivity activity, float left, float right) {
    assertEquals(left, activity.findViewById(R.id.am_left_layout).getTranslationX(), 0);
    assertEquals(right, activity.findViewById(R.id.am_right_layout).getTranslationX(), 0);
  }

  /** Fills the login dialog that the side page showed and touches its confirm button. */
  private static Dialog signIn(String password) {
    Dialog login = ShadowDialog.getLatestDialog();
    assertTrue(login.isShowing());
    ((EditText) login.findViewById(R.id.loginEmail)).setText("therapist@clinic.test");
    ((EditText) login.findViewById(R.id.passWordEditText)).setText(password);
    // A lone ACTION_DOWN is sent with no release, and the tests above see the login go ahead on
    // it.
    login.findViewById(R.id.loginConfirm).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    return login;
  }
}
