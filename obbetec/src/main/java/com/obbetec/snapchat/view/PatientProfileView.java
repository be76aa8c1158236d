/*
 * Shows one patient's profile, built from a JSON record passed in the launching intent, and sends
 * changes to that record to the server. On create it writes the device's Firebase token into the
 * record's nested "document" object, sends the record through an editPatient task, and binds
 * PatientService; once the service connects it asks it for the patient's HEP list, and each
 * "hep-list-loaded" broadcast rebuilds the list from the service's count. The edit button opens a
 * context menu whose edit, discharge, delete and share items each open their own dialog. The edit,
 * discharge and delete dialogs change currentPatient in place and resend it. Discharge and delete
 * also set goToListView, so a non-empty server response closes the screen.
 */
package com.obbetec.snapchat.view;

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
import android.graphics.Color;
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
import com.obbetec.snapchat.BaseActivity;
import com.obbetec.snapchat.PatientService;
import com.obbetec.snapchat.R;
import com.obbetec.snapchat.SwipeController;
import com.obbetec.snapchat.SwipeControllerActions;
import com.obbetec.snapchat.adapter.ProfileAdapter;
import com.obbetec.snapchat.fragment.Camera2BasicFragment;
import com.valtevia.healthsnaps.util.EditPatientUtils;
import com.valtevia.healthsnaps.util.HepUtils;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PatientProfileView extends BaseActivity {

    private ImageView mBackButton;
    private ImageView mEditButton;
    private Context mContext;
    private String TAG = "PatientProfileView";
    private ImageView mCameraButton;
    private Camera2BasicFragment mCameraFragment;
    private ImageView mLibraryButton;
    private LibraryView mLibraryView;
    private ImageView mMessageButton;
    private TextView mDisplayText;
    /**
     * Read from document.PatientID in onCreate and passed to the HEP query and the messaging
     * screen; it stays null if parsing fails before that step.
     */
    private String patientID;
    /**
     * Whole patient record: a top-level "documentID" plus a nested "document" object; the dialogs
     * mutate it in place and every editPatient task is given this same object.
     */
    private JSONObject currentPatient;
    private static final int NUM_LIST_ITEMS = 100;
    private ProfileAdapter mAdapter;

    /**
     * Set when a dialog is shown and cleared by each dialog's dismiss listener.
     */
    private boolean dialogOpen;

    /**
     * Set by the discharge and delete confirmations; editPatient.onPostExecute checks it on a
     * non-empty response, clears it and finishes the activity.
     */
    public boolean goToListView;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected.
     */
    PatientService patientService;

    /**
     * Created on the first createHepList call; once it is non-null, the touch helper and swipe
     * decoration are already attached to the list.
     */
    SwipeController swipeController = null;

    boolean isBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_patient_profile);
        goToListView = false;

        Intent intentThatStartedThisActivity = getIntent();

        // If parsing below throws, currentPatient keeps this empty object rather than being left
        // null.
        currentPatient = new JSONObject();

        try {
            // The "patient" extra must be a JSON string holding "documentID" and a "document"
            // object with "PatientID", or the catch skips every remaining step of this block.
            currentPatient = new JSONObject(intentThatStartedThisActivity.getStringExtra("patient"));

            // The token is written before the first send, so that request already carries it.
            currentPatient.getJSONObject("document").put("TherapistDeviceToken", FirebaseInstanceId.getInstance().getToken());
            URL editPatientUrl = EditPatientUtils.editUserUrl(currentPatient.getString("documentID"));

            // The request runs off the main thread in the AsyncTask; goToListView is false here,
            // so its response does not close the screen.
            new editPatient(currentPatient).execute(editPatientUrl);

            patientID = currentPatient.getJSONObject("document").getString("PatientID");

        } catch (JSONException e) {

        }
        mContext = this;

        Intent intent = new Intent(mContext, PatientService.class);
        // Binding completes asynchronously: patientService is usable only after
        // onServiceConnected, which also starts the HEP query.
        mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Each "hep-list-loaded" broadcast rebuilds the whole list through mHepListReceiver.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mHepListReceiver,
                new IntentFilter("hep-list-loaded"));

        mEditButton = findViewById(R.id.edit_patient_button);
        mEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is registered at click time, and openContextMenu then calls
                // onCreateContextMenu right away.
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
                // The camera screen is started with no extras.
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

                // The messaging screen gets both the ID and a string snapshot of the record at the
                // moment of the tap.
                startChildActivityIntent.putExtra("patientID", patientID);
                startChildActivityIntent.putExtra("patient", currentPatient.toString());
                mContext.startActivity(startChildActivityIntent);
            }
        });

    }
    /**
     * Builds a new adapter on each call, and the swipe handler on the first. hepLength comes from
     * the service and sets the list size.
     */
    public void createHepList(int hepLength) {
        RecyclerView list = findViewById(R.id.hep_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        list.setLayoutManager(layoutManager);
        // Row changes do not alter the RecyclerView's own size, so layout can skip re-measuring
        // it.
        list.setHasFixedSize(true);

        // A fresh adapter replaces the old one on every broadcast; the swipe callback reads the
        // mAdapter field when it fires, so it always removes from the newest adapter.
        mAdapter = new ProfileAdapter(hepLength, mContext);
        list.setAdapter(mAdapter);

        // Without this guard each broadcast would attach another ItemTouchHelper and decoration,
        // and swipe buttons would be drawn once per attach.
        if (swipeController == null) {
            swipeController = new SwipeController(new SwipeControllerActions() {
                @Override
                public void onRightClicked(int position) {
                    mAdapter.removeHEP(position);
                }
            });

            ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeController);
            itemTouchhelper.attachToRecyclerView(list);

            list.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                    // Runs on every redraw of the list so the swipe controller can paint its
                    // buttons under the row being swiped.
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
        // Each branch builds a new dialog on every selection and returns true to mark the item
        // handled.
        int itemThatWasClickedId = item.getItemId();

        if (itemThatWasClickedId == R.id.edit_patient) {

            dialogOpen = false;
            final Dialog dialog = new Dialog(mContext);

            // A transparent window background lets the dialog layout's own shape show instead of
            // the default frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_edit_patient);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface arg0) {
                    dialogOpen = false;
                }
            });

            ImageView dialogButton = dialog.findViewById(R.id.editPatientSave);
            final EditText editFirstName = dialog.findViewById(R.id.editPatientFirstName);
            final EditText editLastName = dialog.findViewById(R.id.editPatientLastName);
            final EditText editEmail = dialog.findViewById(R.id.editPatientEmail);
            final EditText editPhoneNumber = dialog.findViewById(R.id.editPatientPhoneNumber);

            try {
                Log.d(TAG, "onTouch: zaza " + currentPatient);

                // A missing key leaves only its own field empty.
                editFirstName.setText(currentPatient.getJSONObject("document").optString("FirstName"));
                editLastName.setText(currentPatient.getJSONObject("document").optString("LastName"));
                editEmail.setText(currentPatient.getJSONObject("document").optString("Email"));
                editPhoneNumber.setText(currentPatient.getJSONObject("document").optString("PhoneNumber"));

            } catch (JSONException e) {}

            // if button is clicked, save the edited values and close the custom dialog
            dialogButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    try {
                        // The edited fields are written into the shared record before it goes to
                        // the service and the server.
                        currentPatient.getJSONObject("document").put("FirstName", editFirstName.getText().toString());
                        currentPatient.getJSONObject("document").put("LastName", editLastName.getText().toString());
                        currentPatient.getJSONObject("document").put("Email", editEmail.getText().toString());
                        currentPatient.getJSONObject("document").put("PhoneNumber", editPhoneNumber.getText().toString());

                        // The edited record goes to the service first, then to the server through
                        // the task.
                        patientService.editPatient(currentPatient);

                        URL editPatientUrl = EditPatientUtils.editUserUrl(currentPatient.getString("documentID"));

                        // goToListView is left as it is, so a successful edit keeps the profile
                        // open.
                        new editPatient(currentPatient).execute(editPatientUrl);

                    } catch (JSONException e) {}

                    // Dismissing runs the onDismiss listener, which clears dialogOpen.
                    dialog.dismiss();
                    return true;
                }
            });

            Button cancelButton = dialog.findViewById(R.id.editPatientCancel);
            // if button is clicked, close the custom dialog
            cancelButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    dialog.dismiss();
                    return true;
                }
            });

            if(!dialogOpen) {
                dialog.show();
                dialogOpen = true;
            }

            return true;
        }

        // Discharge only sets the "Discharged" flag on the record and resends it; goToListView
        // makes a successful response close the screen.
        if (itemThatWasClickedId == R.id.discharge_patient) {
            dialogOpen = false;
            final Dialog dialog = new Dialog(mContext);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_discharge_patient);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface arg0) {
                    dialogOpen = false;
                }
            });

            ImageView dialogButton = dialog.findViewById(R.id.dischargePatientButton);
            dialogButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    try {
                        goToListView = true;

                        currentPatient.getJSONObject("document").put("Discharged", true);

                        URL editPatientUrl = EditPatientUtils.editUserUrl(currentPatient.getString("documentID"));

                        new editPatient(currentPatient).execute(editPatientUrl);

                    } catch (JSONException e) {}

                    dialog.dismiss();
                    return true;
                }
            });

            Button cancelButton = dialog.findViewById(R.id.dischargePatientCancel);
            // if button is clicked, close the custom dialog
            cancelButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    dialog.dismiss();
                    return true;
                }
            });

            if(!dialogOpen) {
                dialog.show();
                dialogOpen = true;
            }
            return true;
        }

        // Delete sets the "Deleted" flag on the record, removes the patient from the service by
        // PatientID, then sends the flagged record to the server.
        if (itemThatWasClickedId == R.id.delete_patient) {
            dialogOpen = false;
            final Dialog dialog = new Dialog(mContext);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_delete_patient);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface arg0) {
                    dialogOpen = false;
                }
            });

            ImageView dialogButton = dialog.findViewById(R.id.deletePatientButton);
            dialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        goToListView = true;

                        currentPatient.getJSONObject("document").put("Deleted", true);

                        // A missing PatientID throws here, skipping the server send, but the
                        // dialog is still dismissed.
                        patientService.removePatient(currentPatient.getJSONObject("document").getString("PatientID"));

                        URL editPatientUrl = EditPatientUtils.editUserUrl(currentPatient.getString("documentID"));

                        new editPatient(currentPatient).execute(editPatientUrl);
                    } catch (JSONException e) {}

                    dialog.dismiss();
                }
            });

            Button cancelButton = dialog.findViewById(R.id.deletePatientCancel);
            // if button is clicked, close the custom dialog
            cancelButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    dialog.dismiss();
                    return true;
                }
            });

            if(!dialogOpen) {
                dialog.show();
                dialogOpen = true;
            }
            return true;
        }

        // Both buttons of this dialog only dismiss it; nothing is changed or sent.
        if (itemThatWasClickedId == R.id.share_patient) {
            dialogOpen = false;
            final Dialog dialog = new Dialog(mContext);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_share_patient);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface arg0) {
                    dialogOpen = false;
                }
            });

            ImageView dialogButton = dialog.findViewById(R.id.sharePatientButton);
            // if button is clicked, close the custom dialog
            dialogButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    dialog.dismiss();
                    return true;
                }
            });

            Button cancelButton = dialog.findViewById(R.id.sharePatientCancel);
            // if button is clicked, close the custom dialog
            cancelButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    dialog.dismiss();
                    return true;
                }
            });

            if(!dialogOpen) {
                dialog.show();
                dialogOpen = true;
            }
            return true;
        }

        // Ids not matched above are handed to the superclass.
        return super.onOptionsItemSelected(item);
    }
    /**
     * Reads the count from the service when the broadcast arrives; for example a length of 5
     * builds a five-row list.
     */
    private BroadcastReceiver mHepListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int listLength = patientService.getHepLength();
            createHepList(listLength);
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // We've bound to PatientService, cast the IBinder and get the PatientService instance
            PatientService.MyBinder binder = (PatientService.MyBinder) service;
            // The binder is cast to PatientService.MyBinder, so it must come from that service
            // running in this process.
            patientService = binder.getService();

            isBound = true;
            // The HEP query starts only once the service is connected, using patientID from
            // onCreate; the list itself is built when the hep-list-loaded broadcast arrives.
            URL hepURL = HepUtils.buildUrl();
            patientService.hepQuery(hepURL, patientID);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the reference marks the service as unavailable until a new connection
            // arrives.
            patientService = null;
            isBound = false;

        }
    };

    /**
     * Sends one patient record to the given URL on a background thread, passing the activity as
     * context to EditPatientUtils.
     */
    public class editPatient extends AsyncTask<URL, Void, String> {

        private JSONObject patient;
        public editPatient(JSONObject editedPatient){
            patient = editedPatient;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground (URL...params){
            // Only the first URL passed to execute is used.
            URL url = params[0];
            String response = null;
            try {
                response = EditPatientUtils
                        .getResponseFromHttpUrl(url, patient, PatientProfileView.this);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute (String response){
            // Only a non-null, non-empty response counts as success.
            if (response != null && !response.equals("")) {
                try {
                    if (goToListView) {
                        // The flag is cleared before finishing, so a later task's response does
                        // not call finish again.
                        goToListView = false;
                        finish();
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "getMessages: tata", t);
                    Log.e("My App", "Could not parse malformed JSON: \"" + response + "\"");
                }
            }
        }
    }

    @Override
    public void onResume () {
        super.onResume();
        Intent intent = new Intent(mContext, PatientService.class);
        // Binds again each time the activity comes to the foreground, using the same
        // serviceConnection.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unbinding is skipped unless PatientService appears among the running services.
        if(isMyServiceRunning(PatientService.class))
            unbindService(serviceConnection);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mHepListReceiver);
        // Dropping the adapter lets it release its own binding to the service.
        ((RecyclerView) findViewById(R.id.hep_recycler_view)).setAdapter(null);
    }

    /**
     * Linear scan of the running services, comparing fully qualified class names;
     * Integer.MAX_VALUE asks for the whole list so no entry is cut off.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
