/*
 * Shows patients from a bound PatientService and runs a chain of network tasks that create a new
 * patient. The list is built when the service connects: at once if the service's list already has
 * entries, or later when a "patient-list-loaded" local broadcast arrives. The search box filters
 * the list again on every edit. Adding a patient starts at a dialog whose text fields are kept in
 * this fragment's fields, because each later task reads them. The chain runs createUser, then
 * addToGroup and createPatientLog, then addPatientObject, which starts saveActivationCode, which
 * starts sendActivationEmail, and one shared progress dialog covers it until a step closes it.
 */
package com.valtevia.healthsnaps.fragment;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.valtevia.healthsnaps.PatientService;
import com.valtevia.healthsnaps.R;
import com.valtevia.healthsnaps.adapter.PatientListAdapter;
import com.valtevia.healthsnaps.util.CreatePatientUtils;
import com.valtevia.healthsnaps.view.PatientProfileView;

import java.io.IOException;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientListFragment extends BaseFragment {

    private static final String TAG = PatientListFragment.class.getSimpleName();
    private PatientListAdapter mAdapter;
    /**
     * Set in onServiceConnected and set to null on disconnect. filter, the list receiver and
     * addPatientObject all go through it, so they expect the connection to be up when they run.
     */
    PatientService patientService;
    /**
     * True from connect to disconnect. Whether onPause unbinds depends on isMyServiceRunning, not
     * on this flag.
     */
    boolean isBound = false;
    private ImageView addPatientButton;
    /**
     * These four fields are filled from the add dialog each time its add button is touched. The
     * background tasks read their text after the dialog is dismissed, and a dismissed dialog's
     * views keep what was entered.
     */
    private EditText addUserFirstName;
    private EditText addUserLastName;
    private EditText addUserEmail;
    private EditText addUserPhoneNumber;
    /**
     * Shared by every task in the creation chain. It is created once the add button passes
     * validation, and each failure branch and the final step dismiss it.
     */
    private ProgressDialog progressDialog;
    private EditText editTextSearch;
    /**
     * Keeps the add dialog to one at a time. Touch listeners fire for each event of a gesture, so
     * without this flag one tap could show several dialogs. The dialog's dismiss listener clears
     * it.
     */
    private boolean dialogOpen;
    /**
     * Target translation in pixels for showOrHideSidePanel, read from a dimension resource.
     */
    private float mSidebarWidth;
    private ViewGroup mMainLayout;
    /**
     * Parent passed to inOnCreateView. Only its context is used, for the list's layout manager,
     * because createPatientList may run later from a service callback.
     */
    private ViewGroup mContainer;
    private static final int NUM_LIST_ITEMS = 100;


    public static PatientListFragment newInstance() {
        return new PatientListFragment();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_patientlist;
    }

    @Override
    public void inOnCreateView(final View inflatedView, @Nullable ViewGroup container, Bundle savedInstanceState) {

        // Main patient list layout
        mMainLayout = (ViewGroup) findViewById(R.id.patientList_main_layout);

        // Side panel width
        mSidebarWidth = getResources().getDimension(R.dimen.conversations_side_bar_width);

        mContainer = container;

        Log.i(TAG,"CONVERSATION FRAGMENT");
        // Binds here only when the service is already running. onResume binds again with
        // BIND_AUTO_CREATE either way, which creates the service if needed.
        if (isMyServiceRunning(PatientService.class)) {
            Intent intent = new Intent(mMainLayout.getContext(), PatientService.class);
            getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        addPatientButton = (ImageView) findViewById(R.id.add_patient_button);
        dialogOpen = false;
        // A new dialog is built on every touch event, but it is shown only while dialogOpen is
        // false.
        addPatientButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final Dialog dialog = new Dialog(mMainLayout.getContext());
                dialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.dialog_add_patient);
                // Touches outside do not close it. Back and the two buttons still dismiss it, and
                // every dismiss clears dialogOpen through the listener below.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        dialogOpen = false;
                    }
                });
                Button dialogButton = dialog.findViewById(R.id.addPatientButton);
                dialogButton.setOnTouchListener(new View.OnTouchListener() {
                    Context context = mMainLayout.getContext();
                    int duration = Toast.LENGTH_SHORT;
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Kept in fields, not locals, because createUser, addPatientObject,
                        // saveActivationCode and sendActivationEmail read them later.
                        addUserEmail = dialog.findViewById(R.id.addEmail);
                        addUserFirstName = dialog.findViewById(R.id.addFirstName);
                        addUserLastName = dialog.findViewById(R.id.addLastName);
                        addUserPhoneNumber = dialog.findViewById(R.id.addPhoneNumber);
                        Toast toast;
                        // Checks run in order: first name, last name, email. The first empty one
                        // shows its toast and stops. Only an exactly empty string fails, so a
                        // single space passes. Phone number is not checked, so an empty one is
                        // sent as an empty string.
                        if(addUserFirstName.getText().toString().equals("")){
                            CharSequence text = "Please add a First Name";
                            toast = Toast.makeText(context, text, duration);
                            toast.show();
                            return false;
                        }
                        if(addUserLastName.getText().toString().equals("")){
                            CharSequence text = "Please add a Last Name";
                            toast = Toast.makeText(context, text, duration);
                            toast.show();
                            return false;
                        }
                        if(addUserEmail.getText().toString().equals("")){
                            CharSequence text = "Please add an email";
                            toast = Toast.makeText(context, text, duration);
                            toast.show();
                            return false;
                        }else {
                            // Starts the chain. The non-cancelable progress dialog below is
                            // dismissed in createUser (on "emailInUse"), in addPatientObject (on
                            // a non-empty response), or with a toast where a step fails.
                            URL createUserUrl = CreatePatientUtils.createUserUrl();
                            new createUser().execute(createUserUrl);
                            dialog.dismiss();
                            // Created after the task is started. createUser's result is delivered
                            // on the main thread only after this handler returns, so the dialog
                            // exists by the time the task dismisses it.
                            progressDialog = new ProgressDialog(context);
                            progressDialog.setMessage("Please wait a moment.");
                            progressDialog.setTitle("Adding Patient");
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.show();
                            // From here on only the tasks can close the spinner.
                            progressDialog.setCancelable(false);
                        }
                        return true;
                    }
                });
                Button cancelButton = dialog.findViewById(R.id.addPatientCancel);
                cancelButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        dialog.dismiss();
                        return true;
                    }
                });


                if (dialogOpen == false){
                    dialog.show();
                    dialogOpen = true;
                }
                return true;
            }
        });
        // Its text watcher is attached in onServiceConnected, since filtering needs the service's
        // list.
        editTextSearch = (EditText) findViewById(R.id.search_patient_list);



    }

    /**
     * Rebuilds the shown list from the service's full list, keeping entries whose "FirstName
     * LastName" contains the text, ignoring case. For example, "n sm" matches Ann Smith through
     * "ann smith", and empty text matches every entry. Entries missing document, FirstName or
     * LastName are logged and left out. Matches keep the service's order, not the first-name sort
     * from createPatientList.
     */
    private void filter(String text){
        JSONArray filterdNames = new JSONArray();
        JSONArray patientList = patientService.getPatientList();
        for(int i = 0; i < patientList.length(); i++){
            JSONObject patient;
            try {
                patient = patientList.getJSONObject(i);
                String name = patient.
                        getJSONObject("document")
                        .getString("FirstName")+" "+
                        patient.
                                getJSONObject("document")
                                .getString("LastName");
                if(name.toLowerCase().contains(text.toLowerCase())){
                    filterdNames.put(patient);
                }
            } catch (JSONException e) {
                Log.d(TAG, "bind: error"+e);
            }


        }
        // Typing before the list is built changes nothing, since there is no adapter yet.
        if (mAdapter != null) {
            mAdapter.filterList(filterdNames);
        }
    }



    /**
     * Copies the entries into a list, sorts them by first name and installs a fresh adapter on the
     * recycler view. Each call replaces mAdapter, which filter then updates. Entries that are not
     * JSON objects are skipped with nothing logged.
     */
    public void createPatientList (JSONArray patients){
        List<JSONObject> jsonValues = new ArrayList<JSONObject>();
        for(int i = 0; i < patients.length(); i++){
            try {
                jsonValues.add(patients.getJSONObject(i));
            } catch (JSONException e) {
            }
        }
        // Collections.sort is stable, so patients with equal first names keep their input order.
        Collections.sort( jsonValues, new JSONComparator());

        JSONArray sortedJsonArray = new JSONArray(jsonValues);
        RecyclerView list = (RecyclerView) findViewById(R.id.patientList_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContainer.getContext());
        list.setLayoutManager(layoutManager);
        list.setHasFixedSize(true);
        mAdapter = new PatientListAdapter(sortedJsonArray, mMainLayout.getContext());
        list.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

    }

    /**
     * Moves the main layout between translation 0 and mSidebarWidth over 300 ms. Mid-animation, x
     * lies between the two ends, so a call does nothing: with a 240-pixel sidebar, a call at x 120
     * is ignored.
     */
    private void showOrHideSidePanel() {
        float x = mMainLayout.getTranslationX();

        // Only allow hiding/showing side panel when it is at initial or final position
        if (x == 0 || x == mSidebarWidth) {
            // Display the side panel based on its current position
            mMainLayout.animate()
                    .translationX(x == 0 ? mSidebarWidth : 0)
                    .setDuration(300);
        }
    }

    /**
     * On each broadcast, rebuilds the list from the service's current list, which replaces the
     * adapter and drops any active filter result.
     */
    private BroadcastReceiver mPatientListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JSONArray patientList = patientService.getPatientList();
            createPatientList(patientList);


            Log.d(TAG, "onReceive: session patient List reciever");
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Binding on every resume pairs with the unbind in onPause. The connection callback then
        // rebuilds the list or waits for the broadcast.
        Intent intent = new Intent(mMainLayout.getContext(), PatientService.class);
        getActivity().bindService(intent, serviceConnection,  Context.BIND_AUTO_CREATE);
    }


    @Override
    public void onPause() {
        super.onPause();
        if (isMyServiceRunning(PatientService.class)) {
            getActivity().unbindService(serviceConnection);
        }
        // The next resume binds again, and its connection registers the receiver again if the
        // list is still empty.
        LocalBroadcastManager.getInstance(mMainLayout.getContext()).unregisterReceiver(mPatientListReceiver);
    }

    /**
     * Scans the running services reported by ActivityManager and matches by fully qualified class
     * name. Integer.MAX_VALUE keeps the scan from being cut short.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) mMainLayout.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * onServiceConnected stores the service, fills the list and hooks up search.
     * onServiceDisconnected clears the reference that filter and the tasks use.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            PatientService.MyBinder binder = (PatientService.MyBinder) service;
            patientService = binder.getService();
            isBound = true;
            Log.d(TAG, "PatientList onServiceConnected: ");
            JSONArray patientList = patientService.getPatientList();
            if (patientList.length() >0){
                createPatientList(patientList);

            }else {
                // Wait for the service to broadcast once the patient list is loaded.
                LocalBroadcastManager.getInstance(mMainLayout.getContext()).registerReceiver(mPatientListReceiver,
                        new IntentFilter("patient-list-loaded"));
            }
            // Attached only after connecting, because filter reads patientService.
            editTextSearch.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence cs, int start, int before, int count) {
                    // Reads the box's whole text on every change, so each keystroke filters the
                    // full list again rather than narrowing the last result.
                    filter(editTextSearch.getText().toString());
                }

                @Override
                public void afterTextChanged(Editable arg0) {
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            patientService=null;
            isBound = false;
        }
    };

    /**
     * Last step of the chain: sends the activation code with the phone number, email and first
     * name. These are read from the dialog fields when the background step runs. Its result is not
     * acted on, and it leaves the progress dialog alone.
     */
    public class sendActivationEmail extends AsyncTask<URL, Void, String> {
        String activationCode;
        public  sendActivationEmail(String code){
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
                // An IOException is printed and gives a null response.
                response = CreatePatientUtils.getResponseSendEmailUrl(
                        url,
                        addUserPhoneNumber.getText().toString(),
                        activationCode,
                        addUserEmail.getText().toString(),
                        addUserFirstName.getText().toString()
                );
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            if (response == null || response.equals("")){

            }else {
            }

        }
    }
    /**
     * Makes the six-digit activation code, starts sendActivationEmail with it, and stores the same
     * code against the new email on the server, so the emailed and saved codes are one string.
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
                // Each pass picks one digit. nextFloat lies in [0, 1), so index lies in 0 to 9:
                // for example, 0.37 gives 3.7, cast to 3, which selects '4'. Digits may repeat and
                // '0' can come first, so the code stays a string.
                String digits = "1234567890";
                StringBuilder sb = new StringBuilder();
                Random rnd = new SecureRandom();
                while (sb.length() < 6) { // length of the random string.
                    int index = (int) (rnd.nextFloat() * digits.length());
                    sb.append(digits.charAt(index));
                }

                URL activationEmailURL = CreatePatientUtils.sendActivationEmailUrl();
                // Started from this background step before the save request. Under AsyncTask's
                // default serial executor, its background work waits until this task's returns.
                new sendActivationEmail(sb.toString()).execute(activationEmailURL);
                response = CreatePatientUtils.getResponseFromSaveActivationCode(
                        url,
                        newEmail,
                        sb.toString(),
                        mMainLayout.getContext()
                );

            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            if (response == null || response.equals("")){

            }else {
            }

        }
    }

    /**
     * Writes the patient record, linking the user id from createUser with the log id from
     * createPatientLog, then opens the new patient's profile. Its background step also starts
     * saveActivationCode for the entered email.
     */
    public class addPatientObject extends AsyncTask<URL, Void, String> {
        private String newID;
        private String newLogID;
        private JSONObject newPateint;

        public addPatientObject (String newPatientID,String logID){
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
                Date cDate = new Date();
                // Today's date as four-digit year, two-digit month and two-digit day joined by
                // hyphens, stored as LastActive.
                String fDate = new SimpleDateFormat("yyyy-MM-dd").format(cDate);

                URL saveActivationCodeURL = CreatePatientUtils.saveActivationCodeUrl();
                new saveActivationCode(addUserEmail.getText().toString()).execute(saveActivationCodeURL);

                Context context = mMainLayout.getContext();
                // Therapist and clinic ids come from the "sessionData" preferences. When either is
                // absent, the record holds the literal "none".
                SharedPreferences sharedPref = context.getSharedPreferences("sessionData", Context.MODE_PRIVATE);
                String therapistID = sharedPref.getString("therapistID", "none");
                String clinicID = sharedPref.getString("clinicID", "none");
                newPateint = new JSONObject()
                .put("PatientID",newID)
                .put("FirstName",addUserFirstName.getText().toString())
                .put("LastName",addUserLastName.getText().toString())
                .put("Email", addUserEmail.getText().toString())
                .put("patientLogID",newLogID)
                .put("PhoneNumber", addUserPhoneNumber.getText().toString())
                .put("clinicID", clinicID)
                .put("therapistID", therapistID)
                .put("GoalsSet",false)
                .put("Discharged",false)
                .put("Deleted", false)
                .put("LastActive", fDate)
                .put("Activated", false);
                // Any exception, including a JSON error while building the record, is printed and
                // leaves the response null, which onPostExecute treats as failure.
                response = CreatePatientUtils.getResponseFromCreatePatientUrl(
                        url,
                        newPateint.toString(),
                        mMainLayout.getContext()
                );

            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
           // Both branches close the shared progress dialog, so the spinner ends here whatever the
           // server answered.
           if (response == null || response.equals("")){
               progressDialog.dismiss();
               Toast.makeText(mMainLayout.getContext(), "Adding the patient failed. Try again.", Toast.LENGTH_LONG).show();
           }else {
               progressDialog.dismiss();
               try {
                   Class destinationActivity = PatientProfileView.class;

                   Intent startChildActivityIntent = new Intent(mMainLayout.getContext(), destinationActivity);
                   // Wraps the new patient in the same {"documentID", "document"} shape that the
                   // list entries use, with the document id from the server's reply.
                   JSONObject patientToProfile = new JSONObject()
                           .put("documentID",new JSONObject(response).getString("document_id"))
                           .put("document",newPateint);
                   patientService.getAllPatients();
                   // The profile gets the wrapped patient as a JSON string under "patient" and the
                   // entered first name under "name".
                   startChildActivityIntent.putExtra("patient", patientToProfile.toString());
                   startChildActivityIntent.putExtra("name", addUserFirstName.getText().toString());
                   mMainLayout.getContext().startActivity(startChildActivityIntent);

               } catch (Throwable t) {
                   // A reply that is not JSON or lacks "document_id" ends here: it is logged and
                   // the profile is not opened.
                   Log.e(TAG, "getMessages: ", t);
                   Log.e("My App", "Could not parse malformed JSON: \"" + response + "\"");
               }
           }

        }
    }

    /**
     * Creates the log document for the new user id. The "document_id" in its reply becomes the
     * patientLogID given to addPatientObject, so the patient record is written only after the log
     * exists.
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
                response = CreatePatientUtils.getResponseFromCreatePatientLogUrl(
                        url,
                        newID,
                        mMainLayout.getContext()
                );
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            // An empty reply, or one that cannot be read, ends the chain here with the failure
            // toast.
            if (response == null || response.equals("")){
                progressDialog.dismiss();
                Toast.makeText(mMainLayout.getContext(), "Adding the patient failed. Try again.", Toast.LENGTH_LONG).show();
            }else {
                try {
                    JSONObject newPatientLog = new JSONObject(response);
                    final String newPatientLogID = newPatientLog.getString("document_id");
                    URL createPatientObjectUrl = CreatePatientUtils.addPatientObjectUrl();
                    new addPatientObject(newID, newPatientLogID).execute(createPatientObjectUrl);


                } catch (Throwable t) {
                    Log.e(TAG, "getMessages: ", t);
                    Log.e("My App", "Could not parse malformed JSON: \"" + response + "\"");
                    progressDialog.dismiss();
                    Toast.makeText(mMainLayout.getContext(), "Adding the patient failed. Try again.", Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    /**
     * Runs alongside createPatientLog, both started from the same createUser result. Its reply is
     * not checked, so its outcome does not affect the rest of the chain.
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
                response = CreatePatientUtils.getResponseFromAddToGroupUrl(
                        url,
                        newPatientID
                );

            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            if (response == null || response.equals("")){

            }else {
            }

        }
    }


    /**
     * First network step: creates an account for the entered email. The reply is either the plain
     * string "emailInUse" or JSON of the form {"user":{"user_id":...}}, and that id feeds
     * addToGroup and createPatientLog.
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
                Log.d(TAG, "doInBackground: wawa "+addUserEmail);
                response = CreatePatientUtils.getResponseFromCreateUserUrl(
                        url,
                        addUserEmail.getText().toString(),
                        mMainLayout.getContext()
                );
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            if (response == null || response.equals("")){
                progressDialog.dismiss();
                Toast.makeText(mMainLayout.getContext(), "Adding the patient failed. Try again.", Toast.LENGTH_LONG).show();
            }else {
                try {
                    Log.d(TAG, "onPostExecute: bvbv "+response);
                    // Compared as plain text before any JSON parsing, because this reply is not
                    // JSON.
                    if(response.equals("emailInUse")){
                        progressDialog.dismiss();
                        Context context = mMainLayout.getContext();
                        CharSequence text = "Email already in use";
                        int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(context, text, duration);
                        toast.show();
                    }else {
                        Log.d(TAG, "onPostExecute: tata "+response);
                        JSONObject newPatient = new JSONObject(response);
                        newPatient = newPatient.getJSONObject("user");
                        final String newPatientID = newPatient.getString("user_id");
                        Log.d(TAG, "onPostExecute: tata "+newPatientID);
                        URL addToGroupURL = CreatePatientUtils.addToGroupUrl();
                        // Both tasks start from this one result. Only createPatientLog continues
                        // the chain toward the profile.
                        new addToGroup(newPatientID).execute(addToGroupURL);

                        URL createPatientLogUrl = CreatePatientUtils.createPatientLogUrl();
                        new createPatientLog(newPatientID).execute(createPatientLogUrl);
                    }


                } catch (Throwable t) {
                    // Reached when the reply is neither "emailInUse" nor JSON holding
                    // user.user_id.
                    Log.e(TAG, "getMessages: tata", t);
                    Log.e("My App", "Could not parse malformed JSON: \"" + response + "\"");
                    progressDialog.dismiss();
                    Toast.makeText(mMainLayout.getContext(), "Adding the patient failed. Try again.", Toast.LENGTH_LONG).show();
                }
            }

        }
    }


    /**
     * Orders entries by the FirstName inside each document using String.compareTo, which compares
     * UTF-16 code units. So "Zoe" sorts before "adam", since uppercase letters come first. If
     * either side lacks the fields, the pair counts as equal.
     */
    class JSONComparator implements Comparator<JSONObject> {
        @Override
        public int compare(JSONObject a, JSONObject b) {
            int result = 0;

            try {
                String valA = a.getJSONObject("document").getString("FirstName");
                String valB = b.getJSONObject("document").getString("FirstName");
                result = valA.compareTo(valB);
            }
            catch (JSONException e) {
            }

            return result;
        }
    }
}
