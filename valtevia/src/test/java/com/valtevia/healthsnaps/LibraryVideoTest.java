/*
 * Covers the library video screen: opening an entry from the library list, editing and saving it,
 * and sending it to a patient through the patient picker. Each test signs in first, so the seeded
 * library and patients are served. Results are checked on screen, in the service, and in the
 * documents the server stored. Activities are built from the intents that clicks record, since
 * Robolectric starts none itself. The picker is checked with a patient record that has no
 * PatientID and with a tap delivered as separate down and up events. A closed picker must also
 * keep its list when the service reloads patients.
 */
package com.valtevia.healthsnaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.VideoView;

import com.valtevia.healthsnaps.util.LibraryUtils;
import com.valtevia.healthsnaps.view.LibraryVideoView;
import com.valtevia.healthsnaps.view.LibraryView;
import com.valtevia.healthsnaps.view.SelectPatient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LibraryVideoTest {
  private AppHost host;

  @Before
  public void setUp() throws Exception {
    host = new AppHost();
    host.signIn();
  }

  @After
  public void tearDown() {
    host.close();
  }

  @Test
  public void playsTheEntryRenamesItAndSendsItToAPatient() throws Exception {
    LibraryView library = Robolectric.setupActivity(LibraryView.class);
    // Rows arrive asynchronously, so the row is polled for before it is clicked.
    AppHost.waitFor(() -> AppHost.row(library, R.id.library_recycler_view, R.id.current_library_name, "Knee bend") != null);
    AppHost.row(library, R.id.library_recycler_view, R.id.current_library_name, "Knee bend").performClick();
    Intent intent = shadowOf(library).getNextStartedActivity();
    LibraryVideoView view = Robolectric.buildActivity(LibraryVideoView.class, intent).setup().get();
    assertEquals("Knee bend", AppHost.texts(view, R.id.nameText));
    // The entry streams from the server's /s3 URL rather than from a local copy.
    assertEquals(host.server.url() + "/s3/knee-bend.mp4",
        shadowOf((VideoView) view.findViewById(R.id.overlayBackground)).getVideoURIString());

    OverlayTest.fillIn(view, "Deep knee bend", R.id.textIcon, R.id.daysIcon, R.id.repsIcon, R.id.setsIcon, R.id.holdIcon,
        R.id.frequencyIcon);
    assertEquals("Deep knee bend/12/3/65/2",
        AppHost.texts(view, R.id.nameText, R.id.repsText, R.id.setsText, R.id.holdText, R.id.frequencyText));
    view.findViewById(R.id.saveIcon).performClick();
    // The toast marks the save as complete; by then both the service's library and the server must
    // hold the new name.
    AppHost.waitFor(() -> "Library Video Saved".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals("Deep knee bend", host.service.getLibraryItemByIndex(0).getString("Name"));
    // Fetches the library straight from the server, so the rename is checked as stored; the first
    // entry keeps its SnapVideoID V1.
    JSONObject entry = new JSONArray(LibraryUtils.getResponseFromHttpUrl(LibraryUtils.buildUrl())).getJSONObject(0);
    assertEquals("V1 Deep knee bend", entry.getString("SnapVideoID") + " " + entry.getString("Name"));

    view.findViewById(R.id.sendIcon).performClick();
    Intent selectIntent = shadowOf(view).getNextStartedActivity();
    assertEquals(SelectPatient.class.getName(), selectIntent.getComponent().getClassName());
    // The "from" extra tells the picker which screen sent it.
    assertEquals("library", selectIntent.getStringExtra("from"));
    Intent result = OverlayTest.sendTo(selectIntent, "Zoe Carter");
    // The send must create a server exercise for patient P1001 that carries the edited values and
    // the original video URL.
    JSONObject exercise = host.exercise("Deep knee bend");
    assertEquals("P1001", exercise.getString("PatientID"));
    assertEquals(host.server.url() + "/s3/knee-bend.mp4", exercise.getString("Video"));
    // Days holds seven comma-separated 0/1 flags, here every other day starting with the first.
    assertEquals("1,0,1,0,1,0,1 12/3/65/2", exercise.getString("Days") + " " + exercise.getString("Reps") + "/"
        + exercise.getString("Sets") + "/" + exercise.getString("Hold") + "/" + exercise.getString("Frequency"));
    OverlayTest.profileLists(result, "Deep knee bend");
  }

  @Test
  public void aPatientWithoutAnIdGetsNoSendDialogAndOneTapSendsOnce() throws Exception {
    // Stored with no PatientID key but otherwise complete for clinic C100.
    AppHost.storePatient("D1003", "{FirstName:'Mark',LastName:'Diaz',LastActive:'2024-04-20',clinicID:'C100',Deleted:false}");
    LibraryView library = Robolectric.setupActivity(LibraryView.class);
    AppHost.waitFor(() -> AppHost.row(library, R.id.library_recycler_view, R.id.current_library_name, "Knee bend") != null);
    AppHost.row(library, R.id.library_recycler_view, R.id.current_library_name, "Knee bend").performClick();
    LibraryVideoView view = Robolectric.buildActivity(LibraryVideoView.class, shadowOf(library).getNextStartedActivity()).setup().get();
    view.findViewById(R.id.sendIcon).performClick();
    SelectPatient select = Robolectric.buildActivity(SelectPatient.class, shadowOf(view).getNextStartedActivity()).setup().get();
    // Waits for the ID-less patient's row, so every row is attached before any tap.
    AppHost.waitFor(() -> AppHost.row(select, R.id.patientList_recycler_view, R.id.patient_name, "Mark Diaz") != null);
    AppHost.row(select, R.id.patientList_recycler_view, R.id.patient_name, "Zoe Carter").performClick();
    Dialog zoe = ShadowDialog.getLatestDialog();
    // After the cancel, a tap on the ID-less patient must open no dialog, so the latest dialog is
    // still the cancelled one.
    AppHost.touch(zoe.findViewById(R.id.confirmSendCancel));
    AppHost.row(select, R.id.patientList_recycler_view, R.id.patient_name, "Mark Diaz").performClick();
    assertSame(zoe, ShadowDialog.getLatestDialog());

    AppHost.row(select, R.id.patientList_recycler_view, R.id.patient_name, "Zoe Carter").performClick();
    View confirm = ShadowDialog.getLatestDialog().findViewById(R.id.confirmSendButton);
    // touch sends the DOWN and the next line the UP on the same button, as one real tap; the
    // exercise must be sent once, not once per event.
    AppHost.touch(confirm);
    confirm.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    AppHost.waitFor(select::isFinishing);
    // waitForTasks lets any queued send requests finish before the server's documents are counted.
    AppHost.waitForTasks();
    // Exactly one document names both the exercise and patient P1001; a double send would make the
    // count two.
    assertEquals(1, host.server.documents("exercises").stream()
        .filter(d -> d.contains("\"Knee bend\"") && d.contains("\"P1001\"")).count());
  }

  @Test
  public void aClosedPatientPickerStaysAsItWasWhenThePatientsReload() throws Exception {
    // Starts the picker directly with an empty exercise, as if it came from the library screen.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectPatient.class)
        .putExtra("from", "library").putExtra("exercise", "{}");
    ActivityController<SelectPatient> picker = Robolectric.buildActivity(SelectPatient.class, intent).setup();
    RecyclerView list = picker.get().findViewById(R.id.patientList_recycler_view);
    AppHost.waitFor(() -> list.getAdapter() != null);
    picker.get().findViewById(R.id.closeSelectPatientIcon).performClick();
    // The activity is torn down, but its list stays reachable through the local reference.
    picker.pause().stop().destroy();
    RecyclerView.Adapter<?> shown = list.getAdapter();

    // Reloading the patients makes the service publish a new list, and the destroyed picker must
    // not swap its adapter.
    host.service.getAllPatients();
    AppHost.waitForTasks();
    assertSame(shown, list.getAdapter());
  }
}
