/*
 * Shows one patient, passed in as JSON in the "patient" extra. It binds to PatientService to load
 * that patient's exercise list and offers edit, discharge, delete and share actions through a
 * context menu. onCreate parses the patient, adds this device's token, and sends the whole record
 * to the server with the editPatient task. When the binding completes, the connection asks the
 * service for the list; a local receiver for "hep-list-loaded" then reads the list length from the
 * service and builds the RecyclerView. Every server write goes through editPatient, whose
 * onPostExecute closes the screen when discharge or delete set goToListView first.
 */
package com.valtevia.healthsnaps.view;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valtevia.healthsnaps.BaseActivity;
import com.valtevia.healthsnaps.PatientService;
import com.valtevia.healthsnaps.R;
import com.valtevia.healthsnaps.SwipeController;
import com.valtevia.healthsnaps.SwipeControllerActions;
import com.valtevia.healthsnaps.adapter.ProfileAdapter;
import com.valtevia.healthsnaps.fragment.Camera2BasicFragment;
import com.valtevia.healthsnaps.util.EditPatientUtils;
import com.valtevia.healthsnaps.util.HepUtils;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This view holds a list of all the assignments that the therapist has implemented
 * for the patient. This class inherits from BaseActivity.
 */

public class PatientProfileView extends BaseActivity {
    private static final int NUM_LIST_ITEMS = 100;

    /**
     * The patient as received: a top-level "documentID" string plus a nested "document" object.
     * Every dialog edits that inner object in place, and each editPatient task sends the whole
     * object again.
     */
    private JSONObject currentPatient;
    private String TAG = "PatientProfileView";
    /**
     * Set only by the discharge and delete actions. It is read and cleared in
     * editPatient.onPostExecute, which finishes the activity once a non-empty response arrives.
     */
    public boolean goToListView;
    private ImageView mEditButton;
    private TextView mDisplayText;
    private ImageView mBackButton, mCameraButton, mLibraryButton, mMessageButton;
    private ProfileAdapter mAdapter;
    private Camera2BasicFragment mCameraFragment;
    private LibraryView mLibraryView;
    private Context mContext;
    /**
     * Null until the first createHepList call, and used there as the flag that attaches the touch
     * helper and draw decoration only once.
     */
    SwipeController swipeController = null;

    /**
     * Assigned in onServiceConnected and nulled on disconnect. The list receiver and the edit and
     * delete handlers call it directly, so they rely on the binding having completed.
     */
    PatientService patientService;
    boolean isBound = false;
    private String patientID;
    /**
     * Cleared by each dialog's dismiss listener and set after show(); each menu branch also clears
     * it before building its dialog.
     */
    private boolean dialogOpen;


    @Override
        protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_patient_profile);
        goToListView = false;
        Intent intentThatStartedThisActivity = getIntent();

        // Fallback value: if the extra fails to parse, the empty object stays, and later lookups
        // of "document" throw JSONException into the empty catch blocks.
        currentPatient = new JSONObject();
        try {
            currentPatient = new JSONObject(intentThatStartedThisActivity.getStringExtra("patient"));
            // The token is put into the nested document before the first send, so the server
            // record carries it from the start.
            currentPatient.getJSONObject("document").put("TherapistDeviceToken", FirebaseInstanceId.getInstance().getToken());
            URL editPatientUrl = EditPatientUtils.editUserUrl(currentPatient.getString("documentID"));
            // Pushes the record at once. goToListView is still false here, so the response does
            // not close the screen.
            new editPatient(currentPatient).execute(editPatientUrl);
            // Runs after the send. If any earlier step throws, patientID stays null and is passed
            // as null to hepQuery and MessagingView.
            patientID = currentPatient.getJSONObject("document").getString("PatientID");
        }
        catch (JSONException e) {

        }

        mContext = this;

        Intent i = new Intent(mContext, PatientService.class);
        // Binding here and again in onResume uses the same connection object. Its
        // onServiceConnected callback is what starts the list query.
        mContext.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);

        // Paired with the unregister in onDestroy. The receiver calls patientService, so it
        // expects the binding to exist by the time the broadcast arrives.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mHepListReceiver, new IntentFilter("hep-list-loaded"));

        mEditButton = findViewById(R.id.edit_patient_button);
        mEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registers on every click and opens the menu at once. The choice is handled in
                // onContextItemSelected.
                registerForContextMenu(mEditButton);
                openContextMenu(mEditButton);
            }
        });

        mBackButton = findViewById(R.id.patient_profile_back);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mCameraButton = findViewById(R.id.patientProfileCamera);
        mCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Class destinationActivity = ProfileCamera.class;
                Intent startChildActivityIntent = new Intent(mContext, destinationActivity);
                mContext.startActivity(startChildActivityIntent);
            }
        });

        mLibraryButton = findViewById(R.id.patientProfileLibrary);
        mLibraryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Class destinationActivity = LibraryView.class;
                Intent startChildActivityIntent = new Intent(mContext, destinationActivity);
                mContext.startActivity(startChildActivityIntent);
            }
        });

        mMessageButton = findViewById(R.id.patientProfileMessage);
        mMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Class destinationActivity = MessagingView.class;
                Intent startChildActivityIntent = new Intent(mContext, destinationActivity);
                // MessagingView gets both the bare ID and the full JSON string, including any
                // edits made so far on this screen.
                startChildActivityIntent.putExtra("patientID", patientID);
                startChildActivityIntent.putExtra("patient", currentPatient.toString());
                mContext.startActivity(startChildActivityIntent);
            }
        });
    }

    private BroadcastReceiver mHepListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the length from the bound service rather than from the intent, so
            // patientService must be non-null here.
            int listLength = patientService.getHepLength();
            createHepList(listLength);
        }
    };

    /**
     * Each call builds a new adapter on the same RecyclerView. The swipe controller, touch helper
     * and item decoration are built on the first call only.
     */
    public void createHepList(int hepLength) {
        RecyclerView list = findViewById(R.id.hep_recycler_view);

        LinearLayoutManager manager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        list.setLayoutManager(manager);
        list.setHasFixedSize(true);
        // The adapter is given the service and this activity, so rows can act on the service's
        // list. A fresh adapter replaces the old one on every broadcast.
        mAdapter = new ProfileAdapter(hepLength, mContext, this, patientService);
        list.setAdapter(mAdapter);

        // The swipe helper and decoration attach to the same RecyclerView instance. Adding them
        // again on each reload would stack duplicate handlers and draw passes.
        if (swipeController == null) {
            swipeController = new SwipeController(new SwipeControllerActions() {
                @Override
                public void onRightClicked(int position) {
                    // The right-side button removes the row at the swiped position through the
                    // current adapter. mAdapter is read when the button fires, so it always
                    // targets the newest adapter.
                    mAdapter.removeHEP(position);
                }
            });

            ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeController);
            itemTouchhelper.attachToRecyclerView(list);

            // Forwards each draw pass of the list to the swipe controller, which needs the canvas
            // to paint during a swipe.
            list.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                    swipeController.onDraw(c);
                }
            });
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.edit_patient_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Four menu IDs each build their own dialog; any other item falls through to the
        // options-item handler at the end.
        int id = item.getItemId();
        if (id == R.id.edit_patient) {
            // Because the flag is cleared here, the check before show() succeeds for this branch.
            // The flag then stays true until the dismiss listener clears it.
            dialogOpen = false;
            final Dialog dialog = new Dialog(mContext);
            // A transparent window background lets the layout's own background show instead of the
            // default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_edit_patient);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogOpen=false;
                }
            });
            Button dialogButton = dialog.findViewById(R.id.editPatientSave);
            EditText editFirstName = dialog.findViewById(R.id.editPatientFirstName);
            EditText editLastName = dialog.findViewById(R.id.editPatientLastName);
            EditText editEmail = dialog.findViewById(R.id.editPatientEmail);
            EditText editPhoneNumber = dialog.findViewById(R.id.editPatientPhoneNumber);
            try {
                Log.d(TAG, "onTouch: zaza");
                // optString returns an empty string for a missing key, so absent fields start
                // blank. Only a missing "document" object reaches the catch.
                editFirstName.setText(currentPatient.getJSONObject("document").optString("FirstName"));
                editLastName.setText(currentPatient.getJSONObject("document").optString("LastName"));
                editEmail.setText(currentPatient.getJSONObject("document").optString("Email"));
                editPhoneNumber.setText(currentPatient.getJSONObject("document").optString("PhoneNumber"));
            } catch (JSONException e) {
            }
            // onTouch fires on the first MotionEvent (the press), so the save runs on touch-down.
            // Returning true consumes the event.
            dialogButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    try {
                        currentPatient.getJSONObject("document").put("FirstName",editFirstName.getText().toString());
                        currentPatient.getJSONObject("document").put("LastName",editLastName.getText().toString());
                        currentPatient.getJSONObject("document").put("Email",editEmail.getText().toString());
                        currentPatient.getJSONObject("document").put("PhoneNumber",editPhoneNumber.getText().toString());
                        // The service's copy is updated before the server call, so the rest of the
                        // app sees the new fields without waiting for the response.
                        patientService.editPatient(currentPatient);
                        URL editPatientUrl = EditPatientUtils.editUserUrl(currentPatient.getString("documentID"));
                        // goToListView is not set on this path, so a successful response leaves
                        // the profile open.
                        new editPatient(currentPatient).execute(editPatientUrl);
                    } catch (JSONException e) {}
                    // Dismiss sits outside the try, so the dialog closes even when a JSON write
                    // fails.
                    dialog.dismiss();
                    return true;
                }
            });
            Button cancelButton = dialog.findViewById(R.id.editPatientCancel);
            cancelButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    dialog.dismiss();
                    return true;
                }
            });


            if (!dialogOpen) {
                dialog.show();
                dialogOpen = true;
            }

            return true;
        }
        else if (id == R.id.discharge_patient) {
            dialogOpen = false;
            final Dialog dialog = new Dialog(mContext);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_discharge_patient);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogOpen = false;
                }
            });
            Button dialogButton = dialog.findViewById(R.id.dischargePatientButton);
            dialogButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    try {
                        // Set before the task starts, so its onPostExecute finishes the activity
                        // once the server answers.
                        goToListView = true;
                        // Discharge only flags the record; it is sent back whole rather than
                        // removed.
                        currentPatient.getJSONObject("document").put("Discharged",true);
                        URL editPatientUrl = EditPatientUtils.editUserUrl(currentPatient.getString("documentID"));
                        new editPatient(currentPatient).execute(editPatientUrl);
                    } catch (JSONException e) {}
                    dialog.dismiss();
                    return true;
                }
            });
            Button cancelButton = dialog.findViewById(R.id.dischargePatientCancel);
            cancelButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    dialog.dismiss();
                    return true;
                }
            });

            if (!dialogOpen) {
                dialog.show();
                dialogOpen = true;
            }

            return true;
        }
        else if (id == R.id.delete_patient) {
            dialogOpen = false;
            final Dialog dialog = new Dialog(mContext);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_delete_patient);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogOpen = false;
                }
            });
            Button dialogButton = dialog.findViewById(R.id.deletePatientButton);
            // Unlike the other dialog buttons, this one uses a click listener, so it acts on a
            // completed tap rather than the first touch event.
            dialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        goToListView = true;
                        currentPatient.getJSONObject("document").put("Deleted",true);
                        // The patient is removed from the service's list by PatientID before the
                        // server update is sent.
                        patientService.removePatient(currentPatient.getJSONObject("document").getString("PatientID"));
                        URL editPatientUrl = EditPatientUtils.editUserUrl(currentPatient.getString("documentID"));
                        new editPatient(currentPatient).execute(editPatientUrl);
                    } catch (JSONException e) {}
                    dialog.dismiss();
                }
            });
            Button cancelButton = dialog.findViewById(R.id.deletePatientCancel);
            cancelButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    dialog.dismiss();
                    return true;
                }
            });

            if (!dialogOpen) {
                dialog.show();
                dialogOpen = true;
            }

            return true;
        }
        else if (id == R.id.share_patient) {
            dialogOpen = false;
            final Dialog dialog = new Dialog(mContext);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_share_patient);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogOpen = false;
                }
            });
            ImageView dialogButton = dialog.findViewById(R.id.sharePatientButton);
            // The share button only closes the dialog; no data is sent from this handler.
            dialogButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    dialog.dismiss();
                    return true;
                }
            });
            Button cancelButton = dialog.findViewById(R.id.sharePatientCancel);
            cancelButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    dialog.dismiss();
                    return true;
                }
            });

            if (!dialogOpen) {
                dialog.show();
                dialogOpen = true;
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume(){
        super.onResume();

        // Each resume binds again. When onServiceConnected runs, hepQuery runs again and the list
        // reloads through the broadcast.
        Intent i = new Intent(mContext, PatientService.class);
        bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Unbinding happens only when ActivityManager lists the service as running.
        if (isMyServiceRunning(PatientService.class)) {
            unbindService(serviceConnection);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mHepListReceiver);
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for every running service (limit Integer.MAX_VALUE) and matches on the fully
        // qualified class name. The first match returns true.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to PatientService, cast the IBinder and get the PatientService instance
            PatientService.MyBinder binder = (PatientService.MyBinder) service;
            // The binder hands back the service instance itself, so later calls on patientService
            // are plain method calls.
            patientService = binder.getService();
            isBound = true;

            URL hepURL = HepUtils.buildUrl();
            // The query is keyed by patientID taken from the intent JSON. It may be null if
            // parsing failed in onCreate.
            patientService.hepQuery(hepURL, patientID);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the reference means any later broadcast or dialog call reaching
            // patientService will fail until the service reconnects.
            patientService = null;
            isBound = false;
        }
    };


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sends one patient JSON to the given URL off the main thread. On the main thread it then
     * decides whether to close the activity.
     */
    public class  editPatient extends AsyncTask<URL, Void, String> {

        private JSONObject patient;

        public editPatient(JSONObject editedPatient) {
            super();
            // Keeps the reference it is given, which is currentPatient itself, so edits made
            // before the background step runs are included in what is sent.
            patient = editedPatient;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(URL... params) {
            // Only the first URL is used; each caller passes exactly one.
            URL url = params[0];
            String response = null;
            try {
                // The activity is passed as the Context for the request.
                response = EditPatientUtils.getResponseFromHttpUrl(url, patient, PatientProfileView.this);
            } catch (IOException e) {
                // On IOException the response stays null. onPostExecute then does nothing, so even
                // a discharge or delete leaves the screen open.
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            // A null or empty response skips the close. goToListView then stays true, and the next
            // non-empty response will finish the activity.
            if (response != null && !response.equals("")) {
                try {
                    if (goToListView) {
                        // Cleared before finish(), so a second in-flight response does not call
                        // finish() again.
                        goToListView=false;
                        finish();
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "getMessages: tata", t);
                    Log.e("My App", "Could not parse malformed JSON: \"" + response + "\"");
                }
            }
        }
    }
}
