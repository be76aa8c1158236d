/*
 * Checks MainActivity's three-page layout and its behaviour across a rotation. The first test runs
 * without a session, so opening either side page shows a login dialog, and cancelling it returns
 * the pager to the centre page. The side layouts are checked by their translationX, which is a
 * full screen width when they are out of view. The second test signs in, writes a file into
 * external storage and rotates the screen, then checks that the file survives and that no service
 * was stopped.
 */
package com.valtevia.healthsnaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.res.Configuration;
import android.support.v4.view.ViewPager;

import com.valtevia.healthsnaps.fragment.Camera2BasicFragment;
import com.valtevia.healthsnaps.fragment.ConversationListFragment;
import com.valtevia.healthsnaps.fragment.PatientListFragment;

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
    // No signIn here, so the first test meets the login dialogs; the rotation test signs in for
    // itself.
    host = new AppHost();
  }

  @After
  public void tearDown() {
    host.close();
  }

  @Test
  public void startsOnTheCameraAndTheTabsAndASwipeBringTheSidePagesInAfterALogin() {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    ViewPager pager = activity.findViewById(R.id.am_view_pager);
    // Page 1 is the centre camera page; the end button turns to page 2 and the swipe below does
    // the same.
    assertEquals(1, pager.getCurrentItem());
    assertTrue(activity.getFragmentManager().findFragmentById(R.id.am_background_layout) instanceof Camera2BasicFragment);
    assertTrue(activity.getFragmentManager().findFragmentById(R.id.am_left_layout) instanceof ConversationListFragment);
    assertTrue(activity.getFragmentManager().findFragmentById(R.id.am_right_layout) instanceof PatientListFragment);
    int width = activity.getScreenSize().x;
    // At rest the side layouts sit one screen width past each edge.
    assertSides(activity, -width, width);

    activity.findViewById(R.id.vst_end_button).performClick();
    AppHost.settle(activity);
    assertEquals(2, pager.getCurrentItem());
    Dialog login = ShadowDialog.getLatestDialog();
    assertTrue(login.isShowing());
    assertTrue(login.findViewById(R.id.loginEmail) != null);
    // With the right page in, the right layout sits at 0 and the left one stays off screen.
    assertSides(activity, -width, 0);
    // touch sends the finger-down that the cancel button acts on, and the pager must return to
    // page 1.
    AppHost.touch(login.findViewById(R.id.loginCancel));
    AppHost.settle(activity);
    assertEquals(1, pager.getCurrentItem());
    assertSides(activity, -width, width);

    activity.findViewById(R.id.vst_start_button).performClick();
    AppHost.settle(activity);
    // A new login dialog, not the cancelled one, shows for the left page.
    assertTrue(ShadowDialog.getLatestDialog() != login && ShadowDialog.getLatestDialog().isShowing());
    assertSides(activity, 0, width);
    AppHost.touch(ShadowDialog.getLatestDialog().findViewById(R.id.loginCancel));
    AppHost.settle(activity);
    assertSides(activity, -width, width);

    // A swipe to the left across most of the screen, let go past halfway, turns to the patients.
    AppHost.swipe(activity, width * 0.9f, width * 0.1f, pager.getHeight() / 2f);
    AppHost.settle(activity);
    assertEquals(2, pager.getCurrentItem());
    assertSides(activity, -width, 0);
  }

  @Test
  public void aRotationKeepsTheServiceAndTheRecordedFiles() throws Exception {
    host.signIn();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    Application app = RuntimeEnvironment.getApplication();
    File video = new File(app.getExternalFilesDir(null), "clip.mp4");
    // An empty file is enough, since only its existence after the change is checked.
    new FileOutputStream(video).close();
    Configuration landscape = new Configuration(app.getResources().getConfiguration());
    landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
    // Recreates the activity for the new orientation.
    controller.configurationChange(landscape);
    assertTrue(video.exists());
    // A null next stopped service means the rotation stopped none.
    assertNull(shadowOf(app).getNextStoppedService());
  }

  private static void assertSides(MainActivity activity, float left, float right) {
    // A delta of 0 means the translations must match exactly.
    assertEquals(left, activity.findViewById(R.id.am_left_layout).getTranslationX(), 0);
    assertEquals(right, activity.findViewById(R.id.am_right_layout).getTranslationX(), 0);
  }
}
