/*
 * Robolectric tests of a patient's profile screen and its exercise list. setUp loads the four
 * patients and opens P1002's profile through open(), using the same entry the patient list passes.
 * It then waits for both exercise rows and drains pending tasks. Tests drive the context-menu
 * dialogs through menu(), swipe or tap rows, or rebuild the screen. Results are checked in the
 * server's stored patient and exercise documents through stored(). open is static so other tests
 * can open a profile the same way.
 */
package com.obbetec.snapchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obbetec.snapchat.view.EditHepView;
import com.obbetec.snapchat.view.PatientProfileView;
import com.obbetec.snapchat.view.ProfileCamera;

import org.json.JSONArray;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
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
  private PatientProfileView profile;
  private RecyclerView exercises;

  @Before
  public void setUp() throws Exception {
    host = new AppHost();
    host.signIn();
    host.service.getAllPatients();
    AppHost.waitFor(() -> host.service.getListLength() == 4);
    profile = open(host, "P1002");
    exercises = profile.findViewById(R.id.hep_recycler_view);
    // Waiting for row 1's name text, not just two children, makes sure both rows are bound before
    // tests read them.
    AppHost.waitFor(() -> exercises.getChildCount() == 2 && !text(1, R.id.current_hep_name).isEmpty());
    // So that no late reply rebuilds the list while a test swipes its rows.
    AppHost.waitForTasks();
  }

  @After
  public void tearDown() {
    host.close();
  }

  /** Opens the patient's profile with their entry from the service's list, as the patient list does. */
  static PatientProfileView open(AppHost host, String patientID) throws Exception {
    // Matches on the PatientID inside the entry's document field; throws AssertionError carrying
    // the ID if the service list lacks it.
    for (int i = 0; i < host.service.getListLength(); i++) {
      JSONObject entry = host.service.getPatientByIndex(i);
      if (entry.getJSONObject("document").getString("PatientID").equals(patientID)) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PatientProfileView.class)
            .putExtra("patient", entry.toString());
        return Robolectric.buildActivity(PatientProfileView.class, intent).setup().get();
      }
    }
    throw new AssertionError(patientID);
  }

  @Test
  public void listsTheExercisesAndOpensTheCameraAndAnExercise() throws Exception {
    // Row 0 shows its name and its reps, sets and hold values with labels; row 1 is checked only
    // by name.
    assertEquals("Knee bend/Reps: 10/Sets: 2/Hold: 5", text(0, R.id.current_hep_name) + "/" + text(0, R.id.profileReps)
        + "/" + text(0, R.id.profileSets) + "/" + text(0, R.id.profileHold));
    assertEquals("Ankle circles", text(1, R.id.current_hep_name));

    profile.findViewById(R.id.patientProfileCamera).performClick();
    assertEquals(ProfileCamera.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    // Tapping row 1 hands its exercise JSON to EditHepView, so the extra's documentID identifies
    // the row, E2 here.
    exercises.getChildAt(1).performClick();
    Intent edit = shadowOf(profile).getNextStartedActivity();
    assertEquals(EditHepView.class.getName(), edit.getComponent().getClassName());
    assertEquals("E2", new JSONObject(edit.getStringExtra("exercise")).getString("documentID"));
  }

  @Test
  public void editSavesTheDetailsOnTheServer() throws Exception {
    Dialog dialog = menu(R.id.edit_patient);
    EditText first = dialog.findViewById(R.id.editPatientFirstName);
    assertEquals("Ann", first.getText().toString());
    first.setText("Anna");
    AppHost.touch(dialog.findViewById(R.id.editPatientSave));
    assertFalse(dialog.isShowing());
    AppHost.waitFor(() -> stored("P1002").optString("FirstName").equals("Anna"));
    // Only the first name was changed, so the unchanged phone number shows that the save kept the
    // other stored fields; the profile also stays open afterwards.
    assertEquals("555-0102", stored("P1002").getString("PhoneNumber"));
    assertFalse(profile.isFinishing());
  }

  @Test
  public void dischargeMarksThePatientAndClosesTheProfile() throws Exception {
    AppHost.touch(menu(R.id.discharge_patient).findViewById(R.id.dischargePatientButton));
    // Discharge finishes the profile, and the stored document gains Discharged true.
    AppHost.waitFor(() -> profile.isFinishing());
    assertTrue(stored("P1002").getBoolean("Discharged"));
  }

  @Test
  public void deleteMarksThePatientDropsThemFromTheListAndClosesTheProfile() throws Exception {
    View delete = menu(R.id.delete_patient).findViewById(R.id.deletePatientButton);
    AppHost.touch(delete);
    // The touch ends in a cancel rather than a release, so it must not delete; the service list
    // still holds four patients.
    delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
    assertEquals(4, host.service.getListLength());
    // The click drops the patient from the service's list at once, before the server write is
    // seen.
    delete.performClick();
    assertEquals(3, host.service.getListLength());
    AppHost.waitFor(() -> profile.isFinishing());
    assertTrue(stored("P1002").getBoolean("Deleted"));
    // The server still holds all five patient documents, so deletion marks the patient rather than
    // removing the record.
    assertEquals(5, host.server.documents("patients").size());
  }

  @Test
  public void editOfARecordWithoutALastNameKeepsItsOtherDetails() throws Exception {
    // Replaces the stored record with one that has no LastName. The old list object is kept so the
    // wait can tell when a reload has produced a new list, since the count stays at four.
    AppHost.storePatient("D1002", "{PatientID:'P1002',FirstName:'Ann',Email:'ann@patient.test',PhoneNumber:'555-0102',clinicID:'C100',Deleted:false}");
    JSONArray before = host.service.getPatientList();
    host.service.getAllPatients();
    AppHost.waitFor(() -> host.service.getPatientList() != before);
    // Reopened so the screen gets the reloaded entry, which lacks a last name.
    profile = open(host, "P1002");
    Dialog dialog = menu(R.id.edit_patient);
    assertEquals("ann@patient.test", ((EditText) dialog.findViewById(R.id.editPatientEmail)).getText().toString());
    ((EditText) dialog.findViewById(R.id.editPatientLastName)).setText("Baker");
    AppHost.touch(dialog.findViewById(R.id.editPatientSave));
    AppHost.waitFor(() -> stored("P1002").optString("LastName").equals("Baker"));
    // Adding the last name must leave the email and phone from the stored record unchanged.
    assertEquals("ann@patient.test/555-0102", stored("P1002").getString("Email") + "/" + stored("P1002").getString("PhoneNumber"));
  }

  @Test
  public void aSwipedExerciseIsDeletedAndTheNextTapOpensTheOneLeft() throws Exception {
    AppHost.swipeAndDelete(profile, exercises);

    // After the swipe only one row is left, and it is the second exercise.
    assertEquals(1, exercises.getChildCount());
    assertEquals("Ankle circles", text(0, R.id.current_hep_name));
    exercises.getChildAt(0).performClick();
    // Tapping the remaining row at position 0 must open E2, not the deleted E1 that used to sit
    // there.
    assertEquals("E2", new JSONObject(shadowOf(profile).getNextStartedActivity().getStringExtra("exercise")).getString("documentID"));
    // The deleted exercise is the first stored exercises document, and it is marked Deleted rather
    // than removed.
    AppHost.waitFor(() -> host.server.documents("exercises").get(0).contains("\"Deleted\":true"));
  }

  @Test
  public void aRowTappedAgainAfterComingBackKeepsTheBindingAndOneSwipeHandler() throws Exception {
    // A second screen is built on the same intent, so the tests can pause, resume and destroy it
    // without touching the profile from setUp.
    ActivityController<PatientProfileView> controller =
        Robolectric.buildActivity(PatientProfileView.class, profile.getIntent()).setup();
    RecyclerView list = controller.get().findViewById(R.id.hep_recycler_view);
    AppHost.waitFor(() -> list.getChildCount() == 2);
    list.getChildAt(1).performClick();
    controller.pause().resume();
    // After the pause and resume, tapping row 0 must still open E1, the exercise bound to that
    // row.
    list.getChildAt(0).performClick();
    assertEquals("E1", new JSONObject(shadowOf(controller.get()).getNextStartedActivity().getStringExtra("exercise"))
        .getString("documentID"));
    // On a device, unbinding a connection that is no longer bound throws.
    List<ServiceConnection> unbound = shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections();
    // The shadow records each unbind; duplicate entries would mean one connection was unbound
    // twice.
    assertEquals(new HashSet<>(unbound).size(), unbound.size());
    AppHost.waitForTasks();
    // The swipe's touch helper and the decoration that paints its buttons.
    assertEquals(2, list.getItemDecorationCount());

    controller.get().findViewById(R.id.patient_profile_back).performClick();
    controller.pause().stop().destroy();
    // The adapter of the destroyed screen is captured, so opening P1002 again and draining tasks
    // must not rebind that old list.
    RecyclerView.Adapter<?> shown = list.getAdapter();
    RecyclerView reopened = open(host, "P1002").findViewById(R.id.hep_recycler_view);
    AppHost.waitFor(() -> reopened.getChildCount() == 2);
    AppHost.waitForTasks();
    assertSame(shown, list.getAdapter());
  }

  private Dialog menu(int item) {
    // Clicking the button before selecting the item copies the user's path; the menu item is then
    // delivered directly with onContextItemSelected.
    profile.findViewById(R.id.edit_patient_button).performClick();
    profile.onContextItemSelected(new RoboMenuItem(item));
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    return dialog;
  }

  private String text(int row, int id) {
    // Rows are indexed as children of the list, which match adapter positions only while every row
    // is on screen.
    return ((TextView) exercises.getChildAt(row).findViewById(id)).getText().toString();
  }

  /** The patient's document as the server stores it. */
  private JSONObject stored(String patientID) {
    try {
      // Each matching document is parsed again on return, so the caller gets a fresh object; a
      // parse error fails the test instead of being ignored.
      for (String document : host.server.documents("patients")) {
        if (new JSONObject(document).getString("PatientID").equals(patientID)) {
          return new JSONObject(document);
        }
      }
    } catch (JSONException e) {
      throw new AssertionError(e);
    }
    throw new AssertionError(patientID);
  }
}
