/*
 * Checks the main screen's patient and conversation lists and the library list: their order, their
 * search filtering, and the screen a row tap opens. It also checks that screens which are torn
 * down or resumed don't react twice, or late, to fresh data. setUp signs in and builds
 * MainActivity, so the lists load the server's seeded records through the bound PatientService.
 * Side pages are brought in with their buttons and settle, and texts reads only the attached rows.
 * One test holds background work with holdTasks and releases the latch later, so that searches are
 * typed before any data arrives.
 */
package com.valtevia.healthsnaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtevia.healthsnaps.view.LibraryVideoView;
import com.valtevia.healthsnaps.view.LibraryView;
import com.valtevia.healthsnaps.view.MessagingView;
import com.valtevia.healthsnaps.view.PatientProfileView;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
  private AppHost host;
  /**
   * Kept so a test can pause, stop and destroy the main screen it built.
   */
  private ActivityController<MainActivity> main;
  private MainActivity activity;

  @Before
  public void setUp() throws Exception {
    host = new AppHost();
    host.signIn();
    main = Robolectric.buildActivity(MainActivity.class).setup();
    activity = main.get();
  }

  @After
  public void tearDown() {
    host.close();
  }

  @Test
  public void patientListIsSortedByFirstNameSearchableAndOpensAProfile() throws Exception {
    activity.findViewById(R.id.vst_end_button).performClick();
    // Lets the page animation finish so the list is laid out and its rows can attach.
    AppHost.settle(activity);
    RecyclerView list = activity.findViewById(R.id.patientList_recycler_view);
    // Four seeded patients, whose rows attach only after the fetch is delivered.
    AppHost.waitFor(() -> list.getChildCount() == 4);
    assertEquals(Arrays.asList("Ann Baker", "Ben Evans", "Mark Diaz", "Zoe Carter"), texts(list, R.id.patient_name));
    // The expected count is worked out from today's date, so the label check holds on whichever
    // day the test runs.
    long days = ChronoUnit.DAYS.between(LocalDate.of(2024, 5, 6), LocalDate.now());
    assertEquals("Last Active " + days + " days ago", texts(list, R.id.patient_last_active).get(0));
    // No log message may contain the first patient's email address.
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
      assertFalse(item.msg, item.msg.contains("ann@patient.test"));
    }

    ((EditText) activity.findViewById(R.id.search_patient_list)).setText("ar");
    // "ar" matches two names; the filter need not keep their order, so the check below compares
    // them as sets.
    AppHost.waitFor(() -> list.getChildCount() == 2);
    List<String> narrowed = texts(list, R.id.patient_name);
    assertEquals(new HashSet<>(Arrays.asList("Mark Diaz", "Zoe Carter")), new HashSet<>(narrowed));
    // Clicks the row at its position in the filtered list.
    list.getChildAt(narrowed.indexOf("Mark Diaz")).performClick();
    Intent profile = shadowOf(activity).getNextStartedActivity();
    assertEquals(PatientProfileView.class.getName(), profile.getComponent().getClassName());
    // The profile receives the whole record as JSON, whose document carries the patient's ID.
    assertEquals("P1003", new JSONObject(profile.getStringExtra("patient")).getJSONObject("document").getString("PatientID"));
  }

  @Test
  public void conversationsPutUnreadFirstSearchableAndOpenMessaging() throws Exception {
    activity.findViewById(R.id.vst_start_button).performClick();
    AppHost.settle(activity);
    RecyclerView list = activity.findViewById(R.id.conversation_list_recycler);
    AppHost.waitFor(() -> list.getChildCount() == 4);
    // The two unread conversations come first, as the icons checked below show.
    assertEquals(Arrays.asList("Ann Baker", "Zoe Carter", "Mark Diaz", "Ben Evans"), texts(list, R.id.chat_name));
    List<Integer> icons = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      // Each row's icon is identified by the drawable resource it was created from.
      icons.add(shadowOf(((ImageView) list.getChildAt(i).findViewById(R.id.chat_icon)).getDrawable()).getCreatedFromResId());
    }
    assertEquals(Arrays.asList(R.drawable.orange_square_unopened, R.drawable.blue_arrow_unopened,
        R.drawable.opened_icon, R.drawable.opened_icon), icons);

    ((EditText) activity.findViewById(R.id.search_conversation_list)).setText("ar");
    AppHost.waitFor(() -> list.getChildCount() == 2);
    // Here the order is asserted: filtering keeps the unread conversation ahead of the read one.
    assertEquals(Arrays.asList("Zoe Carter", "Mark Diaz"), texts(list, R.id.chat_name));
    list.getChildAt(0).performClick();
    Intent messaging = shadowOf(activity).getNextStartedActivity();
    assertEquals(MessagingView.class.getName(), messaging.getComponent().getClassName());
    // Messaging receives only the patient's ID, not the whole record.
    assertEquals("P1001", messaging.getStringExtra("patientID"));
  }

  @Test
  public void libraryListsEntriesByNameSearchableAndOpensAVideo() throws Exception {
    activity.findViewById(R.id.vst_bottom_button).performClick();
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(LibraryView.class.getName(), intent.getComponent().getClassName());
    LibraryView library = Robolectric.buildActivity(LibraryView.class, intent).setup().get();
    RecyclerView list = library.findViewById(R.id.library_recycler_view);
    AppHost.waitFor(() -> list.getChildCount() > 0);
    // Lets the remaining tasks finish, so the list is final before its order is checked.
    AppHost.waitForTasks();
    assertEquals(Arrays.asList("Knee bend", "Heel raise"), texts(list, R.id.current_library_name));

    ((EditText) library.findViewById(R.id.search_library_list)).setText("heel");
    AppHost.waitFor(() -> list.getChildCount() == 1);
    assertEquals(Arrays.asList("Heel raise"), texts(list, R.id.current_library_name));
    list.getChildAt(0).performClick();
    Intent video = shadowOf(library).getNextStartedActivity();
    assertEquals(LibraryVideoView.class.getName(), video.getComponent().getClassName());
    // The video screen receives the entry as JSON; the heel entry's SnapVideoID is V2.
    assertEquals("V2", new JSONObject(video.getStringExtra("exercise")).getString("SnapVideoID"));

    // Back to the whole list, the first entry is swiped away with its Delete button.
    ((EditText) library.findViewById(R.id.search_library_list)).setText("");
    AppHost.waitFor(() -> list.getChildCount() == 2);
    // Deletes the first row, so only the heel entry remains, and it must still open V2.
    AppHost.swipeAndDelete(library, list);
    assertEquals(Arrays.asList("Heel raise"), texts(list, R.id.current_library_name));
    list.getChildAt(0).performClick();
    assertEquals("V2", new JSONObject(shadowOf(library).getNextStartedActivity().getStringExtra("exercise")).getString("SnapVideoID"));
  }

  @Test
  public void searchesBeforeTheListsArriveAndRowsOfIncompleteRecords() throws Exception {
    // Starts over with a fresh host, because setUp's MainActivity has already begun loading.
    host.close();
    host = new AppHost();
    host.signIn();
    // This record has a PatientID but no LastActive.
    AppHost.storePatient("D1003", "{PatientID:'P1003',FirstName:'Mark',LastName:'Diaz',clinicID:'C100',Deleted:false}");
    // Holds the app's AsyncTasks, so the screens below are built and searched before any list
    // arrives.
    CountDownLatch held = AppHost.holdTasks();
    activity = Robolectric.setupActivity(MainActivity.class);
    activity.findViewById(R.id.vst_end_button).performClick();
    AppHost.settle(activity);
    EditText search = activity.findViewById(R.id.search_patient_list);
    search.setText("ar");
    LibraryView library = Robolectric.setupActivity(LibraryView.class);
    ((EditText) library.findViewById(R.id.search_library_list)).setText("heel");
    // Releasing the latch lets the queued fetches run, and their results meet filters that were
    // typed beforehand.
    held.countDown();
    RecyclerView videos = library.findViewById(R.id.library_recycler_view);
    // Both library entries must show, even though "heel" was typed before the data came.
    AppHost.waitFor(() -> videos.getChildCount() == 2);
    RecyclerView list = activity.findViewById(R.id.patientList_recycler_view);
    AppHost.waitFor(() -> list.getChildCount() == 4);
    AppHost.waitForTasks();

    // Mark Diaz's record has no last activity: his row shows no other patient's details.
    search.setText("ar");
    AppHost.waitFor(() -> list.getChildCount() == 2);
    // The record without LastActive must leave its row's texts empty, not showing values from
    // another patient's row.
    assertEquals(Arrays.asList("Zoe Carter", ""), texts(list, R.id.patient_name));
    assertEquals("", texts(list, R.id.patient_last_active).get(1));
  }

  @Test
  public void theListsOfAClosedMainScreenStayAsTheyWereWhenTheAppOpensAgain() throws Exception {
    RecyclerView patients = activity.findViewById(R.id.patientList_recycler_view);
    RecyclerView conversations = activity.findViewById(R.id.conversation_list_recycler);
    // The adapters are set only once the first data arrives.
    AppHost.waitFor(() -> patients.getAdapter() != null && conversations.getAdapter() != null);
    RecyclerView.Adapter<?> patientsShown = patients.getAdapter();
    RecyclerView.Adapter<?> conversationsShown = conversations.getAdapter();
    // The old screen is destroyed, but its lists stay referenced here.
    main.pause().stop().destroy();

    // The new screen's connection reloads the patients, and the service announces the new list.
    Robolectric.setupActivity(MainActivity.class);
    AppHost.waitForTasks();
    assertSame(patientsShown, patients.getAdapter());
    assertSame(conversationsShown, conversations.getAdapter());
  }

  @Test
  public void aResumedLibraryKeepsOneSwipeHandlerAndAClosedOneStaysAsItWas() throws Exception {
    ActivityController<LibraryView> library = Robolectric.buildActivity(LibraryView.class).setup();
    RecyclerView list = library.get().findViewById(R.id.library_recycler_view);
    AppHost.waitFor(() -> list.getChildCount() == 2);
    // A pause and resume must not add a second swipe helper.
    library.pause().resume();
    AppHost.waitForTasks();
    // The swipe's touch helper and the decoration that paints its buttons.
    assertEquals(2, list.getItemDecorationCount());
    AppHost.swipeAndDelete(library.get(), list);
    assertEquals(Arrays.asList("Heel raise"), texts(list, R.id.current_library_name));

    RecyclerView.Adapter<?> shown = list.getAdapter();
    library.get().findViewById(R.id.library_back_button).performClick();
    // Uses the back button first, then a full teardown; the reopened screen's reload must leave
    // the destroyed screen's list alone.
    library.pause().stop().destroy();
    RecyclerView reopened = Robolectric.setupActivity(LibraryView.class).findViewById(R.id.library_recycler_view);
    AppHost.waitFor(() -> reopened.getAdapter() != null);
    AppHost.waitForTasks();
    assertSame(shown, list.getAdapter());
  }

  /**
   * Texts of the attached rows only, in screen order.
   */
  private static List<String> texts(RecyclerView list, int id) {
    List<String> texts = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
    }
    return texts;
  }
}
