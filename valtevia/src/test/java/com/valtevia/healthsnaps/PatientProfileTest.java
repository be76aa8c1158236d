/*
 * Checks the patient profile screen for Ann Baker (P1002). It covers her exercise list, the
 * buttons that open other screens, the context menu's edit, discharge, delete and share dialogs,
 * and swipe-to-delete of exercises. setUp signs in, waits for the service's four patients and
 * opens the profile from her list entry. openProfile waits until the expected number of exercise
 * rows is shown and background tasks are done. Changes are checked both in the service's in-memory
 * list, through entry and patientInList, and in the server's stored documents, through stored and
 * AppHost.exercise.
 */
package com.valtevia.healthsnaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valtevia.healthsnaps.view.EditHepView;
import com.valtevia.healthsnaps.view.LibraryView;
import com.valtevia.healthsnaps.view.MessagingView;
import com.valtevia.healthsnaps.view.PatientProfileView;
import com.valtevia.healthsnaps.view.ProfileCamera;

import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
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
public class PatientProfileTest {
  private AppHost host;
  /**
   * Kept so tests can pause, resume or destroy the same profile they inspect.
   */
  private ActivityController<PatientProfileView> controller;
  private PatientProfileView profile;
  private RecyclerView exercises;

  @Before
  public void setUp() throws Exception {
    host = new AppHost();
    host.signIn();
    host.service.getAllPatients();
    // openProfile looks P1002 up in this list, so the list must be loaded first.
    AppHost.waitFor(() -> host.service.getListLength() == 4);
    openProfile(2);
  }

  @After
  public void tearDown() {
    host.close();
  }

  @Test
  public void listsTheExercisesAndOpensItsPages() throws Exception {
    assertEquals("Knee bend", text(0, R.id.current_hep_name));
    assertEquals("Reps: 10", text(0, R.id.profileReps));
    assertEquals("Sets: 2", text(0, R.id.profileSets));
    assertEquals("Hold: 5", text(0, R.id.profileHold));
    assertEquals("Ankle circles", text(1, R.id.current_hep_name));
    assertEquals("Hold: 0", text(1, R.id.profileHold));

    profile.findViewById(R.id.patientProfileCamera).performClick();
    assertEquals(ProfileCamera.class.getName(), nextStarted().getComponent().getClassName());
    profile.findViewById(R.id.patientProfileLibrary).performClick();
    assertEquals(LibraryView.class.getName(), nextStarted().getComponent().getClassName());
    // The message button passes the patient's id, so the conversation opens for P1002.
    profile.findViewById(R.id.patientProfileMessage).performClick();
    Intent messages = nextStarted();
    assertEquals(MessagingView.class.getName(), messages.getComponent().getClassName());
    assertEquals("P1002", messages.getStringExtra("patientID"));

    // Clicking a row passes that row's exercise as JSON, and row 1 carries documentID E2.
    exercises.getChildAt(1).performClick();
    Intent edit = nextStarted();
    assertEquals(EditHepView.class.getName(), edit.getComponent().getClassName());
    assertEquals("E2", new JSONObject(edit.getStringExtra("exercise")).getString("documentID"));
  }

  @Test
  public void editSavesTheDetailsInTheListAndOnTheServer() throws Exception {
    Dialog dialog = menu(R.id.edit_patient);
    EditText first = dialog.findViewById(R.id.editPatientFirstName);
    assertEquals("Ann", first.getText().toString());
    assertEquals("Baker", ((EditText) dialog.findViewById(R.id.editPatientLastName)).getText().toString());
    assertEquals("ann@patient.test", ((EditText) dialog.findViewById(R.id.editPatientEmail)).getText().toString());
    assertEquals("555-0102", ((EditText) dialog.findViewById(R.id.editPatientPhoneNumber)).getText().toString());
    first.setText("Anna");
    ((EditText) dialog.findViewById(R.id.editPatientPhoneNumber)).setText("555-0199");
    AppHost.touch(dialog.findViewById(R.id.editPatientSave));

    assertFalse(dialog.isShowing());
    // The service's list already holds the new name right after save, with no wait; only the
    // server copy is polled for.
    assertEquals("Anna", patientInList("P1002").getString("FirstName"));
    AppHost.waitFor(() -> stored("P1002").optString("FirstName").equals("Anna"));
    assertEquals("555-0199", stored("P1002").getString("PhoneNumber"));
    // Saving keeps the profile open, unlike discharge and delete.
    assertFalse(profile.isFinishing());
  }

  @Test
  public void dischargeMarksThePatientAndClosesTheProfile() throws Exception {
    AppHost.touch(menu(R.id.discharge_patient).findViewById(R.id.dischargePatientButton));
    AppHost.waitFor(() -> profile.isFinishing());
    // Discharge is kept as a flag on the patient's stored document.
    assertTrue(stored("P1002").getBoolean("Discharged"));
  }

  @Test
  public void deleteDropsThePatientForGood() throws Exception {
    View delete = menu(R.id.delete_patient).findViewById(R.id.deletePatientButton);
    // A touch cancelled with ACTION_CANCEL must not delete; only the completed click removes the
    // patient from the list.
    AppHost.touch(delete);
    delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
    assertNotNull(patientInList("P1002"));
    delete.performClick();
    assertNull(patientInList("P1002"));
    AppHost.waitFor(() -> profile.isFinishing());
    // The server keeps the document and marks it with Deleted set to true.
    assertTrue(stored("P1002").getBoolean("Deleted"));

    JSONArray before = host.service.getPatientList();
    host.service.getAllPatients();
    // The list is compared by reference, so this waits for a new array from the reload, not for
    // changes to the old one.
    AppHost.waitFor(() -> host.service.getPatientList() != before);
    // After the reload three of the four patients are listed, and P1002 is not among them.
    assertEquals(3, host.service.getListLength());
    assertNull(patientInList("P1002"));
  }

  @Test
  public void swipeAndDeleteRemovesTheExercise() throws Exception {
    AppHost.swipeAndDelete(profile, exercises);

    assertEquals(1, exercises.getChildCount());
    assertEquals("Ankle circles", text(0, R.id.current_hep_name));
    exercises.getChildAt(0).performClick();
    assertEquals("E2", new JSONObject(nextStarted().getStringExtra("exercise")).getString("documentID"));
    // The deleted exercise's document stays at index 0 on the server with its name, only marked
    // Deleted.
    AppHost.waitFor(() -> host.server.documents("exercises").get(0).contains("\"Deleted\":true"));
    assertTrue(host.server.documents("exercises").get(0).contains("\"Name\":\"Knee bend\""));
    // Reopening with one expected row shows that the deletion survives a reload.
    openProfile(1);
    assertEquals("Ankle circles", text(0, R.id.current_hep_name));
  }

  @Test
  public void twoQuickDeletesEachSendTheirOwnExercise() throws Exception {
    // With background tasks held, both swipes happen before either request goes out. Each request
    // must still name the exercise that was swiped, which the two Deleted flags below check.
    CountDownLatch held = AppHost.holdTasks();
    AppHost.swipeAndDelete(profile, exercises);
    AppHost.swipeAndDelete(profile, exercises);
    assertEquals(0, exercises.getChildCount());
    held.countDown();
    AppHost.waitFor(() -> host.server.documents("exercises").stream().filter(d -> d.contains("\"Deleted\":true")).count() == 2);
    assertTrue(host.exercise("Knee bend").getBoolean("Deleted"));
    assertTrue(host.exercise("Ankle circles").getBoolean("Deleted"));
  }

  @Test
  public void aResumedProfileKeepsOneSwipeHandlerAndAClosedOneStaysAsItWas() throws Exception {
    // Resuming must not add a second touch helper or decoration.
    controller.pause().resume();
    AppHost.waitForTasks();
    // The swipe's touch helper and the decoration that paints its buttons.
    assertEquals(2, exercises.getItemDecorationCount());

    RecyclerView closed = exercises;
    RecyclerView.Adapter<?> shown = closed.getAdapter();
    profile.findViewById(R.id.patient_profile_back).performClick();
    controller.pause().stop().destroy();
    openProfile(2);
    // Opening a new profile must leave the destroyed screen's list with the adapter it had.
    assertSame(shown, closed.getAdapter());
  }

  @Test
  public void shareDialogClosesOnEitherButton() {
    Dialog dialog = menu(R.id.share_patient);
    AppHost.touch(dialog.findViewById(R.id.sharePatientButton));
    assertFalse(dialog.isShowing());
    dialog = menu(R.id.share_patient);
    AppHost.touch(dialog.findViewById(R.id.sharePatientCancel));
    assertFalse(dialog.isShowing());
  }

  /** Opens Ann Baker's profile (P1002, two exercises) with her entry from the service's list. */
  private void openProfile(int exerciseCount) throws Exception {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), PatientProfileView.class)
        .putExtra("patient", entry("P1002").toString());
    controller = Robolectric.buildActivity(PatientProfileView.class, intent).setup();
    profile = controller.get();
    exercises = profile.findViewById(R.id.hep_recycler_view);
    // The expected row count, not just the adapter, shows that the exercises have loaded.
    AppHost.waitFor(() -> exercises.getAdapter() != null && exercises.getChildCount() == exerciseCount);
    // So that no late reply rebuilds the list while a test swipes its rows.
    AppHost.waitForTasks();
  }

  private Dialog menu(int item) {
    // The edit button prepares the menu, and the chosen item is then handed straight to
    // onContextItemSelected.
    profile.findViewById(R.id.edit_patient_button).performClick();
    profile.onContextItemSelected(new RoboMenuItem(item));
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    return dialog;
  }

  private String text(int row, int id) {
    return ((TextView) exercises.getChildAt(row).findViewById(id)).getText().toString();
  }

  private Intent nextStarted() {
    return shadowOf(profile).getNextStartedActivity();
  }

  private JSONObject entry(String patientID) throws Exception {
    // Linear scan of the service's list. It returns null when the id is absent, as after a delete.
    for (int i = 0; i < host.service.getListLength(); i++) {
      JSONObject entry = host.service.getPatientByIndex(i);
      if (entry.getJSONObject("document").getString("PatientID").equals(patientID)) {
        return entry;
      }
    }
    return null;
  }

  private JSONObject patientInList(String patientID) throws Exception {
    JSONObject entry = entry(patientID);
    return entry == null ? null : entry.getJSONObject("document");
  }

  private JSONObject stored(String patientID) {
    for (String document : host.server.documents("patients")) {
      // Matches the compact JSON text, so a document written with spaces around the colon would
      // not be found.
      if (document.contains("\"PatientID\":\"" + patientID + "\"")) {
        try {
          return new JSONObject(document);
        } catch (org.json.JSONException e) {
          throw new AssertionError(e);
        }
      }
    }
    return null;
  }
}
