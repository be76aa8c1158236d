/*
 * Drives the add-patient dialog on the patients page end to end against the test server. setUp
 * signs in, starts the main screen, waits until the service holds its four patients and then turns
 * to the patients page, so every test begins with the list loaded. The tests cover a successful
 * add (stored document, welcome mail, opening and editing the profile), the dialog's
 * required-field checks and a refused taken email, and a server lost partway through. Each test
 * closes the host afterwards.
 */
package com.obbetec.snapchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.obbetec.snapchat.view.PatientProfileView;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddPatientTest {
  private AppHost host;
  private MainActivity activity;

  @Before
  public void setUp() throws Exception {
    host = new AppHost();
    host.signIn();
    activity = Robolectric.setupActivity(MainActivity.class);
    // The patients must be loaded before the tab is touched, so the add button is used on a
    // populated list.
    AppHost.waitFor(() -> host.service.getListLength() == 4);
    activity.findViewById(R.id.vst_end_button).performClick();
    AppHost.settle(activity);
  }

  @After
  public void tearDown() {
    host.close();
  }

  @Test
  public void addsAPatientAndOpensTheirProfile() throws Exception {
    Dialog dialog = openDialog();
    fill(dialog, "Nora", "Quinn", "nora@patient.test", "555-0199");
    AppHost.touch(dialog.findViewById(R.id.addPatientButton));
    // The dialog closes as soon as the button is touched, before any server answer.
    assertFalse(dialog.isShowing());

    // Both the profile launch and the single outgoing mail happen in the background, so the test
    // polls for both before reading either.
    AppHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null && host.server.mails().size() == 1);
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(PatientProfileView.class.getName(), intent.getComponent().getClassName());
    // The profile receives the patient as a JSON string whose "document" object carries the same
    // PatientID the server stored.
    JSONObject patient = new JSONObject(intent.getStringExtra("patient")).getJSONObject("document");
    // The server already holds five patient documents (the refusal test finds exactly five), so
    // the new one is the sixth, at index 5.
    JSONObject stored = new JSONObject(host.server.documents("patients").get(5));
    assertEquals(patient.getString("PatientID"), stored.getString("PatientID"));
    assertEquals("Nora Quinn nora@patient.test 555-0199", stored.getString("FirstName") + " "
        + stored.getString("LastName") + " " + stored.getString("Email") + " " + stored.getString("PhoneNumber"));
    assertTrue(host.server.mails().get(0).startsWith("To nora@patient.test (phone 555-0199): Hello Nora"));

    // The profile is built from the very intent the dialog fired, so it shows the new patient.
    PatientProfileView profile = Robolectric.buildActivity(PatientProfileView.class, intent).setup().get();
    profile.findViewById(R.id.edit_patient_button).performClick();
    // The edit item is handed to onContextItemSelected directly, as choosing it from the menu
    // would.
    profile.onContextItemSelected(new RoboMenuItem(R.id.edit_patient));
    Dialog edit = ShadowDialog.getLatestDialog();
    EditText first = edit.findViewById(R.id.editPatientFirstName);
    // The edit dialog comes prefilled with the stored first name.
    assertEquals("Nora", first.getText().toString());
    first.setText("Norah");
    AppHost.touch(edit.findViewById(R.id.editPatientSave));
    // The edit is checked on the server: the document just added must now carry the new first
    // name.
    AppHost.waitFor(() -> host.server.documents("patients").get(5).contains("\"FirstName\":\"Norah\""));
  }

  @Test
  public void refusesAnEmptyFirstNameLastNameOrEmailAndATakenEmail() throws Exception {
    Dialog dialog = openDialog();
    // Each case blanks one required field. The expected toast names that field, and the dialog
    // stays open, so the same dialog is reused for the next case.
    String[][] cases = {
        {"", "Quinn", "nora@patient.test", "Please add a First Name"},
        {"Nora", "", "nora@patient.test", "Please add a Last Name"},
        {"Nora", "Quinn", "", "Please add an email"}};
    for (String[] c : cases) {
      fill(dialog, c[0], c[1], c[2], "");
      AppHost.touch(dialog.findViewById(R.id.addPatientButton));
      assertEquals(c[3], ShadowToast.getTextOfLatestToast());
      assertTrue(dialog.isShowing());
    }

    // Every field is valid here, but the email belongs to a patient already stored.
    fill(dialog, "Nora", "Quinn", "ann@patient.test", "");
    AppHost.touch(dialog.findViewById(R.id.addPatientButton));
    // This time the local checks pass, so a spinner dialog appears; it is captured before the
    // background work runs.
    Dialog spinner = ShadowDialog.getLatestDialog();
    AppHost.waitForTasks();
    assertFalse(spinner.isShowing());
    assertEquals("Adding the patient failed. Try again.", ShadowToast.getTextOfLatestToast());
    // Nothing is kept after the refusal: still five patient documents and no log document.
    assertEquals(5, host.server.documents("patients").size());
    assertTrue(host.server.documents("logs").isEmpty());
  }

  @Test
  public void aServerLostBeforeThePatientIsSavedTakesTheSpinnerAway() throws Exception {
    Dialog dialog = openDialog();
    fill(dialog, "Nora", "Quinn", "nora@patient.test", "");
    AppHost.touch(dialog.findViewById(R.id.addPatientButton));
    Dialog spinner = ShadowDialog.getLatestDialog();
    AppHost.answered();
    // Background tasks are held while the main looper runs its queued work, and are released
    // through the returned latch.
    CountDownLatch held = AppHost.holdTasks();
    shadowOf(Looper.getMainLooper()).idle();
    held.countDown();
    // The user and the patient log are made; then the server goes before the patient is saved.
    AppHost.answered();
    host.server.stop();
    // The spinner must still go away although the save never completes, and the same failure toast
    // as for a refused add appears.
    AppHost.waitFor(() -> !spinner.isShowing());
    assertEquals("Adding the patient failed. Try again.", ShadowToast.getTextOfLatestToast());
  }

  private Dialog openDialog() {
    // The add button belongs to the right-hand page's layout, so it is looked up there rather than
    // on the whole activity.
    View patientList = activity.findViewById(R.id.am_right_layout);
    AppHost.touch(patientList.findViewById(R.id.add_patient_button));
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    return dialog;
  }

  /**
   * All four fields are set on every call, so a reused dialog never keeps text from an earlier
   * case.
   */
  private static void fill(Dialog dialog, String first, String last, String email, String phone) {
    ((EditText) dialog.findViewById(R.id.addFirstName)).setText(first);
    ((EditText) dialog.findViewById(R.id.addLastName)).setText(last);
    ((EditText) dialog.findViewById(R.id.addEmail)).setText(email);
    ((EditText) dialog.findViewById(R.id.addPhoneNumber)).setText(phone);
  }
}
