/*
 * Checks the screen that edits one exercise assigned to a patient. setUp signs in and loads the
 * four patients into the service. The test opens a profile and taps exercise rows to launch
 * EditHepView, covering both ways a video reaches the player: saved to a file first, or streamed
 * from the server's URL. It then changes every field through the pickers and saves through a
 * confirmation dialog.
 */
package com.obbetec.snapchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.util.Base64;
import android.view.View;
import android.widget.VideoView;

import com.obbetec.snapchat.view.EditHepView;
import com.obbetec.snapchat.view.PatientProfileView;

import java.io.File;
import java.nio.file.Files;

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
  private AppHost host;

  @Before
  public void setUp() throws Exception {
    host = new AppHost();
    host.signIn();
    host.service.getAllPatients();
    AppHost.waitFor(() -> host.service.getListLength() == 4);
  }

  @After
  public void tearDown() {
    host.close();
  }

  /** Opens the exercise from the patient's profile list, as a tap on its row does. */
  private static EditHepView open(PatientProfileView profile, String name) throws Exception {
    // The row appears only once the profile's list has loaded, so the test polls before clicking
    // it.
    AppHost.waitFor(() -> AppHost.row(profile, R.id.hep_recycler_view, R.id.current_hep_name, name) != null);
    AppHost.row(profile, R.id.hep_recycler_view, R.id.current_hep_name, name).performClick();
    // The click only records the intent; the activity is built from it by hand, because
    // Robolectric does not start activities on its own.
    return Robolectric.buildActivity(EditHepView.class, shadowOf(profile).getNextStartedActivity()).setup().get();
  }

  @Test
  public void showsAndPlaysTheExerciseAndItsPickersWork() throws Exception {
    PatientProfileView profile = PatientProfileTest.open(host, "P1002");

    EditHepView blob = open(profile, "Ankle circles");
    // The five texts are expected in the order given, joined by slashes: name, reps, sets, hold,
    // frequency.
    assertEquals("Ankle circles/15/1/0/1", AppHost.texts(blob, R.id.editHepNameText, R.id.editHepRepsText,
        R.id.editHepSetsText, R.id.editHepHoldText, R.id.editHepFrequencyText));
    ShadowVideoView downloaded = shadowOf((VideoView) blob.findViewById(R.id.editHepVideoBackground));
    File file = new File(blob.getExternalFilesDir(null), "video.mp4");
    // This exercise's video is first written to video.mp4 in the app's external files folder; the
    // player gets that path once the write is done.
    AppHost.waitFor(() -> file.getPath().equals(downloaded.getVideoPath()));
    // The file must hold exactly the bytes given by the fixed Base64 text.
    assertArrayEquals(Base64.decode("AAAAGGZ0eXBtcDQy", Base64.DEFAULT), Files.readAllBytes(file.toPath()));
    // The test fires the prepared callback itself; the screen's listener must then start playback
    // and hide the loading view.
    downloaded.getOnPreparedListener().onPrepared(new MediaPlayer());
    assertEquals(ShadowVideoView.START, downloaded.getCurrentVideoState());
    assertEquals(View.INVISIBLE, blob.findViewById(R.id.editHepLoading).getVisibility());

    EditHepView streamed = open(profile, "Knee bend");
    ShadowVideoView video = shadowOf((VideoView) streamed.findViewById(R.id.editHepVideoBackground));
    // This exercise's video is not saved first: the player gets the server's URL directly.
    assertEquals(host.server.url() + "/s3/knee-bend.mp4", video.getVideoURIString());
    video.getOnPreparedListener().onPrepared(new MediaPlayer());
    assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

    OverlayTest.fillIn(streamed, "Knee bend slow", R.id.editHepTextIcon, R.id.editHepRepsIcon, R.id.editHepSetsIcon,
        R.id.editHepHoldIcon, R.id.editHepFrequencyIcon, R.id.editHepDaysIcon);
    // After the pickers the values are 12 reps, 3 sets, hold 65 and frequency 2, with the new
    // name.
    assertEquals("Knee bend slow/12/3/65/2", AppHost.texts(streamed, R.id.editHepNameText, R.id.editHepRepsText,
        R.id.editHepSetsText, R.id.editHepHoldText, R.id.editHepFrequencyText));
    // Saving first asks for confirmation in a dialog, which must close once its save button is
    // touched.
    streamed.findViewById(R.id.editHepSaveIcon).performClick();
    Dialog save = ShadowDialog.getLatestDialog();
    assertTrue(save.isShowing());
    AppHost.touch(save.findViewById(R.id.saveVideoButton));
    assertFalse(save.isShowing());
  }
}
