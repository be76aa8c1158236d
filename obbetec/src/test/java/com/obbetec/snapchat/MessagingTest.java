/*
 * Robolectric tests of the messaging screen for one patient. Each test gets a fresh AppHost, signs
 * in and waits for the service's four-patient list. It then builds MessagingView with the extras
 * the conversation list passes: the patientID and that patient's list entry as JSON text. Rows are
 * read through their view holders. Results are checked in the server's stored message and patient
 * documents, which change only after asynchronous loads and writes, so each check waits on a
 * condition instead of asserting at once.
 */
package com.obbetec.snapchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obbetec.snapchat.view.MessagingView;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
  private AppHost host;

  @Before
  public void setUp() throws Exception {
    host = new AppHost();
    host.signIn();
    host.service.getAllPatients();
    // Tests find patients by index in this list, so starting before all four entries arrive would
    // make extras throw.
    AppHost.waitFor(() -> host.service.getListLength() == 4);
  }

  @After
  public void tearDown() {
    host.close();
  }

  /**
   * The tall h1000dp screen lets every row get a view holder, which matters because text returns
   * an empty string for a position without one.
   */
  @Test
  @Config(qualifiers = "h1000dp")
  public void showsTheConversationMarksItReadAndSendsAText() throws Exception {
    JSONObject ann = null;
    // The loop does not break, so if the ID appeared twice the last match would win; if it is
    // absent, ann stays null and building the intent throws.
    for (int i = 0; i < host.service.getListLength(); i++) {
      if (host.service.getPatientByIndex(i).getJSONObject("document").getString("PatientID").equals("P1002")) {
        ann = host.service.getPatientByIndex(i);
      }
    }
    // The extras the conversation list puts.
    Intent intent = new Intent().putExtra("patientID", "P1002").putExtra("patient", ann.toString());
    MessagingView view = Robolectric.buildActivity(MessagingView.class, intent).setup().get();
    RecyclerView messages = view.findViewById(R.id.messaging_recycler_view);
    // Waiting for row 3's name, not just for an adapter, makes sure all four rows are bound before
    // they are read.
    AppHost.waitFor(() -> messages.getAdapter() != null && !text(messages, 3, R.id.name_text).isEmpty());
    assertEquals("Ann", ((TextView) view.findViewById(R.id.messagingName)).getText().toString());
    assertEquals("Ann: How often should I do the knee bends?", line(messages, 0));
    assertEquals("Me: Twice a day, ten each time.", line(messages, 1));
    assertEquals("Ann: Can we add an ankle exercise?", line(messages, 3));
    // The default of -1 keeps a missing field apart from 0, so the wait ends only when the stored
    // therapist counter really reads 0 after the conversation opened.
    AppHost.waitFor(() -> patient("P1002").optInt("MessagesForTherapist", -1) == 0);

    EditText box = view.findViewById(R.id.messageEditText);
    View send = view.findViewById(R.id.sendMessageButton);
    // A send with an empty box must add no row, so the count stays at the four loaded messages.
    send.performClick();
    assertEquals(4, messages.getAdapter().getItemCount());
    box.setText("See you Monday.");
    send.performClick();
    // The box is cleared as soon as the click is handled, before the new row shows up.
    assertEquals("", box.getText().toString());
    AppHost.waitFor(() -> !text(messages, 4, R.id.name_text).isEmpty());
    assertEquals("Me: See you Monday.", line(messages, 4));
    // Waits until the stored list reaches seven, so the new message sits at index 6, and the
    // patient's MessagesForPatient counter reaches 1.
    AppHost.waitFor(() -> host.server.documents("messages").size() == 7 && patient("P1002").optInt("MessagesForPatient") == 1);
    JSONObject stored = new JSONObject(host.server.documents("messages").get(6));
    assertEquals("P1002 therapist See you Monday.", stored.getString("PatientID") + " " + stored.getString("From")
        + " " + stored.getString("Message"));
  }

  /**
   * The task hold begins before the screen is built, so its message load cannot finish before the
   * send click.
   */
  @Test
  public void aSendBeforeTheMessagesArriveWaitsForThem() throws Exception {
    Intent intent = extras("P1001");
    CountDownLatch held = AppHost.holdTasks();
    MessagingView view = Robolectric.buildActivity(MessagingView.class, intent).setup().get();
    EditText box = view.findViewById(R.id.messageEditText);
    box.setText("See you Monday.");
    view.findViewById(R.id.sendMessageButton).performClick();
    // While the load is held, the typed text stays in the box instead of being cleared.
    assertEquals("See you Monday.", box.getText().toString());
    held.countDown();
    RecyclerView messages = view.findViewById(R.id.messaging_recycler_view);
    AppHost.waitFor(() -> messages.getAdapter() != null);
    AppHost.waitForTasks();
    // The count is read only after every pending task has run, including whatever the held send
    // started.
    assertEquals(6, host.server.documents("messages").size());
  }

  /**
   * Captures the closed conversation's adapter, then opens P1002 and waits for its four rows and
   * all tasks; assertSame fails if the later load rebinds the destroyed screen's list.
   */
  @Test
  public void aClosedConversationStaysAsItWasWhenAnotherOpens() throws Exception {
    ActivityController<MessagingView> first = Robolectric.buildActivity(MessagingView.class, extras("P1001")).setup();
    RecyclerView closed = first.get().findViewById(R.id.messaging_recycler_view);
    AppHost.waitFor(() -> closed.getAdapter() != null);
    first.get().findViewById(R.id.close_messaging_button).performClick();
    first.pause().stop().destroy();
    RecyclerView.Adapter<?> shown = closed.getAdapter();

    RecyclerView messages = Robolectric.buildActivity(MessagingView.class, extras("P1002")).setup().get()
        .findViewById(R.id.messaging_recycler_view);
    AppHost.waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getItemCount() == 4);
    AppHost.waitForTasks();
    assertSame(shown, closed.getAdapter());
  }

  /** The extras the conversation list puts for the patient. */
  private Intent extras(String patientID) throws Exception {
    // Looks the patient up in the service's list and throws AssertionError carrying the ID if no
    // entry matches.
    for (int i = 0; i < host.service.getListLength(); i++) {
      JSONObject patient = host.service.getPatientByIndex(i);
      if (patient.getJSONObject("document").getString("PatientID").equals(patientID)) {
        return new Intent().putExtra("patientID", patientID).putExtra("patient", patient.toString());
      }
    }
    throw new AssertionError(patientID);
  }

  /** The patient's document as the server stores it. */
  private JSONObject patient(String patientID) {
    // Parses every stored patient document on each call, so it sees the latest server state; a
    // parse error or a missing ID fails as AssertionError.
    try {
      for (String text : host.server.documents("patients")) {
        JSONObject document = new JSONObject(text);
        if (document.getString("PatientID").equals(patientID)) {
          return document;
        }
      }
    } catch (Exception e) {
      throw new AssertionError(e);
    }
    throw new AssertionError(patientID);
  }

  /**
   * Joins name and message as they are shown, for example "Me: Twice a day, ten each time." for
   * row 1.
   */
  private static String line(RecyclerView list, int position) {
    return text(list, position, R.id.name_text) + ": " + text(list, position, R.id.message_text);
  }

  /**
   * Returns an empty string for a position that has no view holder yet, which lets the waits above
   * poll until a row is bound.
   */
  private static String text(RecyclerView list, int position, int id) {
    RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
    return holder == null ? "" : ((TextView) holder.itemView.findViewById(id)).getText().toString();
  }
}
