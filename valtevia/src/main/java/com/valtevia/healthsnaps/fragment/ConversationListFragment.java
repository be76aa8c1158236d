/*
 * Shows patients as a conversation list whose data comes from a bound PatientService. Each resume
 * binds to the service. When the connection is made, the fragment reads the service's patient list
 * and builds the list at once if it has entries; otherwise it waits for a "patient-list-loaded"
 * local broadcast. The connection also attaches a search watcher that filters the service's full
 * list by name. Every rebuild sorts patients into three message-state groups and installs a fresh
 * ConversationAdapter. Pausing unbinds and removes the broadcast receiver.
 */
package com.valtevia.healthsnaps.fragment;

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

import com.valtevia.healthsnaps.PatientService;
import com.valtevia.healthsnaps.R;
import com.valtevia.healthsnaps.adapter.ConversationAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationListFragment extends BaseFragment {

    private static final String TAG = ConversationListFragment.class.getSimpleName();
    private ConversationAdapter mAdapter;

    private ViewGroup mMainLayout;
    private ViewGroup mContainer;
    /**
     * Slide distance in pixels for showOrHideSidePanel, read from a dimension resource.
     */
    private float mSidebarWidth;
    private EditText editTextSearch;

    /**
     * Latest list read from the service; filter ignores this field and asks the service directly.
     */
    private JSONArray patientList;

    public static ConversationListFragment newInstance() {
        return new ConversationListFragment();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_conversation;
    }

    @Override
    public void inOnCreateView(View root, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mMainLayout = (ViewGroup) findViewById(R.id.fc_main_layout);
        mSidebarWidth = getResources().getDimension(R.dimen.conversations_side_bar_width);
        // Kept because createMessageList builds its LinearLayoutManager from this container's
        // context.
        mContainer = container;

        if (isMyServiceRunning(PatientService.class)) {
            Intent intent = new Intent(mMainLayout.getContext(), PatientService.class);
            getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        editTextSearch = (EditText) findViewById(R.id.search_conversation_list);
    }

    /**
     * Stays null until onServiceConnected runs, and again after an unexpected disconnect. filter
     * and mPatientListReceiver dereference it without a check, so they assume a live connection.
     */
    PatientService patientService;
    boolean isBound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds only when the binder is PatientService.MyBinder, which is the case
            // for an in-process binding to PatientService.
            PatientService.MyBinder binder = (PatientService.MyBinder) service;
            patientService = binder.getService();
            isBound = true;
            Log.d(TAG, "ConversationList onServiceConnected: ");
            patientList = patientService.getPatientList();
            // An empty list defers the build. The receiver registered below reads the list again
            // once the broadcast arrives.
            if(patientList.length() > 0) {
                createMessageList(patientList);
            } else {
                LocalBroadcastManager.getInstance(mMainLayout.getContext()).registerReceiver(mPatientListReceiver,
                        new IntentFilter("patient-list-loaded"));
            }
            editTextSearch.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                // Each edit re-filters from the full list held by the service, so deleting
                // characters widens the result again.
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    filter(editTextSearch.getText().toString());
                }
            });
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            // Runs only when the connection is lost unexpectedly, not on unbindService.
            patientService = null;
            isBound = false;
        }
    };

    private BroadcastReceiver mPatientListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            patientList = patientService.getPatientList();
            createMessageList(patientList);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs; no result is read.
        Log.d(TAG, "onActivityResult: opop in");
    }


    /**
     * Matches case-insensitively against "FirstName LastName" with the space included. For
     * example, "o s" matches any patient whose first name ends in "o" and whose last name starts
     * with "s". An empty query matches everyone, because contains("") is true.
     */
    private void filter(String text) {
        JSONArray filterdNames = new JSONArray();

        JSONArray patientList = patientService.getPatientList();
        //looping through existing elements
        for (int i = 0; i < patientList.length(); i++) {
            //if the existing elements contains the search input
            try {
                JSONObject patient = patientList.getJSONObject(i);
                String name = patient.getJSONObject("document").getString("FirstName") + " " + patient.getJSONObject("document").getString("LastName");
                if (name.toLowerCase().contains(text.toLowerCase())) {
                    //adding the element to filtered list
                    filterdNames.put(patient);
                }
            } catch (JSONException e){
                // A patient without a document or a name field is logged and left out of the
                // results.
                Log.d(TAG, "bind: error" + e);
            }

        }

        createMessageList(filterdNames);
    }

    /**
     * Produces a grouped order that keeps the input order within each group. For example,
     * A(MessagesForTherapist 2), B(MessagesForPatient 1), C(no counts) and D(MessagesForTherapist
     * 1) become A, D, B, C.
     */
    public void createMessageList(JSONArray patients) {
        Log.d(TAG, "createMessageList: opop");
        Log.d(TAG, "createMessageList: opop " + patients.length());
        JSONArray listToCreate = new JSONArray();

        JSONArray unseenTherapist = new JSONArray();
        JSONArray unseenPatient = new JSONArray();
        JSONArray seenBoth = new JSONArray();

        for(int i =0; i < patients.length(); i++) {
            try {
                Log.d(TAG, "createMessageList: opop " + i);
                JSONObject patient = patients.getJSONObject(i);
                // The has() checks treat a missing count as zero. A patient with both counts above
                // zero lands in the first group, because the therapist test runs first. A
                // non-numeric count or a missing document throws, and that patient is dropped.
                if(patient.getJSONObject("document").has("MessagesForTherapist") && patient.getJSONObject("document").getInt("MessagesForTherapist")>0) {
                    unseenTherapist.put(patient);
                } else if(patient.getJSONObject("document").has("MessagesForPatient") && patient.getJSONObject("document").getInt("MessagesForPatient")>0) {
                    unseenPatient.put(patient);
                } else {
                    seenBoth.put(patient);
                }

            } catch (JSONException e) {
                Log.d(TAG, "createMessageList: opop " + e);
            }
        }
        // Concatenates the groups in priority order.
        try {
            for(int i =0; i < unseenTherapist.length(); i++) {
                listToCreate.put(unseenTherapist.getJSONObject(i));
            }
            for(int i =0; i < unseenPatient.length(); i++) {
                listToCreate.put(unseenPatient.getJSONObject(i));
            }
            for(int i =0; i < seenBoth.length(); i++) {
                listToCreate.put(seenBoth.getJSONObject(i));
            }
        } catch (JSONException e) {
            Log.d(TAG, "createMessageList: opop " + e);
        }

        // Each call installs a new layout manager and a new adapter instead of updating the
        // existing ones.
        RecyclerView list = (RecyclerView) findViewById(R.id.conversation_list_recycler);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mContainer.getContext());

        list.setLayoutManager(layoutManager);

        // Declares that the RecyclerView's own size does not depend on adapter content, so item
        // changes don't trigger a full relayout.
        list.setHasFixedSize(true);

        mAdapter = new ConversationAdapter(listToCreate, mMainLayout.getContext());

        list.setAdapter(mAdapter);

        mAdapter.notifyDataSetChanged();
    }

    private void showOrHideSidePanel() {
        // Toggles only from a rest position. Exactly 0 slides out to mSidebarWidth, exactly
        // mSidebarWidth slides back to 0, and any value in between (mid-animation) is ignored.
        float x = mMainLayout.getTranslationX();
        if (x == 0 || x == mSidebarWidth) {
            mMainLayout.animate()
                    .translationX(x == 0 ? mSidebarWidth : 0)
                    .setDuration(300);
        }
    }



    @Override
    public void onResume() {
        // call the superclass onResume
        super.onResume();
        Log.d(TAG, "onResume: lplp");
        // bind to Service
        Intent intent = new Intent(mMainLayout.getContext(), PatientService.class);
        // BIND_AUTO_CREATE starts PatientService if it is not already running, so the connection
        // callback follows each resume.
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }


    @Override
    public void onPause() {
        // call the superclass method first
        super.onPause();

        //Unbind from the PatientService
        if(isMyServiceRunning(PatientService.class)) {
            getActivity().unbindService(serviceConnection);
        }
        // The next resume binds again, and its connection registers the receiver again if the
        // list is still empty.
        LocalBroadcastManager.getInstance(mMainLayout.getContext()).unregisterReceiver(mPatientListReceiver);

    }

    /**
     * Compares fully qualified class names against the entries from
     * ActivityManager.getRunningServices. Integer.MAX_VALUE places no cap on the number of
     * entries. On newer Android versions that call reports only the caller's own services.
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
