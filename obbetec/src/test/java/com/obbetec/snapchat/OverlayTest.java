/*
 * Robolectric tests of the screen shown after a recording. setUp signs in, writes the VIDEO bytes
 * to 1.mp4 in the app's external files directory, and opens OverlayView with that path. The static
 * helpers drive the rest of the flow: fillIn sets fields through their dialogs, sendTo picks a
 * patient in SelectPatient and confirms, and profileLists opens the resulting profile. They are
 * package-visible so other tests can reuse them. Each test then checks what reached the server:
 * the assigned exercise, its uploaded blob, or the library entry.
 */
package com.obbetec.snapchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.VideoView;

import com.obbetec.snapchat.view.LibraryView;
import com.obbetec.snapchat.view.OverlayView;
import com.obbetec.snapchat.view.PatientProfileView;
import com.obbetec.snapchat.view.SelectPatient;
import com.valtevia.healthsnaps.util.GetExerciseUtils;
import com.valtevia.healthsnaps.util.LibraryUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONArray;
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
   * These exact bytes are compared with what comes back from the server, after Base64 decoding or
   * a download, to prove the file was uploaded unchanged.
   */
  private static final byte[] VIDEO = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
  /** Each picker dialog's picker, the value set, and its confirm button. */
  private static final int[][] PICKERS = {
      {R.id.repsNumberPicker, 12, R.id.repsPickerConfirm}, {R.id.setsNumberPicker, 3, R.id.setsPickerConfirm},
      {R.id.holdNumberPicker, 65, R.id.holdPickerConfirm}, {R.id.frequencyNumberPicker, 2, R.id.frequencyPickerConfirm},
      {R.id.daysNumberPicker, 2, R.id.daysPickerConfirm}};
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
        .putExtra("path", path)).setup().get();
  }

  @After
  public void tearDown() {
    host.close();
  }

  /**
   * Sets each field through the dialog its icon opens: the name, else reps 12, sets 3, hold 65,
   * frequency 2 or days "every other day".
   */
  static void fillIn(Activity a, String name, int... icons) {
    // Each icon's dialog is handled before the next icon is clicked, because every step reads
    // ShadowDialog.getLatestDialog and so must see the dialog that this icon opened.
    for (int icon : icons) {
      a.findViewById(icon).performClick();
      Dialog d = ShadowDialog.getLatestDialog();
      // Only the name dialog has editNameText; a null result means the dialog is one of the
      // pickers.
      EditText text = d.findViewById(R.id.editNameText);
      if (text != null) {
        text.setText(name);
        // The name dialog is cancelled, not confirmed, and the main looper is idled so its cancel
        // handling runs before the next icon; the later name check shows the text is still kept.
        d.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        continue;
      }
      // Each PICKERS row holds a picker id, a value and a confirm button id. Every row is tried
      // against the open dialog, and only the picker the dialog holds is set; for example, in the
      // days dialog the days picker gets 2, which the send test later finds stored as Days
      // 1,0,1,0,1,0,1.
      for (int[] p : PICKERS) {
        NumberPicker picker = d.findViewById(p[0]);
        if (picker != null) {
          picker.setValue(p[1]);
          AppHost.touch(d.findViewById(p[2]));
        }
      }
      // Confirming a picker must close its dialog; an icon whose dialog has neither a name field
      // nor a known picker stays open and fails here.
      assertFalse(d.isShowing());
    }
  }

  /** Picks the patient in SelectPatient, confirms, and returns the profile it opens once done. */
  static Intent sendTo(Intent selectIntent, String patientName) throws Exception {
    // Waits for the named row before clicking it, because the patient list fills asynchronously
    // after setup.
    SelectPatient select = Robolectric.buildActivity(SelectPatient.class, selectIntent).setup().get();
    AppHost.waitFor(() -> AppHost.row(select, R.id.patientList_recycler_view, R.id.patient_name, patientName) != null);
    AppHost.row(select, R.id.patientList_recycler_view, R.id.patient_name, patientName).performClick();
    AppHost.touch(ShadowDialog.getLatestDialog().findViewById(R.id.confirmSendButton));
    // Peeking leaves the started intent queued, so getNextStartedActivity below can still take it.
    AppHost.waitFor(() -> shadowOf(select).peekNextStartedActivity() != null);
    Intent profile = shadowOf(select).getNextStartedActivity();
    assertEquals(PatientProfileView.class.getName(), profile.getComponent().getClassName());
    return profile;
  }

  /** Opens the profile and waits for the exercise in its list. */
  static void profileLists(Intent profile, String exercise) throws Exception {
    // The profile loads its exercises asynchronously, so the check waits for a row with the
    // exercise's name.
    PatientProfileView view = Robolectric.buildActivity(PatientProfileView.class, profile).setup().get();
    AppHost.waitFor(() -> AppHost.row(view, R.id.hep_recycler_view, R.id.current_hep_name, exercise) != null);
  }

  @Test
  public void sendNeedsEveryFieldThenUploadsTheVideoAndAssignsItToThePickedPatient() throws Exception {
    // The overlay plays the recorded file as soon as it is created, from the same path that was
    // passed in.
    ShadowVideoView video = shadowOf((VideoView) overlay.findViewById(R.id.overlayBackground));
    assertEquals(path, video.getVideoPath());
    assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

    String[] fields = {"Name", "Reps", "Sets", "Hold", "Frequency", "Day Selection"};
    int[] icons = {R.id.textIcon, R.id.repsIcon, R.id.setsIcon, R.id.holdIcon, R.id.frequencyIcon, R.id.daysIcon};
    // Each press of send names the first field still unset and animates its icon. Filling that
    // field then moves the next press on to the following field, in the order Name, Reps, Sets,
    // Hold, Frequency, Day Selection.
    for (int i = 0; i < fields.length; i++) {
      overlay.findViewById(R.id.sendIcon).performClick();
      assertEquals(fields[i] + " is not set", ShadowToast.getTextOfLatestToast());
      assertNotNull(overlay.findViewById(icons[i]).getAnimation());
      fillIn(overlay, "Wall push", icons[i]);
    }
    // Six refused sends must not start any activity.
    assertNull(shadowOf(overlay).getNextStartedActivity());
    assertEquals("Wall push/12/3/65/2",
        AppHost.texts(overlay, R.id.nameText, R.id.repsText, R.id.setsText, R.id.holdText, R.id.frequencyText));
    overlay.findViewById(R.id.sendIcon).performClick();
    Intent selectIntent = shadowOf(overlay).getNextStartedActivity();
    assertEquals(SelectPatient.class.getName(), selectIntent.getComponent().getClassName());

    // The picked patient resolves to ID P1002, which the profile intent carries.
    Intent profile = sendTo(selectIntent, "Ann Baker");
    assertEquals("P1002", profile.getStringExtra("patientID"));
    JSONObject exercise = host.exercise("Wall push");
    // The stored exercise carries the patient ID, the days pattern produced by picker value 2, and
    // the reps, sets, hold and frequency set from PICKERS.
    assertEquals("P1002 1,0,1,0,1,0,1 12/3/65/2", exercise.getString("PatientID") + " " + exercise.getString("Days") + " "
        + exercise.getString("Reps") + "/" + exercise.getString("Sets") + "/" + exercise.getString("Hold") + "/"
        + exercise.getString("Frequency"));
    // The blob is fetched by the exercise's VideoBlobID and is Base64 text that must decode to the
    // bytes written in setUp.
    String blob = GetExerciseUtils.getResponseFromHttpUrl(
        GetExerciseUtils.buildUrl(exercise.getString("VideoBlobID")), RuntimeEnvironment.getApplication());
    assertArrayEquals(VIDEO, Base64.decode(blob, Base64.DEFAULT));
    profileLists(profile, "Wall push");
  }

  @Test
  public void aVideoThatIsGoneIsNeitherSavedNorSent() throws Exception {
    // Deleting the recording before either action tests that both saving and sending cope with a
    // missing file.
    new File(path).delete();
    overlay.findViewById(R.id.saveIcon).performClick();
    Dialog save = ShadowDialog.getLatestDialog();
    ((EditText) save.findViewById(R.id.saveLibraryName)).setText("Wall push");
    AppHost.touch(save.findViewById(R.id.saveVideoButton));
    for (int i = 0; i < 3; i++) {
      AppHost.waitForTasks();
    }
    assertFalse(LibraryUtils.getResponseFromHttpUrl(LibraryUtils.buildUrl()).contains("Wall push"));

    fillIn(overlay, "Wall push", R.id.textIcon, R.id.repsIcon, R.id.setsIcon, R.id.holdIcon, R.id.frequencyIcon, R.id.daysIcon);
    overlay.findViewById(R.id.sendIcon).performClick();
    // These steps repeat sendTo, but without its wait for a started activity, because here none
    // must start.
    SelectPatient select = Robolectric.buildActivity(SelectPatient.class, shadowOf(overlay).getNextStartedActivity())
        .setup().get();
    AppHost.waitFor(() -> AppHost.row(select, R.id.patientList_recycler_view, R.id.patient_name, "Ann Baker") != null);
    AppHost.row(select, R.id.patientList_recycler_view, R.id.patient_name, "Ann Baker").performClick();
    AppHost.touch(ShadowDialog.getLatestDialog().findViewById(R.id.confirmSendButton));
    // The confirm dialog closes and the failure toast shows, while SelectPatient stays open and
    // starts no activity.
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    assertEquals("Sending failed. Try again.", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(select).getNextStartedActivity());
  }

  /** The library entry of that name, once its upload holds the video; else null. */
  private static JSONObject savedEntry(String name) {
    // Any failure, whether the network, JSON parsing or a missing field, returns null, so a
    // waiting caller just polls again.
    try {
      JSONArray library = new JSONArray(LibraryUtils.getResponseFromHttpUrl(LibraryUtils.buildUrl()));
      for (int i = 0; i < library.length(); i++) {
        JSONObject entry = library.getJSONObject(i);
        // Only the first entry with the name is checked; if its download differs from VIDEO the
        // result is null, even if a later entry would match.
        if (entry.getString("Name").equals(name)) {
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          try (InputStream in = new URL(entry.getString("S3URL")).openStream()) {
            for (int b = in.read(); b != -1; b = in.read()) {
              bytes.write(b);
            }
          }
          return Arrays.equals(VIDEO, bytes.toByteArray()) ? entry : null;
        }
      }
    } catch (Exception e) {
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
    // The save dialog closes right after the touch, before the upload has finished.
    assertFalse(dialog.isShowing());
    AppHost.waitFor(() -> savedEntry("Wall push") != null);

    // Opened only after the entry exists, so the library screen's own load can list it.
    LibraryView library = Robolectric.setupActivity(LibraryView.class);
    AppHost.waitFor(() -> AppHost.row(library, R.id.library_recycler_view, R.id.current_library_name, "Wall push") != null);
  }
}
