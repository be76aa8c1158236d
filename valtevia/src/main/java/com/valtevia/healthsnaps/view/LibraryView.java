package com.valtevia.healthsnaps.view;

import android.app.ActionBar;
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
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.valtevia.healthsnaps.BaseActivity;
import com.valtevia.healthsnaps.PatientService;
import com.valtevia.healthsnaps.R;
import com.valtevia.healthsnaps.SwipeController;
import com.valtevia.healthsnaps.SwipeControllerActions;
import com.valtevia.healthsnaps.adapter.LibraryAdapter;
import com.valtevia.healthsnaps.util.LoginUtils;

import java.io.IOException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists library entries from PatientService. Nothing loads without an "accessToken" in the
 * "sessionData" preferences. Without one, onResume shows the login dialog instead of binding.
 */
public class LibraryView extends BaseActivity {

    private static final String TAG = LibraryView.class.getSimpleName();

    public interface StoryViewListener {
        void onStoryHidden();
    }

    // LibraryAdapter Reference
    private LibraryAdapter mAdapter;
    private static final int NUM_LIST_ITEMS = 100;
    private Context mContext;
    private Handler mHandler;
    private LibraryView mLibraryView;
    private StoryViewListener mListener;
    private ImageView mBackButton;
    private EditText editTextSearch;
    SwipeController swipeController = null;


    PatientService patientService;
    boolean isBound = false;
    ProgressDialog progressDialog;

    // Service to get data
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The cast assumes the service's binder is a PatientService.MyBinder. Any other binder
            // throws ClassCastException here.
            PatientService.MyBinder binder = (PatientService.MyBinder) service;
            patientService = binder.getService();
            patientService.setUpService();
            isBound = true;
            // An empty list builds no view here. mLibraryListReceiver builds it once the service
            // broadcasts "library-list-loaded".
            JSONArray libraryList = patientService.getLibraryList();
            // pass the result to the library list
            if(libraryList.length() > 0) {
                createLibraryList(libraryList);
            }
            // Search is wired only after binding, because filter reads the list from
            // patientService, which is null until this point.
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


    // rebuilds the library list when the service reports that it has been loaded
    private BroadcastReceiver mLibraryListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast can arrive while unbound, when patientService is null, so the rebuild
            // waits for the next connection.
            if(isBound) {
                JSONArray libraryList = patientService.getLibraryList();
                createLibraryList(libraryList);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_library);

        // Holds the activity itself, so inner classes can use it as a Context.
        mContext = this;

        // Register mLibraryListReceiver to receive messages.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mLibraryListReceiver,
                new IntentFilter("library-list-loaded"));

        mBackButton = findViewById(R.id.library_back_button);
        mBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        editTextSearch = findViewById(R.id.search_library_list);


    }

    /**
     * Filters from the service's full list on every text change, so deleting characters widens the
     * results again. Matching is a case-insensitive substring test on "Name", and an empty query
     * matches every entry.
     */
    private void filter(String text) {

        // create a temporary array to hold the search results
        JSONArray filterdNames = new JSONArray();
        JSONArray libraryList = patientService.getLibraryList();

        // loop through existing patients and add the search results
        for(int i = 0; i < libraryList.length(); i++) {
            try {
                // An entry without a string "Name" is logged and left out rather than ending the
                // loop.
                JSONObject libraryItem = libraryList.getJSONObject(i);
                String name = libraryItem.getString("Name");
                if(name.toLowerCase().contains(text.toLowerCase())) {
                    filterdNames.put(libraryItem);
                }
            } catch (JSONException e) {
                Log.d(TAG, "bind: error" + e);
            }
        }

        // call the adapter method to change the recycler view list
        // Typing before the list is built changes nothing, since there is no adapter yet.
        if (mAdapter != null) {
            mAdapter.filterList(filterdNames);
        }
    }

    public void setListener(StoryViewListener listener) {
        mListener = listener;
    }

    /**
     * Replaces the adapter with one over the given array; the first call also attaches swipe
     * handling. Pressing the right-hand swipe action removes that row through the adapter.
     */
    public void createLibraryList(JSONArray libraryList) {
        RecyclerView list = findViewById(R.id.library_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        list.setLayoutManager(layoutManager);
        list.setHasFixedSize(true);
        mAdapter = new LibraryAdapter(libraryList, mContext);
        list.setAdapter(mAdapter);


        // Create a ItemTouchHelper with the Swipe Controller Callback and attach to the recycler view list
        // The list is rebuilt on each load, so its swipe handling is attached only the first time.
        if (swipeController == null) {
            swipeController = new SwipeController(new SwipeControllerActions() {
                @Override
                public void onRightClicked(int position) {
                    mAdapter.removeLibraryItem(position);
                }
            });
            ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeController);
            itemTouchhelper.attachToRecyclerView(list);

            // Delegates to swipeController on every draw pass, so its swipe buttons are painted
            // along with the list.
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
    public void onResume(){
        super.onResume();

        // "none" is the default for a missing token, so a stored token equal to "none" also counts
        // as logged out.
        String accessToken = mContext.getSharedPreferences("sessionData",MODE_PRIVATE).getString("accessToken","none");

        if (accessToken.equals("none")) {

            showLogin();

        } else {
            //start the service here
            Intent intent = new Intent(mContext, PatientService.class);
            // Starting the service as well as binding keeps it running after onPause unbinds.
            startService(intent);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        }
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
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mLibraryListReceiver);
    }

    // ToDo: maybe move this to utilities
    // Function to check if our service is running
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE places no cap on how many running services are returned.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Builds the login dialog. Touching outside does not close it, and the email is prefilled from
     * the last login. Confirm starts the login task, and cancel closes this activity.
     */
    public void showLogin(){

        final Dialog d = new Dialog(this);

        d.setContentView(R.layout.dialog_login);
        // Full width and content height. The transparent window background lets the layout's own
        // background show.
        d.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.WRAP_CONTENT);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final EditText loginEmail = d.findViewById(R.id.loginEmail);
        final EditText loginPassword = d.findViewById(R.id.passWordEditText);

        loginPassword.setTransformationMethod(new AsteriskPasswordTransformationMethod());

        d.setCanceledOnTouchOutside(false);

        String userEmail = getSharedPreferences("sessionData",MODE_PRIVATE).getString("email","none");
        if (!userEmail.equals("none")){
            loginEmail.setText(userEmail);
        }

        d.show();

        Button confirmButton = d.findViewById(R.id.loginConfirm);


        confirmButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                URL loginURL = LoginUtils.buildLoginUrl();
                new login(loginEmail.getText().toString(), loginPassword.getText().toString()).execute(loginURL);
                d.dismiss();
                progressDialog = new ProgressDialog(LibraryView.this);
                progressDialog.setMessage("Please wait a moment.");
                progressDialog.setTitle("Logging in...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
                // Not cancelable, so only the dismisses in getUserInfo's and login's
                // onPostExecute close it.
                progressDialog.setCancelable(false);
                return true;
            }
        });

        Button cancelButton = d.findViewById(R.id.loginCancel);

        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                d.dismiss();
                // Cancelling also closes the activity, since the list cannot load without a token.
                finish();
                return true;
            }
        });

        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.d(TAG, "onDismiss: vcvc");
            }
        });
    }


    /**
     * Shows every password character as '*'. length() matches the source, so cursor and selection
     * positions still line up.
     */
    public class AsteriskPasswordTransformationMethod extends PasswordTransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new PasswordCharSequence(source);
        }

        private class PasswordCharSequence implements CharSequence {
            private CharSequence mSource;
            public PasswordCharSequence(CharSequence source) {
                mSource = source; // Store char sequence
            }
            public char charAt(int index) {
                return '*'; // This is the important part
            }
            public int length() {
                return mSource.length(); // Return default
            }
            public CharSequence subSequence(int start, int end) {
                return mSource.subSequence(start, end); // Return default
            }
        }
    }

    /**
     * Fetches the user's attributes with the stored access token, stores ClinicID and Email, then
     * starts PatientService.
     */
    public class getUserInfo extends AsyncTask<URL, Void, String> {
        // Run AsyncTask to fetch the user's attributes and store the clinic ID and email

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected String doInBackground(URL... params) {
            URL url = params[0];
            String response = null;
            try {
                response = LoginUtils.getResponseFromGetUserInfoUrl(url, getSharedPreferences("sessionData",MODE_PRIVATE).getString("accessToken", "none"));
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }


        @Override
        protected void onPostExecute(String response) {

            if (response != null && !response.equals("")) {

                try {

                    // split the strings and return clinic id. This should be parsed as a JSON object as it will be more efficient
                    String[] loginData = response.split("\"");

                    // Splitting on double quotes puts each value two slots after its key.
                    // {"attributes":"abc"} splits into {, attributes, :, abc, }, so the value is
                    // loginData[i + 2].
                    for(int i = 0; i < loginData.length; i++) {

                        if (loginData[i].equals("attributes")) {

                            // The value is Base64 text of a JSON object that must hold ClinicID
                            // and Email. A missing key, bad Base64 or "attributes" as the last
                            // piece throws and lands in the Throwable catch.
                            JSONObject attributes = new JSONObject(new String(Base64.decode(loginData[i + 2], Base64.DEFAULT)));

                            SharedPreferences sharedPref = getSharedPreferences("sessionData",MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();

                            editor.putString("clinicID", attributes.getString("ClinicID"));
                            editor.putString("email", attributes.getString("Email"));
                            // commit writes synchronously, so the values are stored before
                            // PatientService is started below.
                            editor.commit();
                        }

                    }

                } catch(Throwable tx) {
                    Log.e("My App", "Could not parse malformed JSON: \"" + response + "\"");
                }

                //start the service here

                Intent intent = new Intent(LibraryView.this, PatientService.class);
                // The service is started even when parsing failed, as long as the response was
                // non-empty.
                startService(intent);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

                progressDialog.dismiss();

            } else {
                progressDialog.dismiss();
            }

        }
    }

    /**
     * Posts the credentials. A non-empty response stores the email, access token and user id, then
     * chains getUserInfo for the clinic ID.
     */
    public class login extends AsyncTask<URL, Void, String>
    {

        String loginUsername;
        String loginPassword;

        public login(String username, String password){
            loginUsername = username;
            loginPassword = password;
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
                response = LoginUtils.getResponseFromLoginUrl(url, loginUsername, loginPassword);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {

            // A null response, including one after an IOException, stores nothing, starts no
            // follow-up call and dismisses the spinner. A reply that cannot be parsed also
            // dismisses it.
            if (response != null && !response.equals("")) {

                // add the access token to shared preferences to be included on future requests
                SharedPreferences sharedPref = getSharedPreferences("sessionData",MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();

                // Stays "" when the response has no "user_id", and getUserInfo is then built with
                // that empty id.
                String userID = "";
                try {
                    // split the strings and return the access token and user id. This should be parsed as a JSON object as it will be more efficient
                    String[] loginData = response.split("\"");

                    // Only written out by the commits below, so it is kept only when
                    // "access_token" or "user_id" is found.
                    editor.putString("email", loginUsername);

                    for(int i = 0; i < loginData.length; i++) {

                        Log.d(TAG, "onPostExecute: loggin " + i);

                        if(loginData[i].equals("access_token")) {
                            String accessToken = loginData[i + 2];

                            //put the access token in shared preferences so we can use it in future calls
                            editor.putString("accessToken", accessToken + ":");
                            editor.commit();
                        }

                        if(loginData[i].equals("user_id")) {
                            userID = loginData[i + 2];

                            //put the user id in shared preferences as the therapist id
                            editor.putString("therapistID", userID);
                            editor.commit();
                        }

                    }


                    // run the second call with the user id to get the clinic ID
                    URL getUserInfoURL = LoginUtils.buildGetUserInfoUrl(userID);
                    new getUserInfo().execute(getUserInfoURL);

                } catch(Throwable tx) {
                    Log.e("My App", "Could not parse malformed JSON");
                    progressDialog.dismiss();
                }
            } else {
                progressDialog.dismiss();
            }
        }
    }

}
