package com.valtevia.healthsnaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.view.ViewPager;

import com.valtevia.healthsnaps.fragment.Camera2BasicFragment;
import com.valtevia.healthsnaps.fragment.ConversationListFragment;
import com.valtevia.healthsnaps.fragment.PatientListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
  public void startsOnTheCameraAndAsksForALoginOnTheSidePages() {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    ViewPager pager = activity.findViewById(R.id.am_view_pager);
    assertEquals(1, pager.getCurrentItem());
    assertTrue(activity.getFragmentManager().findFragmentById(R.id.am_background_layout) instanceof Camera2BasicFragment);
    assertTrue(activity.getFragmentManager().findFragmentById(R.id.am_left_layout) instanceof ConversationListFragment);
    assertTrue(activity.getFragmentManager().findFragmentById(R.id.am_right_layout) instanceof PatientListFragment);
    int width = activity.getScreenSize().x;
    assertEquals(-width, activity.findViewById(R.id.am_left_layout).getTranslationX(), 0);
    assertEquals(width, activity.findViewById(R.id.am_right_layout).getTranslationX(), 0);

    pager.setCurrentItem(2, false);
    Dialog login = ShadowDialog.getLatestDialog();
    assertTrue(login.isShowing());
    assertTrue(login.findViewById(R.id.loginEmail) != null);
    assertEquals(0, activity.findViewById(R.id.am_right_layout).getTranslationX(), 0);
    login.findViewById(R.id.loginCancel).dispatchTouchEvent(
        android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
    assertEquals(1, pager.getCurrentItem());

    pager.setCurrentItem(0, false);
    assertTrue(ShadowDialog.getLatestDialog() != login && ShadowDialog.getLatestDialog().isShowing());
    assertEquals(0, activity.findViewById(R.id.am_left_layout).getTranslationX(), 0);
  }
}
