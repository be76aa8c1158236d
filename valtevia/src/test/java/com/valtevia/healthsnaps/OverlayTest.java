/*
 * Tests the screen shown after a recording: it plays the file, sets an exercise's details through
 * dialogs, sends the exercise to a patient through SelectPatient, and saves the video to the
 * library. Each test writes a fixed byte array to 1.mp4 in the app's external files directory and
 * opens OverlayView with that path, as if coming from the main screen. The static helpers fillIn,
 * sendTo and profileLists walk the dialogs and follow-on screens, and other tests in the package
 * can use them too. Results are checked on the server through AppHost and the app's URL helpers,
 * polling where uploads finish later.
 */
package com.valtevia.healthsnaps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.VideoView;

import com.valtevia.healthsnaps.util.GetExerciseUtils;
import com.valtevia.healthsnaps.util.LibraryUtils;
import com.valtevia.healthsnaps.view.LibraryView;
import com.valtevia.healthsnaps.view.OverlayView;
import com.valtevia.healthsnaps.view.PatientProfileView;
import com.valtevia.healthsnaps.view.SelectPatient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
  /**
   * Compared byte for byte with what is read back after an upload, so any change to the file's
   * content on the way fails the test.
   */
  private static final byte[] VIDEO = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
  private AppHost host;
  private String path;
  private OverlayView overlay;

  @Before
  public void setUp() throws Exception {
    host = new AppHost();
    host.signIn();
    // What the recording would have left behind.
    File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "1.mp4");
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(VIDEO);
    }
    path = file.getPath();
    overlay = Robolectric.buildActivity(OverlayView.class, new Intent(RuntimeEnvironment.getApplication(), OverlayView.class)
        .putExtra("path", path).putExtra("overlayFrom", "main")).setup().get();
  }

  @After
  public void tearDown() {
    host.close();
  }

  /** Sets name, days (every other day), reps 12, sets 3, hold 1:05 and frequency 2 through the screen's dialogs. */
  static void fillIn(Activity a, String name, int textIcon, int daysIcon, int repsIcon, int setsIcon, int holdIcon,
      int frequencyIcon) {
    // The name is taken by cancelling its dialog. Idling the main looper lets the cancel's
    // handling run before the next picker opens.
    a.findViewById(textIcon).performClick();
    Dialog d = ShadowDialog.getLatestDialog();
    ((EditText) d.findViewById(R.id.editNameText)).setText(name);
    d.cancel();
    shadowOf(Looper.getMainLooper()).idle();
    // A days value of 2 is what the sent exercise later stores as 1,0,1,0,1,0,1.
    pick(a, daysIcon, 2, R.id.daysNumberPicker, R.id.daysPickerConfirm);
    pick(a, repsIcon, 12, R.id.repsNumberPicker, R.id.repsPickerConfirm);
    pick(a, setsIcon, 3, R.id.setsNumberPicker, R.id.setsPickerConfirm);
    a.findViewById(holdIcon).performClick();
    d = ShadowDialog.getLatestDialog();
    ((NumberPicker) d.findViewById(R.id.holdMinutesPicker)).setValue(1);
    ((NumberPicker) d.findViewById(R.id.holdSecondsPicker)).setValue(5);
    AppHost.touch(d.findViewById(R.id.holdPickerConfirm));
    // A dialog that is no longer showing proves the confirm was taken.
    assertFalse(d.isShowing());
    pick(a, frequencyIcon, 2, R.id.frequencyNumberPicker, R.id.frequencyPickerConfirm);
  }

  private static void pick(Activity a, int icon, int value, int picker, int confirm) {
    a.findViewById(icon).performClick();
    Dialog d = ShadowDialog.getLatestDialog();
    ((NumberPicker) d.findViewById(picker)).setValue(value);
    AppHost.touch(d.findViewById(confirm));
    assertFalse(d.isShowing());
  }

  /** Picks the patient in SelectPatient, confirms, and answers the finished screen's result. */
  static Intent sendTo(Intent selectIntent, String patientName) throws Exception {
    SelectPatient select = Robolectric.buildActivity(SelectPatient.class, selectIntent).setup().get();
    // The patient list loads in the background, and row returns null until the named row appears,
    // hence the wait.
    AppHost.waitFor(() -> AppHost.row(select, R.id.patientList_recycler_view, R.id.patient_name, patientName) != null);
    AppHost.row(select, R.id.patientList_recycler_view, R.id.patient_name, patientName).performClick();
    AppHost.touch(ShadowDialog.getLatestDialog().findViewById(R.id.confirmSendButton));
    AppHost.waitFor(select::isFinishing);
    // Result code 1 is also what the first test then feeds back to the overlay.
    assertEquals(1, shadowOf(select).getResultCode());
    return shadowOf(select).getResultIntent();
  }

  /** Opens the patient's profile as the result hands it on and waits for the exercise in its list. */
  static void profileLists(Intent result, String exercise) throws Exception {
    // Only the patient extra from the result is passed on, so the profile must load that patient's
    // exercises from the server itself.
    PatientProfileView profile = Robolectric.buildActivity(PatientProfileView.class,
        new Intent(RuntimeEnvironment.getApplication(), PatientProfileView.class)
            .putExtra("patient", result.getStringExtra("patient"))).setup().get();
    AppHost.waitFor(() -> AppHost.row(profile, R.id.hep_recycler_view, R.id.current_hep_name, exercise) != null);
  }

  @Test
  public void sendNeedsANameThenUploadsTheVideoAndAssignsItToThePickedPatient() throws Exception {
    ShadowVideoView video = shadowOf((VideoView) overlay.findViewById(R.id.overlayBackground));
    assertEquals(path, video.getVideoPath());
    // Playback of the recording has started as soon as the overlay opens.
    assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

    // Without a name, send shows a toast, animates the name icon and starts no screen.
    overlay.findViewById(R.id.sendIcon).performClick();
    assertEquals("Name is not set", ShadowToast.getTextOfLatestToast());
    assertNotNull(overlay.findViewById(R.id.textIcon).getAnimation());
    assertTrue(shadowOf(overlay).getNextStartedActivityForResult() == null);

    fillIn(overlay, "Wall push", R.id.textIcon, R.id.daysIcon, R.id.repsIcon, R.id.setsIcon, R.id.holdIcon, R.id.frequencyIcon);
    assertEquals("Wall push/12/3/65/2",
        AppHost.texts(overlay, R.id.nameText, R.id.repsText, R.id.setsText, R.id.holdText, R.id.frequencyText));
    overlay.findViewById(R.id.sendIcon).performClick();
    Intent selectIntent = shadowOf(overlay).getNextStartedActivityForResult().intent;
    assertEquals(SelectPatient.class.getName(), selectIntent.getComponent().getClassName());
    assertEquals("overlay", selectIntent.getStringExtra("from"));

    Intent result = sendTo(selectIntent, "Ann Baker");
    assertEquals("P1002", result.getStringExtra("patientID"));
    // The stored exercise is looked up by name and must belong to the picked patient, P1002, with
    // the dialog's values.
    JSONObject exercise = host.exercise("Wall push");
    assertEquals("P1002", exercise.getString("PatientID"));
    assertEquals("1,0,1,0,1,0,1", exercise.getString("Days"));
    assertEquals("12/3/65/2", exercise.getString("Reps") + "/" + exercise.getString("Sets") + "/"
        + exercise.getString("Hold") + "/" + exercise.getString("Frequency"));
    // The video is read back through its VideoBlobID as a Base64 string and decoded for the
    // comparison with the bytes written in setUp.
    String blob = GetExerciseUtils.getResponseFromHttpUrl(
        GetExerciseUtils.buildUrl(exercise.getString("VideoBlobID")), RuntimeEnvironment.getApplication());
    assertArrayEquals(VIDEO, Base64.decode(blob, Base64.DEFAULT));

    // Feeding SelectPatient's result back finishes the overlay with the same result code 1.
    shadowOf(overlay).receiveResult(selectIntent, 1, result);
    assertTrue(overlay.isFinishing());
    assertEquals(1, shadowOf(overlay).getResultCode());
    profileLists(result, "Wall push");
  }

  @Test
  public void aVideoThatIsGoneIsNotSavedOrSentAndAFailedUploadIsReported() throws Exception {
    // With the file gone, saving must not add a library entry.
    new File(path).delete();
    overlay.findViewById(R.id.saveIcon).performClick();
    Dialog save = ShadowDialog.getLatestDialog();
    ((EditText) save.findViewById(R.id.saveLibraryName)).setText("Wall push");
    AppHost.touch(save.findViewById(R.id.saveVideoButton));
    // Three rounds of waiting for tasks let any chain of background steps started by the save run
    // out before the library is read.
    for (int i = 0; i < 3; i++) {
      AppHost.waitForTasks();
    }
    assertFalse(LibraryUtils.getResponseFromHttpUrl(LibraryUtils.buildUrl()).contains("Wall push"));

    fillIn(overlay, "Wall push", R.id.textIcon, R.id.daysIcon, R.id.repsIcon, R.id.setsIcon, R.id.holdIcon, R.id.frequencyIcon);
    overlay.findViewById(R.id.sendIcon).performClick();
    SelectPatient select = Robolectric.buildActivity(SelectPatient.class,
        shadowOf(overlay).getNextStartedActivityForResult().intent).setup().get();
    AppHost.waitFor(() -> AppHost.row(select, R.id.patientList_recycler_view, R.id.patient_name, "Ann Baker") != null);
    for (int i = 0; i < 2; i++) {
      // The first pass sends while the file is still missing. The second creates an empty file and
      // stops the server, so the send fails at the server instead. Both passes must hide the
      // spinner, show the failure toast and leave SelectPatient open for another try.
      if (i == 1) {
        new FileOutputStream(path).close();
        host.server.stop();
      }
      AppHost.row(select, R.id.patientList_recycler_view, R.id.patient_name, "Ann Baker").performClick();
      AppHost.touch(ShadowDialog.getLatestDialog().findViewById(R.id.confirmSendButton));
      Dialog spinner = ShadowDialog.getLatestDialog();
      AppHost.waitFor(() -> !spinner.isShowing());
      assertEquals("Sending failed. Try again.", ShadowToast.getTextOfLatestToast());
      assertFalse(select.isFinishing());
    }
  }

  /** The library entry of that name, once its upload holds the video; else null. */
  private JSONObject savedEntry(String name) {
    try {
      JSONArray library = new JSONArray(LibraryUtils.getResponseFromHttpUrl(LibraryUtils.buildUrl()));
      for (int i = 0; i < library.length(); i++) {
        JSONObject entry = library.getJSONObject(i);
        if (entry.getString("Name").equals(name)) {
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          // The entry counts only when the bytes behind its S3URL equal VIDEO. The first entry
          // with the name decides, even when its bytes differ.
          try (InputStream in = new URL(entry.getString("S3URL")).openStream()) {
            for (int b = in.read(); b != -1; b = in.read()) {
              bytes.write(b);
            }
          }
          return Arrays.equals(VIDEO, bytes.toByteArray()) ? entry : null;
        }
      }
    } catch (IOException | JSONException e) {
      // Not there yet.
    }
    return null;
  }

  @Test
  public void saveUploadsTheVideoAndAddsItToTheLibraryUnderTheName() throws Exception {
    overlay.findViewById(R.id.saveIcon).performClick();
    Dialog dialog = ShadowDialog.getLatestDialog();
    ((EditText) dialog.findViewById(R.id.saveLibraryName)).setText("Wall push");
    AppHost.touch(dialog.findViewById(R.id.saveVideoButton));
    // The save dialog closes right away and the upload finishes later, hence the polling below.
    assertFalse(dialog.isShowing());
    AppHost.waitFor(() -> savedEntry("Wall push") != null);

    // A newly opened library screen must list the saved name.
    LibraryView library = Robolectric.setupActivity(LibraryView.class);
    AppHost.waitFor(() -> AppHost.row(library, R.id.library_recycler_view, R.id.current_library_name, "Wall push") != null);
  }
}
