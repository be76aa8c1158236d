/*
 * Shows the therapist's patients in a searchable, sorted list and adds new patients through a
 * dialog that starts a chain of background network tasks. Every resume binds PatientService. Once
 * connected, the list is built at once if the service already has patients; otherwise a local
 * "patient-list-loaded" broadcast triggers the build later. The search box filters the service's
 * full list into the adapter. The add dialog's EditText references are stored in fields that later
 * tasks read on background threads. The progress dialog shown on submit is a shared field that the
 * tasks dismiss when they finish or fail.
 */
package com.obbetec.snapchat.fragment;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.obbetec.snapchat.PatientService;
import com.obbetec.snapchat.R;
import com.obbetec.snapchat.adapter.PatientListAdapter;
import com.valtevia.healthsnaps.util.CreatePatientUtils;
import com.obbetec.snapchat.view.PatientProfileView;

import java.io.IOException;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientListFragment extends BaseFragment {

    private static final String TAG = PatientListFragment.class.getSimpleName();

    /**
     * Root layout of the fragment. Its context is used for binding, toasts, preferences and
     * starting activities, so it must be set before any of those run.
     */
    private ViewGroup mMainLayout;
    /**
     * The container passed in at view creation. It is only used to give the list's layout manager
     * a context.
     */
    private ViewGroup mContainer;
    private ImageView addPatientButton;
    /**
     * The four add-dialog fields are assigned when the dialog's add button is touched. The
     * background tasks then read their text, so they hold whatever the last submitted dialog
     * contained.
     */
    private EditText addUserEmail;
    private EditText addUserFirstName;
    private EditText addUserLastName;
    private EditText addUserPhoneNumber;
    /**
     * Created on submit and dismissed by whichever task ends the chain or fails. Each submit
     * replaces it with a new dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Keeps a second add dialog from showing while one is open. The dialog's dismiss listener sets
     * it back to false.
     */
    private boolean dialogOpen;
    private EditText editTextSearch;
    /**
     * Slide distance in pixels for the side panel; getDimension already converts the dimension
     * resource to pixels.
     */
    private float mSidebarWidth;

    /**
     * Set when the connection is made and set to null on disconnect. The filter, the broadcast
     * receiver and addPatientObject all call into it, so they rely on the connection being live.
     */
    PatientService patientService;
    boolean isBound = false;

    private PatientListAdapter mAdapter;
    private static final int NUM_LIST_ITEMS = 100;

    /**
     * Used by both bindService calls and by unbindService in onPause, so the same instance must be
     * passed each time.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The cast only succeeds when the service's binder is a PatientService.MyBinder; any
            // other binder type throws ClassCastException.
            PatientService.MyBinder binder = (PatientService.MyBinder) service;

            patientService = binder.getService();
            isBound = true;
            Log.d(TAG, "PatientList onServiceConnected: ");
            // A non-empty list means the service has already loaded, so the list can be built
            // without waiting for the broadcast.
            JSONArray approvedPatientsList = patientService.getPatientList();
            if (approvedPatientsList.length() > 0) {
                createPatientList(approvedPatientsList);
            } else {
                // Wait for the service to announce that the list has been loaded
                LocalBroadcastManager.getInstance(mMainLayout.getContext()).registerReceiver(mPatientListReceiver,
                        new IntentFilter("patient-list-loaded"));

            }
            // The watcher is attached only after connecting, because filter reads the list from
            // patientService, which is null before this point.
            editTextSearch.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Filters again with the whole current text on every change, so deleting
                    // characters widens the result again.
                    filter(editTextSearch.getText().toString());
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // After this, any call path that reaches patientService, such as typing in the search
            // box, would dereference null.
            patientService = null;
            isBound = false;
        }
    };

    public static PatientListFragment newInstance() {

        return new PatientListFragment();
    }

    @Override
    public int getLayoutResId() {

        return R.layout.fragment_patientlist;
    }

    @Override
    public void inOnCreateView(View parent, @Nullable ViewGroup container, Bundle savedInstanceState) {


        mMainLayout = (ViewGroup) findViewById(R.id.patientList_main_layout);
        // Width of the side panel, which showOrHideSidePanel uses as the open position.
        mSidebarWidth = getResources().getDimension(R.dimen.conversations_side_bar_width);

        mContainer = container;

        Log.i(TAG, "CONVERSATION FRAGMENT");

        // Pans the window so the focused field stays visible when the keyboard opens, instead of
        // resizing the layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Binds at view creation only when the service is already running. onResume binds again
        // without that check, using BIND_AUTO_CREATE.
        if (isMyServiceRunning(PatientService.class)) {
            Intent intent = new Intent(mMainLayout.getContext(), PatientService.class);
            getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        addPatientButton = (ImageView) findViewById(R.id.add_patient_button);
        dialogOpen = false;
        // onTouch fires for every MotionEvent of a gesture (down, move, up). A Dialog is built for
        // each event, but dialogOpen lets only the first one be shown until it is dismissed.
        addPatientButton.setOnTouchListener(new View.OnTouchListener() {
            // addPatientButton logic
            public boolean onTouch(View v, MotionEvent event) {
                final  Dialog dialog = new Dialog(mMainLayout.getContext());
                // A transparent window background lets the dialog layout's own shape show instead
                // of the default frame.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.dialog_add_patient);
                // This runs for any dismissal, whether from cancel, from a valid submit or from
                // the back key, so the button can open a dialog again afterwards.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialogOpen = false;
                    }
                });
                ImageView dialogButton = dialog.findViewById(R.id.addPatientButton);
                dialogButton.setOnTouchListener(new View.OnTouchListener() {
                    // addPatientButton logic
                    Context context = mMainLayout.getContext();
                    int duration = Toast.LENGTH_SHORT;
                    // Returned from onTouch. It is false when validation fails, so the event is
                    // reported as not consumed.
                    boolean handledHere = false;
                    public boolean onTouch(View v, MotionEvent event) {
                        handledHere = true;
                        // The views are looked up at touch time and kept in fragment fields, so
                        // the background tasks can still read their text after the dialog is
                        // dismissed.
                        addUserEmail = dialog.findViewById(R.id.addEmail);
                        addUserFirstName = dialog.findViewById(R.id.addFirstName);
                        addUserLastName = dialog.findViewById(R.id.addLastName);
                        addUserPhoneNumber = dialog.findViewById(R.id.addPhoneNumber);
                        // The checks run in order: first name, then last name, then email. The
                        // first empty field stops the check with its own toast, and the phone
                        // number is never required. For example, a filled first name with an empty
                        // last name shows "Please add a Last Name".
                        if (addUserFirstName.getText().toString().equals("")){
                            handledHere = false;
                            CharSequence text = "Please add a First Name";
                            Toast toast = Toast.makeText(context, text, duration);
                            toast.show();
                        } else if (addUserLastName.getText().toString().equals("")){
                            handledHere = false;
                            CharSequence text = "Please add a Last Name";
                            Toast toast = Toast.makeText(context, text, duration);
                            toast.show();
                        } else if (addUserEmail.getText().toString().equals("")){
                            handledHere = false;
                            CharSequence text = "Please add an email";
                            Toast toast = Toast.makeText(context, text, duration);
                            toast.show();
                        } else {
                            // Starts the creation chain. createUser leads to addToGroup and
                            // createPatientLog, then createPatientLog leads to addPatientObject,
                            // which leads to saveActivationCode and then sendActivationEmail. The
                            // progress dialog shown here is closed by addPatientObject, or with a
                            // toast where a step fails.
                            URL createUserUrl = CreatePatientUtils.createUserUrl();
                            // The task's doInBackground reads addUserEmail, which was assigned a
                            // few lines above.
                            new createUser().execute(createUserUrl);
                            dialog.dismiss();
                            progressDialog = new ProgressDialog(context);
                            progressDialog.setMessage("Please wait a moment.");
                            progressDialog.setTitle("Adding Patient");
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.show();
                            // The dialog cannot be cancelled, so only the tasks can close it. Each
                            // failure branch in the chain dismisses it before showing its toast.
                            progressDialog.setCancelable(false);
                        }
                        return handledHere;
                    }
                });
                Button cancelButton = dialog.findViewById(R.id.addPatientCancel);
                cancelButton.setOnTouchListener( new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        // Dismissing runs the dismiss listener, which clears dialogOpen.
                        dialog.dismiss();
                         return true;
                    }
                } );
                // Only the first touch event after a dismissal shows a dialog. Dialogs built by
                // later events of the same gesture are dropped without being shown.
                if (!dialogOpen) {
                    dialog.show();
                    dialogOpen = true;
                }
                // Every touch event is consumed, so no click handling on the button runs after
                // this listener.
                return true;
            }
        } );

        // The connection callback that attaches the search watcher arrives on the main thread
        // after this method returns, so this field is already set when it runs.
        editTextSearch = (EditText) findViewById(R.id.search_patient_list);
    }

    /**
     * Matching is a case-insensitive substring test on "FirstName LastName". For example, "ann s"
     * matches "Ann Smith". Entries missing document, FirstName or LastName are logged and left
     * out.
     */
    private void filter(String text) {
        //new array list that will hold the filtered data
        JSONArray filterdNames = new JSONArray();
        // Reads the full list on every call, so each search starts from all patients and not from
        // the previous result.
        JSONArray approvedPatientsList = patientService.getPatientList();
        //looping through existing elements
        for (int i = 0; i < approvedPatientsList.length(); i++) {
            //if the existing elements contains the search input
            try {
                JSONObject currPatient = approvedPatientsList.getJSONObject(i);
                // Builds "First Last" with one space, so a search that spans both names has to
                // include that space.
                String name = currPatient.getJSONObject("document").getString("FirstName")+" "+currPatient.getJSONObject("document").getString("LastName");
                if (name.toLowerCase().contains(text.toLowerCase())) {
                    //adding the element to filtered list
                    filterdNames.put(currPatient);
                }
            } catch (JSONException e) {
                Log.d(TAG, "bind: error" + e);
            }
        }

        // Typing before the list is built changes nothing, since there is no adapter yet.
        if (mAdapter != null) {
            // The adapter receives a new array of the matches. An empty search text matches every
            // readable entry.
            mAdapter.filterList(filterdNames);
        }
    }


    /**
     * Builds a new adapter each time it is called, from the connection callback or from the
     * receiver, so each call replaces the list shown. Entries that are not JSON objects are
     * skipped silently.
     */
    public void createPatientList(JSONArray approvedPatientsList){
        List<JSONObject> jsonValues = new ArrayList<JSONObject>();
        for (int i = 0; i < approvedPatientsList.length(); i++) {
            try {
                jsonValues.add(approvedPatientsList.getJSONObject(i));
            } catch (JSONException e) {

            }
        }
        // Sorts by first name using the comparator below, before the entries are handed to the
        // adapter.
        Collections.sort( jsonValues, new JSONComparator());
        // Wraps the sorted list back into a JSONArray, the type the adapter takes.
        JSONArray sortedApprovedPatientsList = new JSONArray(jsonValues);

        RecyclerView browseList = (RecyclerView) findViewById(R.id.patientList_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContainer.getContext());
        browseList.setLayoutManager(layoutManager);
        // Tells the RecyclerView that content changes do not change its own size, which lets it
        // skip relayout when items change.
        browseList.setHasFixedSize(true);

        mAdapter = new PatientListAdapter(sortedApprovedPatientsList, mMainLayout.getContext());

        browseList.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }
    /**
     * Shows or hides the side-bar, depending on its state, with a slide animation.
     */
    private void showOrHideSidePanel() {
        // The panel toggles only at its two rest positions. For example, with a width of 240, a
        // translation of 0 animates to 240 and 240 animates to 0, while a value mid-animation such
        // as 120 matches neither, so the call does nothing.
        float state = mMainLayout.getTranslationX();

        if (state == 0.0f || state == mSidebarWidth) {
            mMainLayout.animate().translationX(state == 0.0f ? mSidebarWidth : 0.0f)
                    .setDuration(300);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // BIND_AUTO_CREATE creates the service if it is not running. The connection callback then
        // rebuilds the list or registers the receiver.
        Intent intent = new Intent(mMainLayout.getContext(), PatientService.class);
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Unbind from the service
        if (isMyServiceRunning(PatientService.class)) {
            // Unbinds only when the service is running, matching the conditional bind at view
            // creation. The bind from onResume is always made, whatever this check finds.
            getActivity().unbindService(serviceConnection);
        }
        // The next resume binds again, and its connection registers the receiver again if the
        // list is still empty.
        LocalBroadcastManager.getInstance(mMainLayout.getContext()).unregisterReceiver(mPatientListReceiver);

    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        // Scans the running services and compares fully qualified class names. Integer.MAX_VALUE
        // asks for every running service the system will report.
        ActivityManager manager = (ActivityManager) mMainLayout.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Registered from the connection callback only when the service's list was empty. It rebuilds
     * the list from the service when the load is announced.
     */
    private BroadcastReceiver mPatientListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // patientService is set here because the receiver is only registered after a
            // connection.
            JSONArray approvedPatientsList = patientService.getPatientList();
            createPatientList(approvedPatientsList);
            Log.d(TAG, "onReceive: session patient List reciever");

        }
    };

    /**
     * Orders patients by first name; patients that cannot be read compare as equal.
     */
    class JSONComparator implements Comparator<JSONObject> {

        @Override
        public int compare(JSONObject a, JSONObject b) {
            // Stays 0 when either side lacks document or FirstName, so such entries keep no
            // defined order relative to the others.
            int result = 0;

            try {
                String valA = a.getJSONObject("document").getString("FirstName");
                String valB = b.getJSONObject("document").getString("FirstName");
                // String.compareTo is case-sensitive and compares UTF-16 values, so "Zoe" sorts
                // before "adam".
                result = valA.compareTo(valB);
            }
            catch (JSONException e) {
            }

            return result;
        }
    }

    /**
     * Creates the user account, then adds it to the group and creates its patient log.
     */
    public class createUser extends AsyncTask<URL, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(URL... params) {
            URL url = params[0];
            String response = null;

            try {
                Log.d(TAG, "doInBackground: wawa " + addUserEmail);
                // The email is read from the dialog field on the background thread. IOException
                // leaves response null, which onPostExecute treats as a failure.
                response = CreatePatientUtils
                        .getResponseFromCreateUserUrl(url, addUserEmail.getText().toString(), mMainLayout.getContext());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        /**
         * @param response - String containing results from the query.
         */
        @Override
        protected void onPostExecute(String response) {

            // A null or empty response ends the chain: the progress dialog is dismissed and the
            // user is told to try again.
            if (response != null && !response.equals("")) {
                try {
                    Log.d(TAG, "onPostExecute: tata " + response );
                    // The response is expected to look like {"user": {"user_id": ...}}. On a parse
                    // failure no later task is started.
                    JSONObject jsonObject = new JSONObject(response);
                    jsonObject = jsonObject.getJSONObject("user");
                    // The new user's id is passed to both follow-up tasks.
                    String newPatientID = jsonObject.getString("user_id");
                    Log.d(TAG, "onPostExecute: tata " + newPatientID );
                    URL addToGroupURL = CreatePatientUtils.addToGroupUrl();
                    // With AsyncTask's default serial executor, addToGroup and createPatientLog
                    // run one at a time in the order submitted. Only createPatientLog continues
                    // the chain; the group step's result does not affect it.
                    new addToGroup(newPatientID).execute(addToGroupURL);
                    URL createPatientLogUrl = CreatePatientUtils.createPatientLogUrl();
                    new createPatientLog(newPatientID).execute(createPatientLogUrl);
                } catch (Throwable t) {
                    Log.e(TAG, "getMessages: tata", t);
                    Log.e("My App", "Could not parse malformed JSON: \"" + response + "\"");
                    // Any failure while parsing the response or starting the next tasks ends the
                    // chain here.
                    progressDialog.dismiss();
                    Toast.makeText(mMainLayout.getContext(), "Adding the patient failed. Try again.", Toast.LENGTH_LONG).show();
                }
            } else {
                progressDialog.dismiss();
                Toast.makeText(mMainLayout.getContext(), "Adding the patient failed. Try again.", Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Sends the new user's id to the group endpoint. Its result decides nothing later in the
     * chain.
     */
    public class addToGroup extends AsyncTask<URL, Void, String> {
        String newPatientID;

        public addToGroup (String patientID){
            newPatientID = patientID;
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
                response = CreatePatientUtils
                        .getResponseFromAddToGroupUrl(url, newPatientID);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        /**
         * @param response - String containing results from the query.
         */
        @Override
        protected void onPostExecute(String response) {

            if (response != null && !response.equals("")) {
            }
        }
    }



    /**
     * Creates the patient log document for the new user and passes its "document_id" on with the
     * user id.
     */
    public class createPatientLog extends AsyncTask<URL, Void, String> {
        private String newID;

        public createPatientLog (String newPatientID){
            newID = newPatientID;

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
                response = CreatePatientUtils
                        .getResponseFromCreatePatientLogUrl(url, newID, mMainLayout.getContext());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        /**
         * @param response - String containing results from the query.
         */
        @Override
        protected void onPostExecute(String response) {

            if (response != null && !response.equals("")) {
                try {
                JSONObject jsonObject = new JSONObject(response);
                // A response without "document_id" throws, which goes to the catch below,
                // dismisses the progress dialog and shows the failure toast.
                String newPatientLogID = jsonObject.getString("document_id");

                URL createPatientObjectUrl = CreatePatientUtils.addPatientObjectUrl();

                // Passes both ids, so the patient record can point at its log.
                new addPatientObject(newID, newPatientLogID).execute(createPatientObjectUrl);

            } catch (Throwable t) {
                Log.e(TAG, "getMessages: ", t);
                Log.e("My App", "Could not parse malformed JSON: \"" + response + "\"");
                progressDialog.dismiss();
                Toast.makeText(mMainLayout.getContext(), "Adding the patient failed. Try again.", Toast.LENGTH_LONG).show();
            }

            } else {
                progressDialog.dismiss();
                Toast.makeText(mMainLayout.getContext(), "Adding the patient failed. Try again.", Toast.LENGTH_LONG).show();
            }
        }
    }

    public class addPatientObject extends AsyncTask<URL, Void, String> {
        private String newID;
        private String newLogID;
        /**
         * Kept after doInBackground so that onPostExecute can put the same record into the profile
         * intent.
         */
        private JSONObject newPateint;

        public addPatientObject (String newPatientID, String logID){
            newID = newPatientID;
            newLogID = logID;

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
                String pattern = "yyyy-MM-dd";

                Date cDate = new Date();
                // A date-only string formatted in the device's default time zone, stored as the
                // new patient's LastActive.
                String fDate = new SimpleDateFormat(pattern).format(cDate);
                URL saveActivationCodeURL = CreatePatientUtils.saveActivationCodeUrl();
                // Queues the activation-code step with the email before the patient record is
                // posted. That step does not wait for this task's result.
                new saveActivationCode(addUserEmail.getText().toString()).execute(saveActivationCodeURL);
                Context mContext = mMainLayout.getContext();
                SharedPreferences sharedPref = mContext.getSharedPreferences("sessionData", Context.MODE_PRIVATE);
                // Missing session values fall back to "none", so a patient created without a
                // stored session gets "none" for the therapist and clinic ids.
                String therapistID = sharedPref.getString("therapistID", "none");
                String clinicID = sharedPref.getString("clinicID", "none");
                // New patients start with every status flag false, and the record is sent as a
                // JSON string.
                newPateint = new JSONObject()
                        .put("PatientID", newID)
                        .put("FirstName", addUserFirstName.getText().toString())
                        .put("LastName", addUserLastName.getText().toString())
                        .put("Email", addUserEmail.getText().toString())
                        .put("patientLogID", newLogID)
                        .put("PhoneNumber", addUserPhoneNumber.getText().toString())
                        .put("clinicID", clinicID)
                        .put("therapistID", therapistID)
                        .put("GoalsSet", false)
                        .put("Discharged", false)
                        .put("Deleted", false)
                        .put("LastActive", fDate)
                        .put("Activated", false);

                response = CreatePatientUtils
                        .getResponseFromCreatePatientUrl(url, newPateint.toString(), mMainLayout.getContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        /**
         * @param response - String containing results from the query.
         */
        @Override
        protected void onPostExecute(String response) {

            // Any non-empty response is taken as success before it is parsed.
            if (response != null && !response.equals("")) {
                // The progress dialog is dismissed here when the record request returns a
                // non-empty response, and below with a toast when it does not.
                progressDialog.dismiss();


                try {
                    Class<PatientProfileView> destinationActivity = PatientProfileView.class;
                    Intent startChildActivityIntent =
                            new Intent(mMainLayout.getContext(), destinationActivity);
                    JSONObject patientToProfile = new JSONObject()
                            .put("documentID", new JSONObject(response).getString("document_id"));
                    patientService.getAllPatients();

                    // Wraps the record under "document", the same shape that filter and the
                    // comparator read, next to its "documentID".
                    patientToProfile.put("document", newPateint);
                    startChildActivityIntent
                            .putExtra("patient", patientToProfile.toString());
                    startChildActivityIntent
                            .putExtra("name", addUserFirstName.getText().toString());

                    // Opens the new patient's profile with the wrapped record and the first name
                    // as extras.
                    mMainLayout.getContext().startActivity(startChildActivityIntent);

                } catch (Throwable t) {
                    Log.e(TAG, "getMessages: ", t);
                    Log.e("My App", "Could not parse malformed JSON: \"" + response + "\"");
                }
            } else {
                progressDialog.dismiss();
                Toast.makeText(mMainLayout.getContext(), "Adding the patient failed. Try again.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Makes a six-digit code, queues the email that carries it, then saves the code against the
     * patient's email.
     */
    public class saveActivationCode extends AsyncTask<URL, Void, String> {
        String newEmail;

        public saveActivationCode(String email){
            newEmail = email;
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

                String digits = "1234567890";

                StringBuilder sb = new StringBuilder(6);

                SecureRandom rnd = new SecureRandom();

                // The loop runs until exactly six characters are appended. The code stays a
                // String, so a leading zero is kept.
                while (sb.length() < 6) { // length of the random string.
                    // nextFloat is in [0, 1), so the index is 0 to 9 and every digit is equally
                    // likely. For example, 0.37 × 10 = 3.7, which truncates to index 3, the
                    // character '4'.
                    int index = (int) (rnd.nextFloat() * digits.length());
                    sb.append(digits.charAt(index));
                }
                String finalCode = sb.toString();

                URL activationEmailURL = CreatePatientUtils.sendActivationEmailUrl();
                // The email task is queued before the code is saved, so the two requests do not
                // depend on each other's result.
                new sendActivationEmail(finalCode).execute(activationEmailURL);
                response = CreatePatientUtils
                        .getResponseFromSaveActivationCode(url, newEmail, finalCode);

            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        /**
         * @param response - String containing results from the query.
         */
        @Override
        protected void onPostExecute(String response) {

            if (response != null && !response.equals("")) {
            }
        }
    }

    /**
     * Sends the activation code together with the phone number, email and first name, read from
     * the dialog fields when the task runs.
     */
    public class sendActivationEmail extends AsyncTask<URL, Void, String> {
        String activationCode;

        public sendActivationEmail(String code){
            activationCode = code;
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
                // The phone number may be empty, because the add dialog does not require it.
                response = CreatePatientUtils
                        .getResponseSendEmailUrl(url, addUserPhoneNumber.getText().toString(), activationCode,
                                addUserEmail.getText().toString(), addUserFirstName.getText().toString());

            } catch (IOException e) {
                e.printStackTrace();
            }
             return response;
        }

        /**
         * @param response - String containing results from the query.
         */
        @Override
        protected void onPostExecute(String response) {

            if (response != null && !response.equals("")) {
            }
        }
    }

}
