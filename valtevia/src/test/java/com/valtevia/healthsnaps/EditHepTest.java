/*
 * Drives the exercise editor end to end under Robolectric, with a fresh AppHost and a signed-in
 * therapist for each test. The test loads one patient's record through the bound PatientService,
 * builds that patient's profile screen, and opens exercises from its list as a row tap would. One
 * exercise plays from a file downloaded into the app's external files directory. The other streams
 * from the server's URL and is then edited through OverlayTest.fillIn, saved through its dialog
 * and closed. The host is closed after each test so its server and Firebase state don't carry into
 * the next.
 */
package com.valtevia.healthsnaps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Base64;
import android.view.View;
import android.widget.VideoView;

import com.valtevia.healthsnaps.view.EditHepView;
import com.valtevia.healthsnaps.view.PatientProfileView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class EditHepTest {
  /**
   * Created anew in setUp; it holds the server and the exact service instance the app binds to.
   */
  private AppHost host;

  @Before
  public void setUp() throws Exception {
    host = new AppHost();
    // Runs before any activity is built, so the screens find the session already stored.
    host.signIn();
  }

  @After
  public void tearDown() {
    host.close();
  }

  /** Opens the exercise from the patient's profile list, as a tap on its row does. */
  private EditHepView open(PatientProfileView profile, String name) throws Exception {
    // The list fills asynchronously and row returns null until the matching row is attached, so
    // the row is polled for before it is clicked.
    AppHost.waitFor(() -> AppHost.row(profile, R.id.hep_recycler_view, R.id.current_hep_name, name) != null);
    AppHost.row(profile, R.id.hep_recycler_view, R.id.current_hep_name, name).performClick();
    // The click only records an intent, because Robolectric starts no activity itself, so the
    // editor is built from that recorded intent.
    return Robolectric.buildActivity(EditHepView.class, shadowOf(profile).getNextStartedActivity()).setup().get();
  }

  @Test
  public void showsAndPlaysTheExerciseAndItsControlsWork() throws Exception {
    host.service.setUpService();
    // The service's patient list stays empty until setUpService's work is delivered on the main
    // looper, hence the wait for a non-empty list.
    AppHost.waitFor(() -> host.service.getListLength() > 0);
    JSONObject ann = null;
    // Keeps the record whose document has PatientID P1002; if none matches, ann stays null and
    // ann.toString() throws below.
    for (int i = 0; i < host.service.getListLength(); i++) {
      if (host.service.getPatientByIndex(i).getJSONObject("document").getString("PatientID").equals("P1002")) {
        ann = host.service.getPatientByIndex(i);
      }
    }
    PatientProfileView profile = Robolectric.buildActivity(PatientProfileView.class,
        new Intent().putExtra("patient", ann.toString())).setup().get();

    EditHepView blob = open(profile, "Ankle circles");
    // The name, reps, sets, hold and frequency texts, joined by "/" in that order.
    assertEquals("Ankle circles/15/1/0/1", AppHost.texts(blob, R.id.editHepNameText, R.id.editHepRepsText,
        R.id.editHepSetsText, R.id.editHepHoldText, R.id.editHepFrequencyText));
    ShadowVideoView downloaded = shadowOf((VideoView) blob.findViewById(R.id.editHepVideoBackground));
    File file = new File(blob.getExternalFilesDir(null), "video.mp4");
    // Waits until the video view is pointed at the local file, then checks that the file holds the
    // expected bytes.
    AppHost.waitFor(() -> file.getPath().equals(downloaded.getVideoPath()));
    assertArrayEquals(Base64.decode("AAAAGGZ0eXBtcDQy", Base64.DEFAULT), Files.readAllBytes(file.toPath()));
    // Robolectric's VideoView never prepares on its own, so the prepared callback is fired by
    // hand; after it, playback must be started and the loading indicator hidden.
    downloaded.getOnPreparedListener().onPrepared(new MediaPlayer());
    assertEquals(ShadowVideoView.START, downloaded.getCurrentVideoState());
    assertEquals(View.INVISIBLE, blob.findViewById(R.id.editHepLoading).getVisibility());

    EditHepView streamed = open(profile, "Knee bend");
    ShadowVideoView video = shadowOf((VideoView) streamed.findViewById(R.id.editHepVideoBackground));
    // This exercise has no local copy, so the view plays straight from the server's /s3 URL.
    assertEquals(host.server.url() + "/s3/knee-bend.mp4", video.getVideoURIString());
    video.getOnPreparedListener().onPrepared(new MediaPlayer());
    assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

    // Edits every field through its overlay icon; the check below expects name "Knee bend slow",
    // 12 reps, 3 sets, 65 hold and frequency 2.
    OverlayTest.fillIn(streamed, "Knee bend slow", R.id.editHepTextIcon, R.id.editHepDaysIcon, R.id.editHepRepsIcon,
        R.id.editHepSetsIcon, R.id.editHepHoldIcon, R.id.editHepFrequencyIcon);
    assertEquals("Knee bend slow/12/3/65/2", AppHost.texts(streamed, R.id.editHepNameText, R.id.editHepRepsText,
        R.id.editHepSetsText, R.id.editHepHoldText, R.id.editHepFrequencyText));
    streamed.findViewById(R.id.editHepSaveIcon).performClick();
    Dialog save = ShadowDialog.getLatestDialog();
    assertTrue(save.isShowing());
    // touch sends only a finger-down, which the save button's touch listener acts on, and the
    // dialog must close.
    AppHost.touch(save.findViewById(R.id.saveVideoButton));
    assertFalse(save.isShowing());
    // The close icon must finish the editor activity itself.
    streamed.findViewById(R.id.closeEditHepIcon).performClick();
    assertTrue(streamed.isFinishing());
  }
}
