/*
 * Shows a list of patients to pick from, getting the list as a JSON array from a bound
 * PatientService. When the binding connects, a list the service already holds is sorted by first
 * name and given to SelectPatientAdapter. An empty list makes the activity register for the
 * "patient-list-loaded" local broadcast and ask the service to set up, building the list when that
 * broadcast arrives. Typing in the search box narrows the adapter to patients whose full name
 * contains the text. The service is bound in onCreate and again in each onResume, and onPause
 * unbinds it when it is running and drops the receiver.
 */
package com.obbetec.snapchat.view;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;

import com.obbetec.snapchat.BaseActivity;
import com.obbetec.snapchat.PatientService;
import com.obbetec.snapchat.R;
import com.obbetec.snapchat.adapter.SelectPatientAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectPatient extends BaseActivity {
    private SelectPatientAdapter mAdapter;
    private String exerciseToAssignString;
    private String fromIntent;
    private String videoPath;
    private EditText editTextSearch;
    PatientService mService;
    boolean isBound = false;
    /**
     * The tag is taken from ProfileCamera's class name, so log lines from this activity carry that
     * name.
     */
    private static final String TAG = ProfileCamera.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_patient);

        editTextSearch = findViewById(R.id.search_patient_list);

        Intent intent = new Intent(this, PatientService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        Intent intentThatStartedThisActivity = getIntent();

        // Both extras are passed unchanged to the adapter with each list it gets.
        exerciseToAssignString = intentThatStartedThisActivity.getStringExtra("exercise");
        fromIntent = intentThatStartedThisActivity.getStringExtra("from");

        // The launching intent must carry a "from" extra, since equals is called on it and a
        // missing one throws NullPointerException.
        if (fromIntent.equals("overlay")){
            // videoPath stays null unless the activity was opened from "overlay".
            videoPath = intentThatStartedThisActivity.getStringExtra("path");
        }

    }

    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to PatientService, cast the IBinder and get the service instance
            PatientService.MyBinder binder = (PatientService.MyBinder) service;
            mService = binder.getService();
            isBound = true;

            Log.d(TAG, "PatientList onServiceConnected: ");
            JSONArray patientList = mService.getPatientList();
            // A non-empty list means the service already loaded it, so it is shown at once with no
            // broadcast.
            if (patientList.length() > 0) {
                createPatientList(patientList);
            } else {
                // The receiver is registered before setUpService is called, so a broadcast sent
                // while the service loads is already heard.
                LocalBroadcastManager.getInstance(SelectPatient.this).registerReceiver(mPatientListReceiver,
                        new IntentFilter("patient-list-loaded"));

                mService.setUpService();
            }

            // Each change reads the whole field and filters again from the service's full list, so
            // deleting characters widens the results.
            editTextSearch.addTextChangedListener(new TextWatcher(){
                public void afterTextChanged(Editable s) {

                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    filter(editTextSearch.getText().toString());

                }
            });
        }

        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;
            isBound = false;
        }
    };

    private BroadcastReceiver mPatientListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs only after the service has loaded, so the list read here is the loaded one.
            JSONArray patientList = mService.getPatientList();
            createPatientList(patientList);
            Log.d(TAG, "onReceive: session patient List reciever");
        }
    };

    /**
     * Builds a sorted copy of the list and a fresh adapter each time it is called.
     */
    public void createPatientList(JSONArray patientList){
        List<JSONObject> jsonValues = new ArrayList<JSONObject>();
        for (int i = 0; i < patientList.length(); i++) {
            try {
                // Entries that are not JSON objects are skipped and do not appear in the list.
                jsonValues.add(patientList.getJSONObject(i));
            } catch (JSONException e) {

            }
        }
        // The comparison is case-sensitive, so "bob" sorts after "Zed".
        Collections.sort( jsonValues, new JSONComparator());
        JSONArray sortedJsonArray = new JSONArray(jsonValues);



        // create list of patients
        RecyclerView list = findViewById(R.id.patientList_recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);

        list.setHasFixedSize(true);

        mAdapter = new SelectPatientAdapter(sortedJsonArray, exerciseToAssignString, fromIntent, videoPath, this);
        list.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    class JSONComparator implements Comparator<JSONObject> {
        public int compare(JSONObject a, JSONObject b) {
            int result = 0;
            try {
                // A patient without a "document" object or "FirstName" compares as equal to
                // everything, keeping no fixed place.
                result = a.getJSONObject("document").getString("FirstName").compareTo(b.getJSONObject("document").getString("FirstName"));
            } catch (JSONException e) {
            }
            return result;
        }
    }

    /**
     * Matching is a case-insensitive substring test on "FirstName LastName", so "n s" matches "Ann
     * Smith" and empty text matches every patient.
     */
    private void filter(String text){
        JSONArray filterdNames = new JSONArray();
        // Filtering uses the service's list, not the sorted copy, so results keep the service's
        // order.
        JSONArray patientList = mService.getPatientList();

        //looping through existing elements
        for (int i = 0; i < patientList.length(); i++) {
            try {
                JSONObject patient = patientList.getJSONObject(i);
                String name = patient.getJSONObject("document").getString("FirstName") + " " + patient.getJSONObject("document").getString("LastName");

                //if the existing elements contains the search input
                if (name.toLowerCase().contains(text.toLowerCase()))
                {
                    //adding the element to filtered list
                    filterdNames.put(patient);
                }
            } catch (JSONException e) {
                // A patient missing either name field is logged and left out of the results.
                Log.d(TAG, "bind: error" + e);
            }
        }

        // the adapter only exists once the patient list has been loaded
        if (mAdapter != null) {
            //calling a method of the adapter class and passing the filtered list
            mAdapter.filterList(filterdNames);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Intent intent = new Intent(this, PatientService.class);
        // Binding again here reconnects after onPause unbound, and the connection reloads the list
        // and search listener.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // unbindService is only called when the service shows up as running, so a stopped service
        // is not unbound.
        if (isMyServiceRunning(PatientService.class)){
            unbindService(mConnection);
        }
        // The next resume binds again, and its connection registers the receiver again if the
        // list is still empty.
        LocalBroadcastManager.getInstance(SelectPatient.this).unregisterReceiver(mPatientListReceiver);
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no limit on how many running services are checked.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Services are matched by full class name, so any running service of that class
            // counts.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
