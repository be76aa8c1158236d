/*
 * Lists patient conversations taken from a bound PatientService, with patients holding unread
 * messages for the therapist first, then those with unread messages for the patient, then the
 * rest. Each resume binds the service; the connection reads its patient list and builds the list
 * at once, or, when the list is still empty, registers a local receiver for "patient-list-loaded"
 * that builds it once loading is done. Typing in the search box filters the service's full list by
 * name and rebuilds the list from the matches. Pausing unbinds and unregisters the receiver. The
 * connection callbacks, the receiver and filter all read patientService, which is set only by
 * onServiceConnected.
 */
package com.obbetec.snapchat.fragment;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obbetec.snapchat.PatientService;
import com.obbetec.snapchat.R;
import com.obbetec.snapchat.adapter.ConversationAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationListFragment extends BaseFragment {
    private static final String TAG = ConversationListFragment.class.getSimpleName();

    private ViewGroup mContainer;
    private ViewGroup mMainLayout;
    /**
     * Read from a dimension resource; it is the translation showOrHideSidePanel moves the main
     * layout to when opening the side panel.
     */
    private float mSidebarWidth;
    private ConversationAdapter mAdapter;

    private JSONArray patientList;

    PatientService patientService;
    boolean isBound = false;


    private EditText editTextSearch;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Bound to PatientService: cast the IBinder and get the PatientService instance
            PatientService.MyBinder binder = (PatientService.MyBinder) service;
            patientService = binder.getService();
            isBound = true;
            Log.d(TAG, "ConversationList onServiceConnected: ");
            // The list is built immediately only when the service already holds patients;
            // otherwise the receiver below waits for the load broadcast.
            patientList = patientService.getPatientList();
            if (patientList.length() > 0) {
                createMessageList(patientList);
            } else {
                LocalBroadcastManager.getInstance(mMainLayout.getContext()).
                        registerReceiver(mPatientListReceiver,
                                new IntentFilter("patient-list-loaded"));
            }

            // A watcher is added each time the service connects; every edit filters on the field's
            // full current text.
            editTextSearch.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    filter(editTextSearch.getText().toString());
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

    private BroadcastReceiver mPatientListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rereads the service's list when it reports that loading finished, then builds the
            // list.
            patientList = patientService.getPatientList();
            createMessageList(patientList);
        }
    };

    public static ConversationListFragment newInstance() {
        return new ConversationListFragment();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_conversation;
    }

    @Override
    public void inOnCreateView(View view, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mMainLayout = (ViewGroup) findViewById(R.id.fc_main_layout);
        mSidebarWidth = getResources().getDimension(R.dimen.conversations_side_bar_width);
        mContainer = container;

        // Here the service is bound only if it is already running; onResume binds with
        // BIND_AUTO_CREATE whether or not it is running.
        if (isMyServiceRunning(PatientService.class)) {
            Intent intent = new Intent(mMainLayout.getContext(), PatientService.class);
            getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        editTextSearch = (EditText) findViewById(R.id.search_conversation_list);


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: opop in");

    }


    /**
     * Always starts from the service's full list, not from the rows on screen, so deleting
     * characters widens the results again. Matching ignores case: "an" matches "Ana Ruiz" and "Dan
     * Lee", and empty text matches every patient because every string contains "".
     */
    private void filter(String text) {
        //new array list that will hold the filtered data
        JSONArray filterdNames = new JSONArray();

        JSONArray patientList = patientService.getPatientList();

        for (int i = 0; i < patientList.length(); i++) {
            try {
                JSONObject patient = patientList.getJSONObject(i);

                String name = patient.getJSONObject("document").getString("FirstName") + " " + patient.getJSONObject("document").getString("LastName");
                //if the existing elements contains the search input

                if (name.toLowerCase().contains(text.toLowerCase())) {
                    //adding the element to filtered list
                    filterdNames.put(patient);
                }
            } catch (JSONException e) {
                Log.d(TAG, "bind: error" + e);
            }
        }

        //rebuilding the list from the filtered patients

        createMessageList(filterdNames);
    }

    /**
     * Splits patients into three buckets and joins them in order. MessagesForTherapist 2 puts a
     * patient in the first bucket; MessagesForTherapist 0 with MessagesForPatient 1 puts them in
     * the second; neither key, or both at 0, puts them in the third. Input order is kept within
     * each bucket. A patient without "document", or with a count that is not a number, throws and
     * is left out of all three.
     */
    public void createMessageList(JSONArray patients) {
        Log.d(TAG, "createMessageList: opop");
        Log.d(TAG, "createMessageList: opop " + patients.length());
        JSONArray listToCreate = new JSONArray();

        JSONArray unseenTherapist = new JSONArray();
        JSONArray unseenPatient = new JSONArray();
        JSONArray seenBoth = new JSONArray();


        for (int i = 0; i < patients.length(); i++) {
            try {
                Log.d(TAG, "createMessageList: opop " + i);
                JSONObject patient = patients.getJSONObject(i);
                if(patient.getJSONObject("document").has("MessagesForTherapist") && patient.getJSONObject("document").getInt("MessagesForTherapist") > 0 ){
                    unseenTherapist.put(patient);
                }else if(patient.getJSONObject("document").has("MessagesForPatient") && patient.getJSONObject("document").getInt("MessagesForPatient") > 0 ){
                    unseenPatient.put(patient);
                }else{
                    seenBoth.put(patient);
                }

            } catch (JSONException e) {
                Log.d(TAG, "createMessageList: opop " + e);
            }
        }


        try{
            for (int i = 0; i < unseenTherapist.length(); i++){
                listToCreate.put(unseenTherapist.getJSONObject(i));
            }

            for (int i = 0; i < unseenPatient.length(); i++){
                listToCreate.put(unseenPatient.getJSONObject(i));
            }

            for (int i = 0; i < seenBoth.length(); i++){
                listToCreate.put(seenBoth.getJSONObject(i));
            }


        }catch (JSONException e){
            Log.d(TAG, "createMessageList: opop " + e);
        }
        // Every call sets a new layout manager and a new adapter instead of updating the existing
        // one.
        RecyclerView list = (RecyclerView) findViewById(R.id.conversation_list_recycler);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mContainer.getContext());
        list.setLayoutManager(layoutManager);
        list.setHasFixedSize(true);

        mAdapter = new ConversationAdapter(listToCreate, mMainLayout.getContext());
        list.setAdapter(mAdapter);

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Moves the panel only when the layout is at rest at 0 or at the full width; with a width of
     * 240, 0 goes to 240 and 240 goes back to 0, and a tap mid-animation does nothing.
     */
    private void showOrHideSidePanel() {
        float translationX = mMainLayout.getTranslationX();
        if (translationX == 0 || translationX == mSidebarWidth) {
            mMainLayout.animate().translationX(translationX == 0 ?
                    mSidebarWidth : 0f).setDuration(300);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: lplp");
        Intent intent = new Intent(mMainLayout.getContext(), PatientService.class);
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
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
     * Compares class names against the services that ActivityManager reports as running.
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

}
