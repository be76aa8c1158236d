/*
 * Shows the library list held by PatientService as a searchable list whose rows can be removed by
 * swiping. On each resume the activity checks for a stored access token. With no token it shows a
 * login dialog that writes session values and then starts and binds the service; with a token it
 * starts and binds the service directly. Once connected it builds the list and links the search
 * box to filter, and a local "library-list-loaded" broadcast rebuilds the list while the activity
 * is bound. The receiver lives from onCreate to onDestroy, while the binding is made in onResume
 * or after login and dropped in onPause.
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
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.obbetec.snapchat.BaseActivity;
import com.obbetec.snapchat.PatientService;
import com.obbetec.snapchat.R;
import com.obbetec.snapchat.SwipeController;
import com.obbetec.snapchat.SwipeControllerActions;
import com.obbetec.snapchat.adapter.LibraryAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryView extends BaseActivity {
    private final static String TAG = LibraryView.class.getSimpleName();
    private StoryViewListener mListener;
    private ImageView mBackButton;
    private LibraryView mLibraryView;
    private LibraryAdapter mAdapter;
    private Context mContext;
    private Handler mHandler;
    private EditText editTextSearch;
    private static final int NUM_LIST_ITEMS = 100;
    /**
     * Null until onServiceConnected and set back to null on disconnect; filter and the broadcast
     * receiver both read the library list through it.
     */
    PatientService patientService;
    /**
     * Null means swipe handling is not yet attached to the RecyclerView; createLibraryList sets it
     * once and reuses it after that.
     */
    SwipeController swipeController = null;
    /**
     * True from connection to disconnection; the broadcast receiver checks it so it never reads
     * the list without a service.
     */
    boolean isBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_library);
        mContext = this;

        // Registered for the whole life of the activity, including while paused, so the receiver
        // relies on isBound instead of lifecycle state.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mLibraryListReceiver, new IntentFilter("library-list-loaded"));

        mBackButton = findViewById(R.id.library_back_button);
        mBackButton.setOnClickListener(new View.OnClickListener(){
            @Override
                public void onClick (View v){
                    finish();
                }
        });

        editTextSearch = findViewById(R.id.search_library_list);

    }

    /**
     * Builds a new result from the full service list on every call instead of narrowing the
     * previous result, so deleting characters widens the match again. An empty search string
     * matches every item because contains("") is true.
     */
    private void filter(String text) {
        JSONArray filterdNames = new JSONArray();
        JSONArray libraryList = patientService.getLibraryList();

        //looping through existing elements
        for (int i = 0; i < libraryList.length(); i++) {
            try {
                JSONObject libraryItem = libraryList.getJSONObject(i);
                //adding the element to filtered list
                String name = libraryItem.getString("Name");
                // Case-insensitive substring match on "Name", e.g. typing "BA" lowers to "ba",
                // which is found in "back stretch". Items without a "Name" throw, are logged and
                // left out.
                if (name.toLowerCase().contains(text.toLowerCase())) {
                    filterdNames.put(libraryItem);
                }
            } catch (JSONException e){
                Log.d(TAG, "bind: error" + e);
            }
        }
        //calling a method of the adapter class and passing the filtered list
        // Typing before the list is built changes nothing, since there is no adapter yet.
        if (mAdapter != null) {
            mAdapter.filterList(filterdNames);
        }
    }

    // Listener for hide story event
    public interface StoryViewListener {
        void onStoryHidden();
    }



    // Sets story view listener
    public void setListener(StoryViewListener listener) {
        this.mListener = listener;
    }

    /**
     * Each call replaces the adapter with a new one built from the given array, so a filter
     * applied to the previous adapter is lost until the user types again.
     */
    public void createLibraryList(JSONArray libraryList) {
        RecyclerView list = findViewById(R.id.library_recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        list.setLayoutManager(layoutManager);

        // Tells the RecyclerView that adapter changes do not resize the view itself, which lets it
        // skip relayout of the parent.
        list.setHasFixedSize(true);

        mAdapter = new LibraryAdapter(libraryList, mContext);
        list.setAdapter(mAdapter);

        // The list is rebuilt on each load, so its swipe handling is attached only the first time.
        if (swipeController == null) {
            swipeController = new SwipeController(new SwipeControllerActions() {
                @Override
                public void onRightClicked(int position) {
                    // Reads the mAdapter field when the swipe happens, so removals go to whichever
                    // adapter the latest rebuild created, not the one that existed when the
                    // controller was made.
                    mAdapter.removeLibraryItem(position);
                }
            });

            ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeController);
            itemTouchhelper.attachToRecyclerView(list);

            // Hands the canvas of each RecyclerView draw pass to swipeController.onDraw.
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
    public void onResume() {
        super.onResume();
        // "none" is the default for a missing key, so an absent token and a stored "none" both
        // lead to the login dialog.
        SharedPreferences sharedPref = mContext.getSharedPreferences("sessionData", Context.MODE_PRIVATE);
        String accessToken = sharedPref.getString("accessToken", "none");
        if(accessToken.equals("none")){
            showLogin();
        }else {
            Intent intent = new Intent(mContext, PatientService.class);
            // Starting the service before binding keeps it running after onPause unbinds, so it
            // outlives this activity's binding.
            startService(intent);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // The activity unbinds only when the service appears among the running services.
        if(isMyServiceRunning(PatientService.class)) {
            unbindService(serviceConnection);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mLibraryListReceiver);
    }

    /**
     * Matches by fully qualified class name against the services reported by ActivityManager;
     * Integer.MAX_VALUE asks for every entry it will return.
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

    /**
     * Shared by onResume and the login button, so both paths build the list and attach the search
     * watcher in the same way.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            PatientService.MyBinder myBinder = (PatientService.MyBinder) service;
            patientService = myBinder.getService();
            // The service is set up before the list is read.
            patientService.setUpService();
            isBound = true;
            JSONArray libraryList = patientService.getLibraryList();
            // With an empty list no adapter is created yet, so filter has nothing to update until
            // a later broadcast builds the list.
            if(libraryList.length() > 0) {

                createLibraryList(libraryList);

            }
            editTextSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Filters on the whole current text of the box.
                    filter(editTextSearch.getText().toString());
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            patientService = null;
            isBound = false;
        }



    };

    private BroadcastReceiver mLibraryListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast that arrives before the connection is ignored; onServiceConnected reads
            // the list itself once bound.
            if (isBound) {
                JSONArray libraryList = patientService.getLibraryList();
                createLibraryList(libraryList);

            }
        }
    };

    /**
     * Full-width login dialog on a transparent background; touches outside it do not close it.
     */
    public void showLogin() {
        final Dialog d = new Dialog(this);

        d.setContentView(R.layout.dialog_login);

        d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final EditText loginEmail = d.findViewById(R.id.loginEmail);

        final EditText loginPassword = d.findViewById(R.id.passWordEditText);

        loginPassword.setTransformationMethod(new AsteriskPasswordTransformationMethod());


        d.setCanceledOnTouchOutside(false);

        d.show();

        Button confirmButton = d.findViewById(R.id.loginConfirm);




        confirmButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                SharedPreferences sharedPref = getSharedPreferences("sessionData", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("therapistID", "THERAPIST_ID_PLACEHOLDER");
                editor.putString("accessToken", "ACCESS_TOKEN_PLACEHOLDER:");
                editor.putString("clinicID", "311");
                // commit writes synchronously, so the session values are stored before the service
                // is started and bound below.
                editor.commit(); // commit changes

                Intent intent = new Intent(LibraryView.this, PatientService.class);
                startService(intent);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                d.dismiss();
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
     * Masks each character of the password field as '*' while length() reports the real length, so
     * cursor and selection positions still line up with the typed text.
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
                // Unlike charAt, this returns the real characters for the range, not asterisks.
                return mSource.subSequence(start, end); // Return default
            }
        }
    }




}
