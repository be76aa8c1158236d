/*
 * Robolectric tests that drive sign-in, sign-out and session expiry through MainActivity,
 * LibraryView and OverlayView, each against a fresh AppHost. A test opens a screen, fills its
 * login dialog with confirm, waits on AppHost helpers for the background replies, then checks the
 * session preferences, list adapters and started or stopped services. Two things are shared and
 * order-sensitive: the preferences from AppHost.sessionData, and ShadowDialog's latest dialog. The
 * latest dialog is replaced by the next one shown, so each dialog is read right after the action
 * that opens it.
 */
package com.valtevia.healthsnaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.valtevia.healthsnaps.view.LibraryView;
import com.valtevia.healthsnaps.view.OverlayView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
  /**
   * Created before each test and closed after it, so no test sees another test's host.
   */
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
  public void signsInFromASidePageAndFillsBothLists() throws Exception {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    // While signed out, clicking a side-page button brings up the login dialog that confirm fills
    // below.
    activity.findViewById(R.id.vst_end_button).performClick();
    // Settles the activity before the latest dialog is read, so the login dialog is the one found.
    AppHost.settle(activity);
    confirm(ShadowDialog.getLatestDialog(), "therapist@clinic.test", "secret");
    RecyclerView patients = activity.findViewById(R.id.patientList_recycler_view);
    RecyclerView conversations = activity.findViewById(R.id.conversation_list_recycler);
    // Both adapters are set only after their requests return, so waiting on both keeps the asserts
    // off null adapters.
    AppHost.waitFor(() -> patients.getAdapter() != null && conversations.getAdapter() != null);

    SharedPreferences session = AppHost.sessionData();
    assertEquals("therapist@clinic.test", session.getString("email", "none"));
    // matches() tests the whole string, so the token must be at least one character followed by a
    // final colon.
    assertTrue(session.getString("accessToken", "none").matches(".+:"));
    assertEquals("T100", session.getString("therapistID", "none"));
    assertEquals("C100", session.getString("clinicID", "none"));
    assertEquals(4, patients.getAdapter().getItemCount());
    assertEquals(4, conversations.getAdapter().getItemCount());
    // The library list is read from host.service rather than from a screen, since no library
    // screen is open here.
    assertEquals(2, host.service.getLibraryList().length());
  }

  @Test
  public void aWrongPasswordStoresNoTokenAndTakesTheSpinnerAway() throws Exception {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    activity.findViewById(R.id.vst_start_button).performClick();
    AppHost.settle(activity);
    confirm(ShadowDialog.getLatestDialog(), "therapist@clinic.test", "wrong");
    // Read straight after confirm and before any task runs, so this is the progress dialog shown
    // while sign-in is pending.
    Dialog spinner = ShadowDialog.getLatestDialog();
    assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
    // Drains the background work so the rejected reply has been handled before the spinner is
    // checked.
    AppHost.waitForTasks();

    assertFalse(spinner.isShowing());
    assertEquals("none", AppHost.sessionData().getString("accessToken", "none"));
    // With no token stored, no patient data is fetched, so the list stays at length zero.
    assertEquals(0, host.service.getPatientList().length());
  }

  @Test
  public void aServerLostAfterTheSignInTakesEachLoginSpinnerAway() throws Exception {
    // Each screen's login dialog is captured before the next screen opens and replaces it as the
    // latest dialog.
    Robolectric.buildActivity(LibraryView.class).setup();
    Dialog libraryLogin = ShadowDialog.getLatestDialog();
    Robolectric.buildActivity(OverlayView.class, overlayIntent()).setup();
    Dialog overlayLogin = ShadowDialog.getLatestDialog();
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    activity.findViewById(R.id.vst_start_button).performClick();
    AppHost.settle(activity);
    Dialog[] logins = {libraryLogin, overlayLogin, ShadowDialog.getLatestDialog()};
    Dialog[] spinners = new Dialog[3];
    // Each confirm shows a spinner, which is taken before the next confirm replaces it as the
    // latest dialog.
    for (int i = 0; i < 3; i++) {
      confirm(logins[i], "therapist@clinic.test", "secret");
      spinners[i] = ShadowDialog.getLatestDialog();
    }
    // The sign-ins are answered; then the server goes before the user info is asked for.
    CountDownLatch signedIn = new CountDownLatch(1);
    // SERIAL_EXECUTOR runs tasks one at a time in queue order, so countDown runs only after the
    // three sign-in tasks queued before it; await returns once they are done.
    AsyncTask.SERIAL_EXECUTOR.execute(signedIn::countDown);
    signedIn.await();
    // Later requests now fail, and the test passes only if every spinner still closes.
    host.server.stop();
    // All three spinners must close, the library's and overlay's as well as the main screen's.
    AppHost.waitFor(() -> !spinners[0].isShowing() && !spinners[1].isShowing() && !spinners[2].isShowing());
  }

  @Test
  public void signsInFromTheLibraryAndOverlayLoginDialogs() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    LibraryView library = Robolectric.buildActivity(LibraryView.class).setup().get();
    confirm(ShadowDialog.getLatestDialog(), "therapist@clinic.test", "secret");
    RecyclerView entries = library.findViewById(R.id.library_recycler_view);
    AppHost.waitFor(() -> entries.getAdapter() != null);
    assertEquals(2, entries.getAdapter().getItemCount());
    assertEquals("C100", AppHost.sessionData().getString("clinicID", "none"));
    // getNextStartedService removes the entry it returns, so the check after the overlay sign-in
    // sees only the service that sign-in started.
    assertEquals(PatientService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

    // Clearing the session first means the wait below cannot be satisfied by the clinicID the
    // library sign-in left behind.
    AppHost.sessionData().edit().clear().commit();
    Robolectric.buildActivity(OverlayView.class, overlayIntent()).setup();
    confirm(ShadowDialog.getLatestDialog(), "therapist@clinic.test", "secret");
    AppHost.waitFor(() -> !AppHost.sessionData().getString("clinicID", "none").equals("none"));
    SharedPreferences session = AppHost.sessionData();
    assertTrue(session.getString("accessToken", "none").matches(".+:"));
    assertEquals("T100", session.getString("therapistID", "none"));
    assertEquals(PatientService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void cancellingTheLibraryOrOverlayLoginClosesTheScreen() throws Exception {
    LibraryView library = Robolectric.buildActivity(LibraryView.class).setup().get();
    // Cancelling the login finishes the screen that opened it, whether that screen is the library
    // or the overlay.
    AppHost.touch(ShadowDialog.getLatestDialog().findViewById(R.id.loginCancel));
    assertTrue(library.isFinishing());
    OverlayView overlay = Robolectric.buildActivity(OverlayView.class, overlayIntent()).setup().get();
    AppHost.touch(ShadowDialog.getLatestDialog().findViewById(R.id.loginCancel));
    assertTrue(overlay.isFinishing());
  }

  @Test
  public void signsOutFromTheLogoMenu() throws Exception {
    host.signIn();
    Application app = RuntimeEnvironment.getApplication();
    // Lists PatientService as running in the shadow ActivityManager before the activity starts;
    // the logout check below expects that service stopped.
    ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
    running.service = new ComponentName(app, PatientService.class);
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    activity.findViewById(R.id.logo).performClick();
    // The items are handed to onContextItemSelected directly rather than picked from a shown menu.
    activity.onContextItemSelected(new RoboMenuItem(R.id.terms_of_service));
    Intent terms = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, terms.getAction());
    assertEquals("https://app-vendor.example/terms-of-service.html", terms.getDataString());
    activity.onContextItemSelected(new RoboMenuItem(R.id.privacy_policy));
    assertEquals("https://app-vendor.example/privacy-policy.html", shadowOf(activity).getNextStartedActivity().getDataString());

    activity.onContextItemSelected(new RoboMenuItem(R.id.logout));
    AppHost.touch(ShadowDialog.getLatestDialog().findViewById(R.id.confirmLogout));
    // After logout only the email is kept, which is what pre-fills the login dialog at the end of
    // this test.
    assertEquals(Collections.singletonMap("email", "therapist@clinic.test"), AppHost.sessionData().getAll());
    assertEquals(PatientService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    Intent restart = shadowOf(activity).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    // Builds the restarted activity from the exact intent the logout sent.
    MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
    again.findViewById(R.id.vst_start_button).performClick();
    AppHost.settle(again);
    assertEquals("therapist@clinic.test", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.loginEmail)).getText().toString());
  }

  @Test
  public void aResumeMoreThan65MinutesAfterTheLastEndsTheSession() throws Exception {
    host.signIn();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    controller.pause();
    // 64 minutes ago is inside the 65-minute limit, so the resume keeps the session and clinicID
    // survives.
    AppHost.sessionData().edit().putLong("lastAction", System.currentTimeMillis() - 64 * 60000).commit();
    controller.resume();
    assertEquals("C100", AppHost.sessionData().getString("clinicID", "none"));

    controller.pause();
    // 66 minutes ago is past the limit, so this resume ends the session and restarts MainActivity.
    AppHost.sessionData().edit().putLong("lastAction", System.currentTimeMillis() - 66 * 60000).commit();
    controller.resume();
    SharedPreferences session = AppHost.sessionData();
    // The key set must be exactly these two, so any other session entry left behind fails the
    // test.
    assertEquals(new HashSet<>(Arrays.asList("email", "lastAction")), session.getAll().keySet());
    assertEquals("therapist@clinic.test", session.getString("email", "none"));
    assertEquals(MainActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
  }

  /** OverlayView's intent, its path a file under the app's external files dir. */
  private static Intent overlayIntent() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Writes a zero-byte file, so the path passed to OverlayView names a real file.
    File video = new File(app.getExternalFilesDir(null), "clip.mp4");
    new FileOutputStream(video).close();
    return new Intent(app, OverlayView.class).putExtra("path", video.getPath());
  }

  /**
   * Fills the email and password fields, then touches confirm; the dialog passed in must hold all
   * three views.
   */
  static void confirm(Dialog login, String email, String password) {
    ((EditText) login.findViewById(R.id.loginEmail)).setText(email);
    ((EditText) login.findViewById(R.id.passWordEditText)).setText(password);
    AppHost.touch(login.findViewById(R.id.loginConfirm));
  }
}
