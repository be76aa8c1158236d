/*
 * Lists the patients held by PatientService, sorted by first name, with a search field that
 * narrows the list by full name. It binds to the service in onCreate and again in each onResume.
 * When the connection comes up, it builds the list at once if the service already has patients.
 * Otherwise it registers for the "patient-list-loaded" local broadcast and asks the service to
 * load them, and the receiver builds the list when that arrives. The "exercise", "from" and "path"
 * extras are passed straight to the adapter.
 */
package com.valtevia.healthsnaps.view;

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
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.valtevia.healthsnaps.BaseActivity;
import com.valtevia.healthsnaps.PatientService;
import com.valtevia.healthsnaps.R;
import com.valtevia.healthsnaps.adapter.SelectPatientAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectPatient extends BaseActivity {

    private static final String TAG = SelectPatient.class.getSimpleName();
    private String exerciseToAssignString;
    private EditText editTextSearch;
    private ImageView closeIcon;
    private SelectPatientAdapter mAdapter;
    PatientService patientService;
    boolean isBound = false;
    private String fromIntent, videoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_patient);
        editTextSearch = findViewById(R.id.search_patient_list);
        closeIcon = findViewById(R.id.closeSelectPatientIcon);
        closeIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Intent intent = new Intent(this, PatientService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        Intent intentThatStartedThisActivity = getIntent();
        exerciseToAssignString = intentThatStartedThisActivity.getStringExtra("exercise");
        fromIntent = intentThatStartedThisActivity.getStringExtra("from");
        // The starting intent must carry a "from" extra. "path" is read only when "from" is
        // "overlay"; otherwise videoPath stays null.
        if(fromIntent.equals("overlay")){
            videoPath = intentThatStartedThisActivity.getStringExtra("path");
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            PatientService.MyBinder binder = (PatientService.MyBinder) service;
            patientService = binder.getService(); //Get instance of your service!
            isBound = true;
            Log.d(TAG, "PatientList onServiceConnected: ");

            // An empty list leads to the broadcast path below, so the list is built later by
            // mPatientListReceiver.
            JSONArray patientList = patientService.getPatientList();
            if(patientList.length() > 0 ) {
                createPatientList(patientList);
            }else{
                // Register to receive messages.
                // We are registering an observer (mPatientListReceiver) to receive Intents
                // with actions named "patient-list-loaded".
                LocalBroadcastManager.getInstance(SelectPatient.this).registerReceiver(mPatientListReceiver,
                        new IntentFilter("patient-list-loaded"));

                patientService.setUpService();
            }
            //SELECT PATEINT LIST FUNCTIONALITY
            editTextSearch.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Filters on the whole current text of the field after each change, not only
                    // on the changed part.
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
            patientService = null;
            isBound = false;
        }
    };

    /**
     * Entries that are not JSON objects are skipped. Each call sorts the rest and installs a new
     * layout manager and adapter, which replaces any filter in force.
     */
    public void createPatientList(JSONArray patients){
        List<JSONObject> jsonValues = new ArrayList<JSONObject>();
        for (int i = 0; i < patients.length(); i++) {
            try {
                jsonValues.add(patients.getJSONObject(i));
            }catch (JSONException e){}
        }
        Collections.sort( jsonValues, new JSONComparator());
        JSONArray sortedJsonArray = new JSONArray(jsonValues);
        final RecyclerView list = findViewById(R.id.patientList_recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);
        // Declares that the list's size does not depend on its contents, so adapter changes do not
        // trigger a relayout of the list itself.
        list.setHasFixedSize(true);
        mAdapter = new SelectPatientAdapter(sortedJsonArray, exerciseToAssignString, fromIntent,videoPath,SelectPatient.this);
        list.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    class JSONComparator implements Comparator<JSONObject> {
        @Override
        public int compare(JSONObject a, JSONObject b) {
            // Stays 0 when either entry lacks "document" or "FirstName", so such entries compare
            // equal to every other entry. Collections.sort is stable, so they keep their relative
            // order.
            int r = 0;
            try {
                String firstNameA;
                String firstNameB;
                firstNameA = a.getJSONObject("document").getString("FirstName");
                // String.compareTo is case-sensitive, so "Zoe" sorts before "adam" because
                // uppercase letters come first.
                firstNameB = b.getJSONObject("document").getString("FirstName");
                r = firstNameA.compareTo(firstNameB);
            }catch (JSONException e){}
            return r;
        }
    }

    private BroadcastReceiver mPatientListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Rebuilds the whole list from the service each time the broadcast arrives. The
            // receiver stays registered until onPause.
            JSONArray patientList = patientService.getPatientList();
            createPatientList(patientList);
            Log.d(TAG, "onReceive: session patient List reciever" );
        }
    };


    /**
     * Builds each patient's name as first and last name joined by a space and keeps the patient if
     * it contains the text, ignoring case. For example, "ann" matches "Joanne Smith" through
     * "joanne smith".
     */
    private void filter(String text) {

        JSONArray filterdNames = new JSONArray();
        // Reads the service's list in its own order, so filtered results are not sorted by first
        // name.
        JSONArray patientList = patientService.getPatientList();
        //looping through existing elements
        for (int i = 0; i < patientList.length(); i++) {
            try {
                JSONObject patient = patientList.getJSONObject(i);
                String name = patient.getJSONObject("document").getString("FirstName") + " " + patient.getJSONObject("document").getString("LastName");
                if (name.toLowerCase().contains(text.toLowerCase())) {
                    //adding the element to filtered list
                    filterdNames.put(patient);
                }
            } catch (JSONException e) {
                // Patients missing "document", "FirstName" or "LastName" are left out of the
                // results.
                Log.d(TAG, "bind: error" + e);
            }

        }

        //calling a method of the adapter class and passing the filtered list
        if (mAdapter != null) {
            mAdapter.filterList(filterdNames);
        }
    }

    // Bind the service again when resuming
    @Override
    public void onResume() {
        super.onResume();
        Intent intent = new Intent(this, PatientService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unbind from the service while paused.
        if (isMyServiceRunning(PatientService.class)) {
            unbindService(serviceConnection);
        }
        // The next resume binds again, and its connection registers the receiver again if the
        // list is still empty.
        LocalBroadcastManager.getInstance(SelectPatient.this).unregisterReceiver(mPatientListReceiver);
    }

    /**
     * Same running-service scan as in BaseActivity.
     */
    private boolean isMyServiceRunning(final Class<?> serviceClass) {

        final ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {

            if (serviceClass.getName().equals(service.service.getClassName())) {

                return true;

            }

        }

        return false;

    }

}
