/*
 * Sets up for each test what the Android system would otherwise provide: a StandInServer whose URL
 * is published as the server.url system property, Firebase initialised through its content
 * provider, and the service created and registered so that bindService hands the app that same
 * instance. Tests construct it in setUp, call signIn before building screens that read the
 * session, and call close afterwards. The static helpers drive the main looper and AsyncTask's
 * serial executor to wait for asynchronous work. They also synthesise touches, swipes, animation
 * frames and cameras, and read on-screen texts and list rows. The instance helpers read the
 * documents the server stores.
 */
package com.valtevia.healthsnaps;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.valtevia.healthsnaps.util.EditPatientUtils;
import com.valtevia.healthsnaps.util.LoginUtils;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/**
 * Does what Android, the host, does for an app and Robolectric leaves out: starts the stand-in
 * server the app talks to, sets up Firebase's init provider, and creates the app's PatientService
 * so that bindService hands its binder to the app; with the steps and reads that the tests share.
 * Each app's tests take it as their AppHost.
 */
public class Host<S extends Service> {
  /**
   * Tests build expected URLs from its url() and read stored documents from it.
   */
  public final StandInServer server;
  /**
   * The single instance the app receives through bindService, so a test calling it directly sees
   * and changes the same state the screens use.
   */
  public final S service;

  protected Host(Class<S> serviceClass) throws IOException {
    server = StandInServer.start(0);
    // Published before any screen or service is built.
    System.setProperty("server.url", server.url());
    // Robolectric does not start content providers on its own, so FirebaseApp would stay
    // uninitialised without this call.
    Robolectric.setupContentProvider(FirebaseInitProvider.class);
    Application app = RuntimeEnvironment.getApplication();
    // setupService creates the service and runs its onCreate, so onBind below returns the binder
    // of a live service.
    service = Robolectric.setupService(serviceClass);
    // Every bindService for this component now connects to this binder instead of creating another
    // service.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, serviceClass), service.onBind(null));
    // As on Android, unbinding does not report a disconnect.
    shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
  }

  /** Signs the seeded therapist in, storing the session as the login dialogs do. */
  public void signIn() throws Exception {
    // Logs in against the server with the seeded credentials; the response's user object carries
    // the access token and the user ID.
    String login = LoginUtils.getResponseFromLoginUrl(LoginUtils.buildLoginUrl(), "therapist@clinic.test", "secret");
    JSONObject user = new JSONObject(login).getJSONObject("user");
    sessionData().edit()
        .putString("email", "therapist@clinic.test")
        .putString("accessToken", user.getString("access_token") + ":")
        .putString("therapistID", user.getString("user_id"))
        .putString("clinicID", "C100")
        .commit();
  }

  public static SharedPreferences sessionData() {
    // The same preferences file for every caller within the test's application.
    return RuntimeEnvironment.getApplication().getSharedPreferences("sessionData", Context.MODE_PRIVATE);
  }

  /** Runs the main looper until the condition holds, while the app's tasks run on their threads. */
  public static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Makes up to 500 passes 10 ms apart, about five seconds of sleeping; each pass runs queued
    // main-thread work such as AsyncTask results and listener callbacks.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    // A last idle and check, so work posted during the final sleep still counts before the timeout
    // is reported.
    shadowOf(Looper.getMainLooper()).idle();
    if (!condition.getAsBoolean()) {
      throw new AssertionError("timed out");
    }
  }

  /**
   * Waits until the app's AsyncTasks queued so far, with those that its pending main-thread work
   * (such as a service connection) queues, have run and delivered their results.
   */
  public static void waitForTasks() throws InterruptedException {
    // Idles first so that pending main-thread work which queues tasks, such as onServiceConnected,
    // adds them to the executor ahead of the marker.
    shadowOf(Looper.getMainLooper()).idle();
    CountDownLatch done = new CountDownLatch(1);
    // SERIAL_EXECUTOR runs tasks one at a time in order, so the marker runs only after every
    // earlier task; waitFor keeps idling the looper meanwhile, so their results are delivered too.
    AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
    waitFor(() -> done.getCount() == 0);
  }

  /** A finger put down on the view, as the app's touch listeners expect. */
  public static void touch(View view) {
    // Sends only ACTION_DOWN at (0,0) with no UP, so listeners acting on the down event fire but
    // click handlers do not.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
  }

  /** A finger drawn across the screen from fromX to toX at height y over half a second, then lifted. */
  public static void swipe(Activity a, float fromX, float toX, float y) {
    // Every event shares this downTime, so together they form a single gesture.
    long down = SystemClock.uptimeMillis();
    a.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
    // Ten moves 50 ms apart, each one tenth of the way: from 900 to 100 each step moves 80 px
    // left, for 500 ms in all.
    for (int i = 1; i <= 10; i++) {
      // Advancing the looper clock moves uptimeMillis, so each event carries a later eventTime and
      // the drag has a speed.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      a.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
          fromX + (toX - fromX) * i / 10, y, 0));
    }
    a.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, y, 0));
  }

  /** Lets a second of the screen's animations run, drawing its window frame by frame as the screen would. */
  public static void settle(Activity a) {
    View window = a.getWindow().getDecorView();
    // The frame is sized from the decor view, so the window must already be laid out; createBitmap
    // rejects a zero width or height.
    Bitmap frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    // 60 frames of 16 ms make about a second, and drawing each frame also runs the item
    // decorations and any animations driven by draw.
    for (int i = 0; i < 60; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
      window.draw(new Canvas(frame));
    }
  }

  /**
   * Pulls the list's first row left past its swipe button, lets go, and sees the row held open at
   * the button; then taps the Delete button it leaves open.
   */
  public static void swipeAndDelete(Activity a, RecyclerView list) {
    View row = list.getChildAt(0);
    // Touches at the row's vertical centre, 20 px in from the list's right edge.
    float y = row.getTop() + row.getHeight() / 2f;
    float x = list.getWidth() - 20;
    finger(list, MotionEvent.ACTION_DOWN, x, y);
    // A small move first, then the full drag to 400 px left of the start.
    finger(list, MotionEvent.ACTION_MOVE, x - 20, y);
    finger(list, MotionEvent.ACTION_MOVE, x - 400, y);
    settle(a);
    // Lifts after settling; the row must then rest at -300, held open at the button rather than at
    // the 400 px dragged.
    finger(list, MotionEvent.ACTION_UP, x - 400, y);
    settle(a);
    Assert.assertEquals(-300, row.getTranslationX(), 0);
    // With the row moved 300 px left, the original touch point falls in the uncovered strip at the
    // right, so the tap lands on the Delete button.
    finger(list, MotionEvent.ACTION_DOWN, x, y);
    finger(list, MotionEvent.ACTION_UP, x, y);
    settle(a);
  }

  private static void finger(View view, int action, float x, float y) {
    // Each event's time is the current uptime, so the clock advanced by settle shows as time
    // passing between events.
    view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
  }

  /** What a phone has: the camera and microphone permissions, and a back and a front camera. */
  public static void addCameras() {
    Application app = RuntimeEnvironment.getApplication();
    // Grants both permissions up front, so the app already holds them when it checks.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    CameraManager cameraManager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
    // Camera IDs come from the index: "0" faces back and "1" faces front.
    int[] facings = {CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT};
    for (int i = 0; i < facings.length; i++) {
      CameraCharacteristics ch = ShadowCameraCharacteristics.newCameraCharacteristics();
      shadowOf(ch).set(CameraCharacteristics.LENS_FACING, facings[i]);
      shadowOf(cameraManager).addCamera(String.valueOf(i), ch);
    }
  }

  /** Lets the camera thread open the camera and configure its sessions. */
  public static void idleCamera() {
    // Idles every looper Robolectric tracks, not only the main one, in a single pass; work that
    // one looper posts to another during the pass may still be waiting afterwards.
    for (Looper l : ShadowLooper.getAllLoopers()) {
      shadowOf(l).idle();
    }
  }

  /** The texts the views show, joined by "/". */
  public static String texts(Activity a, int... ids) {
    StringBuilder texts = new StringBuilder();
    for (int id : ids) {
      // Puts "/" before every text but the first; an id whose view is not a TextView throws
      // ClassCastException, and a missing one a NullPointerException.
      texts.append(texts.length() == 0 ? "" : "/").append(((TextView) a.findViewById(id)).getText());
    }
    return texts.toString();
  }

  /** The list row whose text view shows the text, or null. */
  public static View row(Activity a, int list, int textId, String text) {
    RecyclerView view = a.findViewById(list);
    // Only attached children are searched, so a row scrolled out of view is never found, and with
    // duplicate texts the first match wins.
    for (int i = 0; i < view.getChildCount(); i++) {
      if (((TextView) view.getChildAt(i).findViewById(textId)).getText().toString().equals(text)) {
        return view.getChildAt(i);
      }
    }
    return null;
  }

  /** The server's exercise of that name, or null. */
  public JSONObject exercise(String name) throws Exception {
    // The first document in the exercises collection whose Name matches is returned, parsed again
    // as a new object.
    for (String document : server.documents("exercises")) {
      if (new JSONObject(document).getString("Name").equals(name)) {
        return new JSONObject(document);
      }
    }
    return null;
  }

  public void close() {
    // Clears Firebase's instances so the next test's provider setup can initialise a default app
    // again.
    server.stop();
    FirebaseApp.clearInstancesForTest();
  }

  /** Waits until the requests started so far are answered, their answers not yet handled. */
  public static void answered() throws InterruptedException {
    // Unlike waitForTasks, this blocks the test thread without idling the main looper, so the
    // tasks' onPostExecute results stay queued.
    CountDownLatch done = new CountDownLatch(1);
    AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
    done.await();
  }

  /** Keeps the app's background tasks waiting, as a slow one ahead of them would, until counted down. */
  public static CountDownLatch holdTasks() {
    CountDownLatch held = new CountDownLatch(1);
    // Occupies the serial executor, so every AsyncTask queued after it waits; the 60-second cap
    // bounds the wait if a test never counts the latch down.
    AsyncTask.SERIAL_EXECUTOR.execute(() -> {
      try {
        held.await(60, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
    return held;
  }

  /** Stores the patient record (lenient JSON) under its document id, as another device may have. */
  public static void storePatient(String documentID, String record) throws Exception {
    // Writes through the app's own edit-patient request, with the record wrapped under "document";
    // JSONObject's parser accepts the unquoted keys and single quotes that such records use.
    EditPatientUtils.getResponseFromHttpUrl(EditPatientUtils.editUserUrl(documentID),
        new JSONObject().put("document", new JSONObject(record)), RuntimeEnvironment.getApplication());
  }
}
