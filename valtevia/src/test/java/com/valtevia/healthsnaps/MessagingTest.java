/*
 * Drives the conversation screens under Robolectric against the AppHost's signed-in backend,
 * checking both what each screen shows and what the server stores. Each test builds a
 * MessagingView, either from the intent the conversation list starts or from extras built out of
 * the service's patient list. Because loading and storing finish later, tests poll with
 * AppHost.waitFor. Helpers read row text through view holders, count service bindings held by
 * MessagingAdapter, and look up stored patient documents by PatientID.
 */
package com.valtevia.healthsnaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtevia.healthsnaps.adapter.MessagingAdapter;
import com.valtevia.healthsnaps.view.MessagingView;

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
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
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

  /**
   * The tall screen keeps all four message rows laid out, because findViewHolderForAdapterPosition
   * returns null for rows a RecyclerView has not bound.
   */
  @Test
  @Config(qualifiers = "h1000dp")
  public void openingAConversationShowsItAndMarksItRead() throws Exception {
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    RecyclerView conversations = main.get().findViewById(R.id.conversation_list_recycler);
    // text returns an empty string while row 0 has no holder, so this check can run before the
    // list has loaded.
    AppHost.waitFor(() -> text(conversations, 0, R.id.chat_name).equals("Ann Baker"));
    conversations.findViewHolderForAdapterPosition(0).itemView.performClick();

    // The click only records the started intent in the shadow, so the messaging screen is built
    // from that exact intent to get the same extras.
    MessagingView view = Robolectric.buildActivity(MessagingView.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
    RecyclerView messages = view.findViewById(R.id.messaging_recycler_view);
    // The adapter alone is not enough: the check also needs four bound rows and a filled-in first
    // name before the messages count as shown.
    AppHost.waitFor(() -> messages.getAdapter() != null && messages.getChildCount() == 4 && !text(messages, 0, R.id.name_text).isEmpty());
    assertEquals("Ann", ((TextView) view.findViewById(R.id.messagingName)).getText().toString());
    String[] from = {"Ann", "Me", "Ann", "Ann"};
    String[] said = {"How often should I do the knee bends?", "Twice a day, ten each time.",
        "Thanks! My knee feels better already.", "Can we add an ankle exercise?"};
    for (int i = 0; i < 4; i++) {
      assertEquals(from[i], text(messages, i, R.id.name_text));
      assertEquals(said[i], text(messages, i, R.id.message_text));
      // Row 1, the therapist's own "Me" line, sits on the right and every patient line on the
      // left; the mask drops vertical bits, so a gravity that also carries a vertical part still
      // compares equal.
      int side = ((LinearLayout) row(messages, i).findViewById(R.id.bubble_layout_parent)).getGravity();
      assertEquals(i == 1 ? Gravity.RIGHT : Gravity.LEFT, side & Gravity.HORIZONTAL_GRAVITY_MASK);
    }
    // Opening the conversation must clear the patient's count of messages waiting for the
    // therapist on the stored document.
    AppHost.waitFor(() -> patient("P1002").optInt("MessagesForTherapist") == 0);

    // The test expects the resumed list to lead with Zoe Carter instead of Ann Baker, taking that
    // as the list picking up the cleared count.
    main.pause().resume();
    AppHost.waitFor(() -> text(conversations, 0, R.id.chat_name).equals("Zoe Carter"));
  }

  @Test
  public void sendingShowsTheMessageAndStoresItForThePatient() throws Exception {
    MessagingView view = open("P1001");
    RecyclerView messages = view.findViewById(R.id.messaging_recycler_view);
    AppHost.waitFor(() -> messages.getAdapter() != null && messages.getChildCount() == 2);
    EditText box = view.findViewById(R.id.messageEditText);
    View send = view.findViewById(R.id.sendMessageButton);

    // Sending with an empty box must add nothing, so the count stays at the two loaded messages.
    send.performClick();
    assertEquals(2, messages.getAdapter().getItemCount());

    box.setText("See you Monday.");
    send.performClick();
    // The message is added and the box cleared right after the click, without waiting for the
    // server.
    assertEquals(3, messages.getAdapter().getItemCount());
    assertEquals("", box.getText().toString());
    AppHost.waitFor(() -> messages.getChildCount() == 3);
    assertEquals("See you Monday.", text(messages, 2, R.id.message_text));
    assertEquals("Me", text(messages, 2, R.id.name_text));
    // Six messages are stored beforehand, so the new one is the seventh, at index 6. The patient's
    // MessagesForPatient must reach 2 as well.
    AppHost.waitFor(() -> host.server.documents("messages").size() == 7 && patient("P1001").optInt("MessagesForPatient") == 2);
    JSONObject stored = new JSONObject(host.server.documents("messages").get(6));
    assertEquals("P1001", stored.getString("PatientID"));
    assertEquals("See you Monday.", stored.getString("Message"));
    assertEquals("therapist", stored.getString("From"));

    RecyclerView reopened = open("P1001").findViewById(R.id.messaging_recycler_view);
    AppHost.waitFor(() -> reopened.getAdapter() != null && reopened.getChildCount() == 3);
    assertEquals("See you Monday.", text(reopened, 2, R.id.message_text));
  }

  @Test
  public void aSendBeforeTheMessagesArriveWaitsForThem() throws Exception {
    // The patient list is loaded before tasks are held, so extras can find P1001 at once instead
    // of waiting on a load that may be held.
    host.service.getAllPatients();
    AppHost.waitFor(() -> host.service.getListLength() > 0);
    CountDownLatch held = AppHost.holdTasks();
    MessagingView view = open("P1001");
    EditText box = view.findViewById(R.id.messageEditText);
    box.setText("See you Monday.");
    view.findViewById(R.id.sendMessageButton).performClick();
    // A send pressed while the messages are still held leaves the text in the box.
    assertEquals("See you Monday.", box.getText().toString());
    held.countDown();
    RecyclerView messages = view.findViewById(R.id.messaging_recycler_view);
    AppHost.waitFor(() -> messages.getAdapter() != null && messages.getChildCount() == 2);
    AppHost.waitForTasks();
    // Still six stored messages once the held load has run, so the early press stored nothing.
    assertEquals(6, host.server.documents("messages").size());
  }

  @Test
  public void aClosedConversationLetsGoOfTheServiceAndStaysAsItWas() throws Exception {
    ActivityController<MessagingView> first = Robolectric.buildActivity(MessagingView.class, extras("P1001")).setup();
    RecyclerView closed = first.get().findViewById(R.id.messaging_recycler_view);
    AppHost.waitFor(() -> closed.getAdapter() != null && closed.getChildCount() == 2);
    AppHost.waitForTasks();
    // Counted only after tasks settle, so the open screen's binding is included.
    int bindings = adapterBindings();
    first.get().findViewById(R.id.close_messaging_button).performClick();
    first.pause().stop().destroy();
    // The closed conversation's list holds no binding to the service any more.
    assertEquals(bindings - 1, adapterBindings());

    RecyclerView.Adapter<?> shown = closed.getAdapter();
    RecyclerView messages = open("P1002").findViewById(R.id.messaging_recycler_view);
    AppHost.waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getItemCount() == 4);
    AppHost.waitForTasks();
    assertSame(shown, closed.getAdapter());
  }

  /** How many of the chat lists' adapters are bound to the service. */
  private static int adapterBindings() {
    int bindings = 0;
    for (ServiceConnection c : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
      // Only connections whose class is nested in MessagingAdapter count; bindings made by other
      // classes are ignored.
      bindings += c.getClass().getEnclosingClass() == MessagingAdapter.class ? 1 : 0;
    }
    return bindings;
  }

  /** Opens the conversation with the extras the conversation list puts, from the service's patients. */
  private MessagingView open(String patientId) throws Exception {
    return Robolectric.buildActivity(MessagingView.class, extras(patientId)).setup().get();
  }

  private Intent extras(String patientId) throws Exception {
    // Fetches the patient list once if the service has none yet, so tests need not load it first.
    if (host.service.getListLength() == 0) {
      host.service.getAllPatients();
      AppHost.waitFor(() -> host.service.getListLength() > 0);
    }
    JSONArray patients = host.service.getPatientList();
    for (int i = 0; i < patients.length(); i++) {
      JSONObject patient = patients.getJSONObject(i);
      if (patient.getJSONObject("document").getString("PatientID").equals(patientId)) {
        // The whole list entry, with its nested document, goes in as a JSON string. An unknown id
        // fails the test with that id.
        return new Intent().putExtra("patientID", patientId).putExtra("patient", patient.toString());
      }
    }
    throw new AssertionError(patientId);
  }

  /** The patient's document as the server stores it. */
  private JSONObject patient(String patientId) {
    try {
      for (String text : host.server.documents("patients")) {
        JSONObject document = new JSONObject(text);
        if (document.getString("PatientID").equals(patientId)) {
          return document;
        }
      }
    } catch (Exception e) {
      throw new AssertionError(e);
    }
    throw new AssertionError(patientId);
  }

  private static View row(RecyclerView list, int position) {
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  private static String text(RecyclerView list, int position, int id) {
    RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
    // A missing holder yields an empty string instead of a NullPointerException, so waitFor
    // conditions can poll before the row is bound.
    return holder == null ? "" : ((TextView) holder.itemView.findViewById(id)).getText().toString();
  }
}
