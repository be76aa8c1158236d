/*
 * Shows and sends the messages between the therapist and one patient, whose ID and JSON record
 * arrive as intent extras. onCreate opens the patient's record, resets its therapist message count
 * and pushes it to the database. Once PatientService connects, it hands the service the patient
 * and starts a message query. The message list view is built only when a "message-list-loaded"
 * broadcast arrives. Sending posts the text through sendMessage, adds the row to the list at once,
 * raises the patient's message count and pushes the updated record again.
 */
package com.valtevia.healthsnaps.view;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtevia.healthsnaps.BaseActivity;
import com.valtevia.healthsnaps.PatientService;
import com.valtevia.healthsnaps.R;
import com.valtevia.healthsnaps.adapter.MessagingAdapter;
import com.valtevia.healthsnaps.util.MessageUtils;
import com.valtevia.healthsnaps.util.SendMessageUtils;

import java.io.IOException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagingView extends BaseActivity {

    private static final String TAG = MessagingView.class.getSimpleName();

    // MessagingAdapter Reference
    private MessagingAdapter mAdapter;
    private static final int NUM_LIST_ITEMS = 100;
    private Context mContext;
    private TextView mDisplayText;
    private EditText sendText;
    private ImageView mCloseButton;
    private ImageButton sendButton;
    PatientService patientService;
    boolean isBound = false;
    private RecyclerView list;
    /**
     * Shared by the connection callback, the send handler and each updatePatient task; it stays
     * null if the "patient" extra cannot be parsed.
     */
    private JSONObject patient;
    private String patientID;
    private String patientName;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            PatientService.MyBinder binder = (PatientService.MyBinder) service;
            patientService = binder.getService();
            isBound = true;

            //update the messages for this call
            patientService.editPatient(patient); // update the patient so we have a reference to it in the future.
            URL messageURL = MessageUtils.buildUrl();
            patientService.messageQuery(messageURL, patientID);

            Log.d(TAG, "onServiceConnected: yoyo" + patientID );
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            patientService = null;
            isBound = false;
        }
    };

    // takes in the first message list and creates the view
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                // Builds a whole new adapter from the service's list on each broadcast, replacing
                // any rows added locally by the send button.
                JSONArray messageList = patientService.getMessageList();
                createMessageList(messageList);

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_messaging);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // get the id of the clicked on user
        Intent intentThatStartedThisActivity = getIntent();
        patientID = intentThatStartedThisActivity.getStringExtra("patientID");
        // Defaults to an empty name, which the adapter receives if the patient JSON lacks
        // document.FirstName.
        patientName = "";
        try {
            patient = new JSONObject(intentThatStartedThisActivity.getStringExtra("patient"));

            Log.d(TAG, "onCreate: nana" + patient);
            // A missing "document" or "FirstName" throws JSONException, which skips the title, the
            // count reset and the update push that follow.
            patientName = patient.getJSONObject("document").getString("FirstName");

            TextView nameText = findViewById(R.id.messagingName);
            nameText.setText(patientName);

            // set the message count to 0
            patient.getJSONObject("document").put("MessagesForTherapist", 0);

            // The count set to 0 above goes to the database through this task, which copies the
            // document when it is constructed, here after the reset.
            URL updatePatientUrl = MessageUtils.buildUpdateURL(patient.getString("documentID"));
            new updatePatient().execute(updatePatientUrl);


        } catch (JSONException e) {

        }


        Log.d(TAG, "onCreate: yoyo" + patientID );

        mContext = this;

        //when activity is being viewed bind the service
        Intent intent = new Intent(mContext, PatientService.class);
        // Binds here and again in onResume; onPause unbinds.
        mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Register mMessageReceiver to receive messages.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mMessageReceiver,
                new IntentFilter("message-list-loaded"));

        sendText = findViewById(R.id.messageEditText);
        mCloseButton = findViewById(R.id.close_messaging_button);

        mCloseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });

        sendButton = findViewById(R.id.sendMessageButton);
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String text = sendText.getText().toString();

                // mAdapter is set only by createMessageList, so sending stays disabled until the
                // first message list has arrived.
                if (isBound && mAdapter != null && text.length() > 0) { //make sure the service is bound, the message list is shown and that message is not zero length

                    URL sendMessageURL = SendMessageUtils.buildUrl();
                    sendMessage task = new sendMessage(text);
                    task.execute(sendMessageURL);

                    // Runs right after the send task starts, without waiting for its result;
                    // sendMessage's onPostExecute does nothing, so the added row stays whatever
                    // the server returns.
                    try {

                        // add message to recycler view so it looks kind of snappy
                        JSONObject docData = new JSONObject().put("Message",text).put("From","therapist");
                        // Uses the documentID/document nesting with From "therapist", and the
                        // literal documentID "new" since no server ID exists yet.
                        JSONObject newMessage = new JSONObject().put("documentID","new").put("document",docData);


                        mAdapter.addMessageToList(newMessage);
                        // getItemCount() already includes the new row, so 5 rows scroll to
                        // position 4, the new message.
                        list.scrollToPosition(mAdapter.getItemCount() - 1);
                        sendText.setText("");

                        // update the patient object, then call the patient service to update itself.
                        int messagesForPatient;
                        if(patient.getJSONObject("document").has("MessagesForPatient")) {
                           // getString turns a stored number into text, so a stored 2 becomes "2",
                           // parses to 2, and 3 is written back.
                           messagesForPatient = Integer.parseInt(patient.getJSONObject("document").getString("MessagesForPatient"));
                        } else {
                            messagesForPatient = 0;
                        }
                        patient.getJSONObject("document").put("MessagesForPatient", messagesForPatient + 1);
                        // The service gets the raised count before the update task starts, keeping
                        // its copy in step with the one pushed below.
                        patientService.editPatient(patient);

                        // push the updated patient document to the database.
                        URL updatePatientUrl = MessageUtils.buildUpdateURL(patient.getString("documentID"));
                        new updatePatient().execute(updatePatientUrl);
                    } catch (JSONException e) {}


                }

            }});

    }

    public void createMessageList(JSONArray messageList) {

        list = findViewById(R.id.messaging_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        list.setLayoutManager(layoutManager);
        list.setHasFixedSize(true);
        mAdapter = new MessagingAdapter(messageList, mContext, patientName);
        list.setAdapter(mAdapter);
        // Scrolls to the last index so the newest message is visible: 8 messages scroll to
        // position 7.
        list.scrollToPosition(messageList.length() - 1);
        mAdapter.notifyDataSetChanged();

    }

    @Override
    public void onResume(){
        super.onResume();
        //when activity is being viewed bind the service
        Intent intent = new Intent(mContext, PatientService.class);
        // Binds each time the activity returns to the front, which triggers onServiceConnected and
        // a fresh message query.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause(){
        super.onPause();
        //when activity is not being viewed put it back into the background and un bind it
        if(isMyServiceRunning(PatientService.class)){
            unbindService(serviceConnection);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate so the receiver stops getting list broadcasts after
        // the activity is gone.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
        // Dropping the adapter lets it release its own binding to the service.
        ((RecyclerView) findViewById(R.id.messaging_recycler_view)).setAdapter(null);
    }

    // ToDo: maybe move this to utilities
    // Function to check if our service is running
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; a match is made by comparing fully
        // qualified class names.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // ToDo: maybe move this class to the util package if it starts getting bulky
    public class updatePatient extends AsyncTask<URL, Void, String> {
        // Taken when the task is created, while the main thread may still change the document.
        private final String document = String.valueOf(patient.optJSONObject("document"));

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(URL... params) {
            URL url = params[0];
            String response = null;
            try {
                // Parses the snapshot string back into a JSONObject on the background thread; a
                // parse failure or IOException leaves the response null.
                response = MessageUtils.getResponseFromUpdateUrl(url, new JSONObject(document), MessagingView.this);
            } catch (JSONException e) {

            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {

            // The response is checked but not used, so a failed update shows nothing to the user.
            if (response != null && !response.equals("")) {

            }
        }
    }

    public class sendMessage extends AsyncTask<URL, Void, String>
    {
        /**
         * Holds the text captured when the send button was pressed, so clearing the input box
         * afterwards does not change what is sent.
         */
        private String nMessage;

        public sendMessage(String message) {
            this.nMessage = message;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(URL... params) {
            URL url = params[0];
            String response = null;
            try {
                // Sends the message text with the patientID read from the intent extra; an
                // IOException is only printed and returns null.
                response = SendMessageUtils.getResponseFromHttpUrl(url, this.nMessage, patientID, MessagingView.this);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {

            if (response != null && !response.equals("")) {

            }
        }
    }
}
