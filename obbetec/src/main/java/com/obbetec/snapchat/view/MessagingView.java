/*
 * Chat screen for one patient, built from the "patientID" and "patient" JSON passed in the
 * launching intent. On open it shows the patient's first name, sets "MessagesForTherapist" to 0
 * and uploads the patient document through updatePatient. When the service connects, the activity
 * gives it the patient and starts a message query for patientID. The resulting
 * "message-list-loaded" broadcast reads the list from the service and builds the RecyclerView.
 * Sending a message starts a sendMessage upload, adds a local copy to the adapter, increments
 * "MessagesForPatient" and uploads the patient document again.
 */
package com.obbetec.snapchat.view;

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

import com.obbetec.snapchat.BaseActivity;
import com.obbetec.snapchat.PatientService;
import com.obbetec.snapchat.R;
import com.obbetec.snapchat.adapter.MessagingAdapter;
import com.valtevia.healthsnaps.util.MessageUtils;
import com.valtevia.healthsnaps.util.SendMessageUtils;

import java.io.IOException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagingView extends BaseActivity {
    private static final String TAG = MessagingView.class.getSimpleName();
    private Context mContext;
    private MessagingAdapter mAdapter;
    PatientService patientService;
    boolean isBound = false;
    private static final int NUM_LIST_ITEMS = 100;
    private TextView mDisplayText;
    private EditText sendText;
    private ImageButton sendButton;
    private ImageView mCloseButton;
    /**
     * Taken from the intent extra; used for the service's message query and for every sendMessage
     * upload.
     */
    private String patientID;
    private JSONObject patient;
    /**
     * Set by createMessageList, so it stays unset until the first message broadcast. The send
     * button therefore also requires mAdapter before it scrolls the list.
     */
    private RecyclerView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_messaging);
        // Pans the window to keep the focused message box above the soft keyboard instead of
        // resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Get the Intent that started this activity and extract the string
        Intent intentThatStartedThisActivity = getIntent();
        patientID = intentThatStartedThisActivity.getStringExtra("patientID");
        try {
            patient = new JSONObject(intentThatStartedThisActivity.getStringExtra("patient"));
            Log.d(TAG, "onCreate: nana" + patient);
            String name = patient.getJSONObject("document").getString("FirstName");
            TextView nameText = findViewById(R.id.messagingName);
            nameText.setText(name);
            // The count must be zeroed before the next line creates updatePatient, because that
            // task copies the document when it is constructed.
            patient.getJSONObject("document").put("MessagesForTherapist", 0);
            URL updatePatientUrl = MessageUtils.buildUpdateURL(patient.getString("documentID"));
            new updatePatient().execute(updatePatientUrl);
        }catch (JSONException e){
        }


        Log.d(TAG, "onCreate: yoyo" + patientID);
        mContext = this;
        Intent intent = new Intent(mContext, PatientService.class);
        // Binding here means a connection, and with it the first message query, can start before
        // onResume also binds.
        mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        LocalBroadcastManager.getInstance(mContext).registerReceiver(mMessageReceiver, new IntentFilter("message-list-loaded"));

        sendText = findViewById(R.id.messageEditText);

        mCloseButton = findViewById(R.id.close_messaging_button);
        mCloseButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick (View v){
                finish();
            }
        });

        sendButton = findViewById(R.id.sendMessageButton);
        sendButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick (View v){
                String text = sendText.getText().toString();
                // Empty text, or a send while not bound to the service or before the message list
                // is shown, does nothing.
                if (isBound && mAdapter != null && text.length() > 0) {
                    URL sendMessageURL = SendMessageUtils.buildUrl();
                    // The upload runs in the background while the message is added to the list at
                    // once, without waiting for a server response.
                    sendMessage task = new sendMessage(text);
                    task.execute(sendMessageURL);
                    try {
                        JSONObject  docData = new JSONObject().put("Message", text)
                                .put("From", "therapist");
                        // Wraps the text in the same documentID/document shape that the patient
                        // object uses.
                        JSONObject newMessage = new JSONObject().put("documentID", "new")
                                .put("document", docData);
                        mAdapter.addMessageToList(newMessage);
                        // After the append the new message is the last row, at index
                        // getItemCount() - 1.
                        list.scrollToPosition(mAdapter.getItemCount() - 1);
                        sendText.setText("");
                        int messagesForPatient = 0;
                        if(patient.getJSONObject("document").has("MessagesForPatient")) {
                            // getString also returns numbers as text, so a stored 2 or "2" parses
                            // to 2 and is written back as 3.
                            messagesForPatient = Integer.parseInt(patient.getJSONObject("document").getString("MessagesForPatient"));
                        }
                        patient.getJSONObject("document").put("MessagesForPatient", messagesForPatient + 1);
                        // The service's copy of the patient is updated first, and then the same
                        // document is uploaded.
                        patientService.editPatient(patient);
                        URL updatePatientUrl = MessageUtils.buildUpdateURL(patient.getString("documentID"));
                        new updatePatient().execute(updatePatientUrl);
                    }catch (JSONException e){
                    }

                }
            }
        });
    }

    /**
     * Each broadcast replaces the adapter with one built from the full list. The adapter also
     * receives the name shown in the header, which onCreate set from the patient's FirstName.
     */
    public void createMessageList(JSONArray messageList) {
        list = findViewById(R.id.messaging_recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        list.setLayoutManager(layoutManager);

        list.setHasFixedSize(true);

        mAdapter = new MessagingAdapter(messageList, mContext,
                ((TextView) findViewById(R.id.messagingName)).getText().toString());
        list.setAdapter(mAdapter);

        // Scrolls to the newest message, the last index of the array.
        list.scrollToPosition(messageList.length() - 1);

        mAdapter.notifyDataSetChanged();

    }

    @Override
    public void onResume() {
        super.onResume();
        Intent intent = new Intent(mContext, PatientService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }


    @Override
    public void onPause() {
        super.onPause();
        // The activity unbinds only when the service appears among the running services, matched
        // by class name.
        if(isMyServiceRunning(PatientService.class)) {
            unbindService(serviceConnection);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
        // Dropping the adapter lets it release its own binding to the service.
        ((RecyclerView) findViewById(R.id.messaging_recycler_view)).setAdapter(null);
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            PatientService.MyBinder myBinder = (PatientService.MyBinder) service;
            patientService = myBinder.getService();
            isBound = true;
            // The service gets this screen's patient before the query starts; the results arrive
            // later through the "message-list-loaded" broadcast.
            patientService.editPatient(patient);
            URL messageURL = MessageUtils.buildUrl();
            patientService.messageQuery(messageURL, patientID);
            Log.d(TAG, "onServiceConnected: yoyo" + patientID);

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            patientService = null;
            isBound = false;
        }



    };

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JSONArray messageList = patientService.getMessageList();
            createMessageList(messageList);
        }
    };

    /**
     * Sends the patient's "document" to the update URL off the main thread. The document is taken
     * when the task is created, so later edits wait for the next update; the response is not used.
     */
    public class updatePatient extends AsyncTask<URL, Void, String> {
        /**
         * String.valueOf turns a missing document into "null"; parsing that in doInBackground
         * throws JSONException, so no update is sent.
         */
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
                response = MessageUtils.getResponseFromUpdateUrl(url, new JSONObject(document), MessagingView.this);
            }catch (JSONException e){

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


    /**
     * Posts one message for patientID off the main thread; an IOException is printed and the
     * response is not used.
     */
    public class sendMessage extends AsyncTask<URL, Void, String> {
        private String nMessage;

        public sendMessage(String message){
            // The text is stored at construction, so clearing the edit box right after the task
            // starts does not change what is sent.
            nMessage = message;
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
                response = SendMessageUtils.getResponseFromHttpUrl(url, nMessage, patientID, MessagingView.this);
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
