/*
 * Robolectric tests of adding a patient from the main screen's patient list, run against the
 * server and service that AppHost holds. setUp signs in, starts MainActivity, waits until four
 * patients are listed, then taps the end tab to reach the list page. Each test opens the add
 * dialog, fills it, taps add, and checks toasts, dialogs, started activities and what the server
 * stored; tearDown closes the host.
 */
package com.valtevia.healthsnaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.valtevia.healthsnaps.adapter.PatientListAdapter;
import com.valtevia.healthsnaps.view.PatientProfileView;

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
  private View patientList;

  @Before
  public void setUp() throws Exception {
    host = new AppHost();
    host.signIn();
    activity = Robolectric.setupActivity(MainActivity.class);
    AppHost.waitFor(() -> host.service.getListLength() == 4);
    // The end tab moves the pager to page 2, and the patient list layout is looked up after that
    // switch.
    activity.findViewById(R.id.vst_end_button).performClick();
    AppHost.settle(activity);
    patientList = activity.findViewById(R.id.am_right_layout);
  }

  @After
  public void tearDown() {
    host.close();
  }

  @Test
  public void addsAPatientOpensTheirProfileAndListsThem() throws Exception {
    Dialog dialog = openDialog();
    fill(dialog, "Nora", "Quinn", "nora@patient.test", "555-0199");
    AppHost.touch(dialog.findViewById(R.id.addPatientButton));
    // A complete form closes the dialog at once, before any server answer arrives.
    assertFalse(dialog.isShowing());

    // Waits for both the profile start and the single activation mail, so the whole create chain
    // has run before the checks.
    AppHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null && host.server.mails().size() == 1);
    Intent profile = shadowOf(activity).getNextStartedActivity();
    assertEquals(PatientProfileView.class.getName(), profile.getComponent().getClassName());
    // The profile receives the wrapper as JSON text, with the patient fields under its "document"
    // key.
    JSONObject patient = new JSONObject(profile.getStringExtra("patient")).getJSONObject("document");
    assertEquals("Nora", patient.getString("FirstName"));
    String patientID = patient.getString("PatientID");
    // The log call stored exactly the JSON built in CreatePatientUtils, holding the id the profile
    // shows.
    assertEquals("{\"PatientID\":\"" + patientID + "\"}", host.server.documents("logs").get(0));
    // Index 5 is the sixth patient document; the refusal test shows five exist beforehand, so this
    // is the one just stored.
    JSONObject stored = new JSONObject(host.server.documents("patients").get(5));
    assertEquals(patientID, stored.getString("PatientID"));
    assertEquals("Quinn", stored.getString("LastName"));
    assertEquals("nora@patient.test", stored.getString("Email"));
    assertEquals("555-0199", stored.getString("PhoneNumber"));
    assertEquals("C100", stored.getString("clinicID"));
    // The stored patient and the opened profile carry the same patientLogID.
    assertEquals(stored.getString("patientLogID"), patient.getString("patientLogID"));
    assertTrue(host.server.mails().get(0).matches(
        "To nora@patient\\.test \\(phone 555-0199\\): Hello Nora, your activation code is [0-9]{6}\\."));
    PatientProfileView opened = Robolectric.buildActivity(PatientProfileView.class, profile).setup().get();

    RecyclerView list = patientList.findViewById(R.id.patientList_recycler_view);
    // The list grows to five, one more than setUp waited for, and includes the new id.
    AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
    assertTrue(((PatientListAdapter) list.getAdapter()).patientList.toString().contains("\"PatientID\":\"" + patientID + "\""));

    // The profile that opened saves an edit to the new patient's own document.
    opened.findViewById(R.id.edit_patient_button).performClick();
    // Selecting edit_patient from the context menu opens the edit dialog, which is then taken as
    // the latest dialog.
    opened.onContextItemSelected(new RoboMenuItem(R.id.edit_patient));
    Dialog edit = ShadowDialog.getLatestDialog();
    ((EditText) edit.findViewById(R.id.editPatientFirstName)).setText("Norah");
    AppHost.touch(edit.findViewById(R.id.editPatientSave));
    AppHost.waitFor(() -> host.server.documents("patients").get(5).contains("\"FirstName\":\"Norah\""));
  }

  @Test
  public void refusesEmptyFieldsAndATakenEmail() throws Exception {
    Dialog dialog = openDialog();
    // Each case leaves the next required field empty, in the order first name, last name, e-mail;
    // the phone stays empty throughout, so it is not required.
    String[][] cases = {
        {"", "", "", "Please add a First Name"},
        {"Nora", "", "", "Please add a Last Name"},
        {"Nora", "Quinn", "", "Please add an email"}};
    for (String[] c : cases) {
      fill(dialog, c[0], c[1], c[2], "");
      AppHost.touch(dialog.findViewById(R.id.addPatientButton));
      // The toast names the first empty field, and the dialog stays open for correction.
      assertEquals(c[3], ShadowToast.getTextOfLatestToast());
      assertTrue(dialog.isShowing());
    }

    fill(dialog, "Nora", "Quinn", "ann@patient.test", "");
    AppHost.touch(dialog.findViewById(R.id.addPatientButton));
    // The server refuses this e-mail, so user creation gets a 409 and CreatePatientUtils answers
    // "emailInUse".
    AppHost.waitFor(() -> "Email already in use".equals(ShadowToast.getTextOfLatestToast()));
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    // Still five patient documents and no log, so the refusal happens before the log or the
    // patient is stored.
    assertEquals(5, host.server.documents("patients").size());
    assertTrue(host.server.documents("logs").isEmpty());
  }

  @Test
  public void aFailedCreateTakesTheSpinnerAwayWithAToast() throws Exception {
    // The server is stopped before the dialog opens, so the first request of the add fails.
    host.server.stop();
    Dialog dialog = openDialog();
    fill(dialog, "Nora", "Quinn", "nora@patient.test", "");
    AppHost.touch(dialog.findViewById(R.id.addPatientButton));
    // Right after the tap, the latest dialog is the progress spinner shown while adding.
    Dialog spinner = ShadowDialog.getLatestDialog();
    AppHost.waitFor(() -> !spinner.isShowing());
    assertEquals("Adding the patient failed. Try again.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aServerLostBeforeThePatientIsSavedTakesTheSpinnerAway() throws Exception {
    Dialog dialog = openDialog();
    fill(dialog, "Nora", "Quinn", "nora@patient.test", "");
    AppHost.touch(dialog.findViewById(R.id.addPatientButton));
    Dialog spinner = ShadowDialog.getLatestDialog();
    AppHost.answered();
    CountDownLatch held = AppHost.holdTasks();
    shadowOf(Looper.getMainLooper()).idle();
    held.countDown();
    // The user and the patient log are made; then the server goes before the patient is saved.
    AppHost.answered();
    host.server.stop();
    AppHost.waitFor(() -> !spinner.isShowing());
    assertEquals("Adding the patient failed. Try again.", ShadowToast.getTextOfLatestToast());
    // The log stored before the stop is still there after the patient save failed.
    assertEquals(1, host.server.documents("logs").size());
  }

  /**
   * Taps the list's add button and returns the add dialog, which must already be showing.
   */
  private Dialog openDialog() {
    AppHost.touch(patientList.findViewById(R.id.add_patient_button));
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    return dialog;
  }

  /**
   * Sets all four fields on every call, so text left from an earlier case is overwritten.
   */
  private static void fill(Dialog dialog, String first, String last, String email, String phone) {
    ((EditText) dialog.findViewById(R.id.addFirstName)).setText(first);
    ((EditText) dialog.findViewById(R.id.addLastName)).setText(last);
    ((EditText) dialog.findViewById(R.id.addEmail)).setText(email);
    ((EditText) dialog.findViewById(R.id.addPhoneNumber)).setText(phone);
  }
}
