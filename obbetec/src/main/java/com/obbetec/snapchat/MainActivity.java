/*
 * Hosts a three-page ViewPager whose middle page is the camera, with a conversation panel on the
 * left and a patient panel on the right that are translated to follow the swipe. A center button
 * toggles video recording on the camera fragment, and a bottom button opens LibraryView. Reaching
 * a side page with no stored token opens a login dialog. The login task stores the token and
 * therapist ID, and its follow-up getUserInfo task stores the clinic ID, then starts and binds
 * PatientService. The token, IDs and the service link are shared through the private "sessionData"
 * preferences, which BaseActivity wipes after inactivity.
 */
package com.obbetec.snapchat;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.obbetec.snapchat.adapter.MainViewAdapter;
import com.obbetec.snapchat.fragment.Camera2BasicFragment;
import com.obbetec.snapchat.fragment.ConversationListFragment;
import com.obbetec.snapchat.fragment.PatientListFragment;
import com.valtevia.healthsnaps.util.LoginUtils;
import com.obbetec.snapchat.view.LibraryView;
import com.obbetec.snapchat.view.OverlayView;
import com.obbetec.snapchat.view.SnapTabsView;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Timer;

import org.json.JSONObject;

public class MainActivity extends FullScreenActivity {

    private static final String TAG = MainActivity.class.getSimpleName();
    private static final int MIN_CLICK_DURATION = 600;
    @ColorInt
    private int LIGHT_BLUE;
    @ColorInt private int LIGHT_PURPLE;
    private long elapsed;

    private ImageView mRotateButton;
    private ImageView mFlashButton;
    private ImageView mBottomButton;
    private ImageView mCameraButton;

    private View mBackground;

    private ViewPager mViewPager;

    private boolean flashOn;
    private boolean mFrontFacing;
    /**
     * Also serves as the recording flag for the center button, as the comment in its touch handler
     * explains.
     */
    private boolean isAnimating;
    private RelativeLayout mRoot;
    private ImageView mImageView;
    private Camera2BasicFragment mCameraFragment;
    private ConversationListFragment mConversationListFragment;
    private PatientListFragment mPatientListFragment;
    private LibraryView mLibraryView;
    private boolean recording;
    private boolean longClickActive;
    private Timer timer;
    private long startClickTime;
    private LinearLayout toolbarLayout;
    private boolean isRecording = false;
    private boolean pause = false;
    private long remaningSecs = 0;
    private long elapsedSecs = 0;



    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        LIGHT_BLUE = ContextCompat.getColor(this, R.color.light_blue);
        LIGHT_PURPLE = ContextCompat.getColor(this, R.color.light_purple);

        mRoot = findViewById(R.id.am_root);
        flashOn = false;
        mFrontFacing = true;
        isAnimating = false;
        Log.d(TAG, "tokenn: "+ FirebaseInstanceId.getInstance().getToken() );
        View leftView = findViewById(R.id.am_left_layout);
        // Both side panels start one screen width off screen, left and right. With scrolled = x on
        // the camera page, onPageScrolled keeps them at -x and min(2x - x, x) = x, so both stay
        // hidden.
        leftView.setTranslationX(-getScreenSize().x);

        View rightView = findViewById(R.id.am_right_layout);
        rightView.setTranslationX(getScreenSize().x);
        setUpCameraToolbar();
        // On recreation the fragment manager restores these fragments, so they are added only on a
        // fresh start, and the camera one is looked up again.
        if (savedInstanceState == null) {
            mCameraFragment = Camera2BasicFragment.newInstance();
            mConversationListFragment = ConversationListFragment.newInstance();
            mPatientListFragment = PatientListFragment.newInstance();
            getFragmentManager().beginTransaction()
                    .replace(R.id.am_background_layout, mCameraFragment)
                    .replace(R.id.am_left_layout, mConversationListFragment)
                    .replace(R.id.am_right_layout, mPatientListFragment)
                    .addToBackStack(TAG)
                    .commit();
        } else {
            // Only the camera fragment is looked up again. The two list fields stay null after
            // recreation, and nothing below reads them.
            mCameraFragment = (Camera2BasicFragment) getFragmentManager().findFragmentById(R.id.am_background_layout);
        }
        final SnapTabsView tabsView = findViewById(R.id.am_snap_tabs);
        mBottomButton = findViewById(R.id.vst_bottom_button);
        mBottomButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // LibraryView is started as an activity through an explicit intent built from the
                // button's own context.
                Class destinationActivity = LibraryView.class;
                Intent startChildActivityIntent = new Intent(v.getContext(), destinationActivity);
                v.getContext().startActivity(startChildActivityIntent);
            }
        });

        mCameraButton = findViewById(R.id.vst_center_button);
        //pulse animation while recording, each tap toggles recording

        final Animation pulse = AnimationUtils.loadAnimation(mCameraButton.getContext(), R.anim.pulse);
        // Each grow or shrink of the pulse takes 750 ms.
        pulse.setDuration(750);
        // With REVERSE, the pulse grows and shrinks for as long as it runs.
        pulse.setRepeatCount(Animation.INFINITE);
        pulse.setRepeatMode(Animation.REVERSE);
        mCameraButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // A press while a side page shows only brings the camera page back; recording can
                // start only from page 1. mViewPager is assigned further down, but the listener
                // runs only after onCreate has finished.
                if(mViewPager.getCurrentItem() != 1){
                    mViewPager.setCurrentItem(1);
                }
                else if(event.getAction() == MotionEvent.ACTION_DOWN) {


                    // isAnimating doubles as the recording flag: one press starts the pulse and
                    // recording, the next stops both. If the fragment fails to start, the pulse
                    // and the flag go back to stopped.
                    if(!isAnimating){
                        //start recording and pulse
                        mCameraButton.startAnimation(pulse);
                        isAnimating = true;
                        // The touch listener already runs on the UI thread, so runOnUiThread
                        // executes these runnables at once, in order, before onTouch returns.
                        MainActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                try{
                                    mCameraFragment.startRecordingVideo();
                                } catch(Exception e) {
                                    mCameraButton.clearAnimation();
                                    isAnimating = false;
                                    Toast.makeText(MainActivity.this, "Recording failed. Try again.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }else{
                        //stop pulse and recording
                        mCameraButton.clearAnimation();
                        isAnimating = false;
                        MainActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                try{
                                    mCameraFragment.stopRecordingVideo();
                                } catch(Exception e) {
                                    Toast.makeText(MainActivity.this, "Recording failed. Try again.", Toast.LENGTH_SHORT).show();
                                }

                            }
                        });

                    }
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                return false;
            }
        });
        mBackground = findViewById(R.id.am_background_view);
        mViewPager = findViewById(R.id.am_view_pager);
        mViewPager.setAdapter(new MainViewAdapter(getFragmentManager()));


        tabsView.setViewPager(mViewPager);
        // Set after the tabs view is attached, so the app opens on the camera page.
        mViewPager.setCurrentItem(1);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
                // Fades the background with the swipe. At position 0 with offset 0.25, alpha is
                // 0.75. On the camera page (position 1, offset 0) it is 0, and it rises to 1 on
                // the way to page 2. The side pages move with the pager, so page 0 shows the
                // conversations and page 2 the patients.
                int scrolled = position * getScreenSize().x + positionOffsetPixels;
                // On a 1080-pixel-wide screen, halfway from page 0 to page 1 gives scrolled = 540.
                // That puts the left panel at -540, half visible, and the right panel at min(1620,
                // 1080) = 1080, hidden.
                leftView.setTranslationX(-Math.min(scrolled, getScreenSize().x));
                rightView.setTranslationX(Math.min(2 * getScreenSize().x - scrolled, getScreenSize().x));
                if (position == 0) {
                    mBackground.setBackgroundColor(LIGHT_BLUE);
                    mBackground.setAlpha(1 - positionOffset);
                } else if (position == 1) {
                    mBackground.setBackgroundColor(LIGHT_BLUE);
                    mBackground.setAlpha(positionOffset);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // "none" is the default returned when no token is stored. The check runs on every
                // arrival at a side page, so a failed login shows the dialog again next time.
                if(position == 0 || position ==2){
                    SharedPreferences sharedPref =
                            getSharedPreferences("sessionData", Context.MODE_PRIVATE);
                    String accessToken = sharedPref.getString("accessToken", "none");
                    if (accessToken.equals("none")){
                        showLogin();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Opens OverlayView as an activity, using the background view's context.
     */
    public void showOverlay(){
        Context context = mBackground.getContext();
        Class destinationActivity = OverlayView.class;
        Intent startChildActivityIntent = new Intent(context, destinationActivity);
        context.startActivity(startChildActivityIntent);
    }

    private void setUpCameraToolbar() {
    }


    @Override
    protected void onResume() {
        super.onResume();
        Context context = mBackground.getContext();
        SharedPreferences sharedPref =
                context.getSharedPreferences("sessionData", Context.MODE_PRIVATE);
        String accessToken = sharedPref.getString("accessToken", "none");
        // startService keeps the service running after the unbind in onPause, and BIND_AUTO_CREATE
        // creates it if needed. Without a token, no service is started here.
        if(!accessToken.equals("none")){
            Intent intent = new Intent(this, PatientService.class);
            startService(intent);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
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

    @Override
    public void onPause() {
        super.onPause();
        // Unbind from the service while paused.
        if (isMyServiceRunning(PatientService.class)) {
            unbindService(serviceConnection);
        }
    }
    /**
     * Set when the binding connects and cleared on disconnect; isBound mirrors whether it is set.
     */
    PatientService patientService;
    boolean isBound = false;
    private ServiceConnection serviceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            PatientService.MyBinder binder = (PatientService.MyBinder) service;
            patientService = binder.getService(); //Get instance of your service!
            // Called on every connection, which means after each bind from onResume and after each
            // successful user-info request.
            patientService.setUpService();
            isBound = true;
            Log.d(TAG, "onServiceConnected: ");
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The system calls this when the service's process is lost, not when unbindService is
            // called, so a normal pause leaves these fields set.
            patientService = null;
            isBound = false;
        }
    };
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A rotation or other configuration change recreates the activity; the session goes on.
        if (isChangingConfigurations()) return;
        // Stops the service even if a login started it. The session preferences are left as they
        // are.
        Intent intent = new Intent(this, PatientService.class);
        stopService(intent);
        //Delete the files in the external files directory
        File path = getExternalFilesDir(null);
        if(path.isDirectory()){
            String[] children = path.list();
            // Only direct children are removed. File.delete does not remove a non-empty
            // subdirectory, and the returned results are ignored.
            for(int i=0;i<children.length;i++)
            {
                new File(path, children[i]).delete();
            }
        }
    }

    public void showLogin(){
        final Dialog loginDialog = new Dialog(this);
        loginDialog.setContentView(R.layout.dialog_login);
        // Full width, with the height of its content, on a transparent window so only the layout's
        // own background shows.
        loginDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        loginDialog.getWindow()
                .setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        final EditText loginEmail = loginDialog.findViewById(R.id.loginEmail);
        final EditText loginPassword = loginDialog.findViewById(R.id.passWordEditText);
        loginPassword.setTransformationMethod(new AsteriskPasswordTransformationMethod());
        // Not cancelable, so back presses and outside taps do not close it; the confirm button is
        // the only way out.
        loginDialog.setCancelable(false);
        loginDialog.show();

        Button confirmButton = loginDialog.findViewById(R.id.loginConfirm);
        confirmButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Builds the login URL and runs the login task with the typed email and password,
                // then closes the dialog. The task's result decides whether a token is stored.
                URL loginURL = LoginUtils.buildLoginUrl();
                new login(loginEmail.getText().toString(),
                        loginPassword.getText().toString()).execute(loginURL);
                loginDialog.dismiss();
                return true;
            }
        });

        loginDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only logs; closing the dialog triggers no other action.
                Log.d(TAG, "onDismiss: vcvc");
            }
        });



    }

    /**
     * Masks the password field with '*' characters while length() reports the real length, so
     * cursor positions and deletions still line up with the text.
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
                return '*'; // Mask every character
            }
            public int length() {
                return mSource.length();
            }
            public CharSequence subSequence(int start, int end) {
                return mSource.subSequence(start, end);
            }
        }
    }

    /**
     * Runs the credential request off the UI thread in doInBackground. onPostExecute then parses
     * the reply on the UI thread and chains the user-info request.
     */
    public class login extends AsyncTask<URL, Void, String> {
        String loginUsername;
        String loginPassword;

        public login(String userName, String passWord){
            loginUsername = userName;
            loginPassword = passWord;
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
                // An IOException leaves response null, which onPostExecute treats like an empty
                // reply and ignores.
                response = LoginUtils.getResponseFromLoginUrl(url,
                        loginUsername, loginPassword);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            if (response != null && !response.equals("")) {
                SharedPreferences sharedPref =
                        MainActivity.this.getSharedPreferences("sessionData", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                String userID = "";
                try {
                    // Splitting on double quotes puts each key's quoted value two slots later. For
                    // {"access_token":"abc","user_id":"42"} the parts are {, access_token, :, abc,
                    // ",", user_id, :, 42, }, so i+2 gives "abc" and "42".
                    String[] loginData = response.split("\"");
                    for (int i = 0; i < loginData.length; i++) {
                        if (loginData[i].equals("access_token")){
                            String accessToken = loginData[i + 2];
                            // The token is stored with ":" appended, as "abc:", and getUserInfo
                            // sends it exactly as stored.
                            editor.putString("accessToken", accessToken + ":");
                            editor.commit();
                        }
                        if (loginData[i].equals("user_id")){
                            userID = loginData[i + 2];
                            editor.putString("therapistID", userID);
                            editor.commit();
                        }
                    }

                    URL getUserInfoURL = LoginUtils.buildGetUserInfoUrl(userID);
                    // Runs only if the loop finished. An index past the end of the parts throws,
                    // and the catch below skips the request, keeping any entries already
                    // committed.
                    new getUserInfo().execute(getUserInfoURL);


                } catch (Throwable t) {
                    Log.e("My App", "Could not parse malformed JSON");
                }
            }
        }
    }
    /**
     * Sends the stored token to the user-info URL and, from the reply, stores the clinic ID and
     * connects PatientService.
     */
    public class getUserInfo extends AsyncTask<URL, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
        @Override
        protected String doInBackground(URL... params) {

            URL url = params[0];
            String response = null;
            try {
                String accessToken = MainActivity.this.getSharedPreferences("sessionData", Context.MODE_PRIVATE)
                        .getString("accessToken", "none");
                response = LoginUtils.getResponseFromGetUserInfoUrl(url,
                        accessToken);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }
        @Override
        protected void onPostExecute(String response) {
            if (response != null && !response.equals("")) {
                try {
                    // The same quote split as in login: the value of "attributes" sits two parts
                    // later, holds Base64 text and is decoded into a JSON object.
                    String[] loginData = response.split("\"");
                    for (int i = 0; i < loginData.length; i++) {
                        if (loginData[i].equals("attributes")){
                            JSONObject attributes = new JSONObject(
                                    new String(Base64.decode(loginData[i + 2], Base64.DEFAULT)));
                            SharedPreferences sharedPref =
                                    getSharedPreferences("sessionData", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            // getString throws JSONException if "ClinicID" is missing, and the
                            // catch below only logs it.
                            editor.putString("clinicID", attributes.getString("ClinicID"));
                            editor.commit();
                        }
                    }

                } catch (Throwable t) {
                    Log.e("My App", "Could not parse malformed JSON: \"" + response + "\"");
                }
                // Runs for any non-empty reply, even if parsing failed and no clinic ID was
                // stored.
                Intent intent = new Intent(MainActivity.this, PatientService.class);
                startService(intent);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }


        }
    }
}
