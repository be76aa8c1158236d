/*
 * Runs the main screen: a pager whose middle page, 1, shows the camera toolbar, with conversation
 * and patient layouts sliding in from the left and right as it scrolls. The center button toggles
 * video recording, the logo opens a menu with logout and legal pages, and a side page opened
 * without a stored access token shows a login dialog. Login chains two background tasks that save
 * the token, therapist ID and clinic ID in "sessionData", then start and bind PatientService.
 * Resumes bind the service when a token exists, pauses unbind it, and a final destroy stops it and
 * empties the external files directory.
 */
package com.valtevia.healthsnaps;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import com.valtevia.healthsnaps.adapter.MainViewAdapter;
import com.valtevia.healthsnaps.fragment.Camera2BasicFragment;
import com.valtevia.healthsnaps.fragment.ConversationListFragment;
import com.valtevia.healthsnaps.fragment.PatientListFragment;
import com.valtevia.healthsnaps.util.LoginUtils;
import com.valtevia.healthsnaps.view.LibraryView;
import com.valtevia.healthsnaps.view.OverlayView;
import com.valtevia.healthsnaps.view.SnapTabsView;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Timer;

import org.json.JSONObject;

/**
 * The main activity that shows camera, previews and home views. This is the only activity
 * that user will set/open.
 */
public class MainActivity extends FullScreenActivity {
  private static final String TAG = MainActivity.class.getSimpleName();
/*
Camera variables
 */
  private static final int MIN_CLICK_DURATION = 600;
  private long startClickTime;
  private boolean longClickActive;
  private ImageView mCameraButton;
  private Camera2BasicFragment mCameraFragment;
  /**
   * Tracks which facing was last requested from the camera fragment; it and the fragment are
   * flipped together.
   */
  private boolean mFrontFacing;
  private ConversationListFragment mConversationListFragment;
  private PatientListFragment mPatientListFragment;
  private boolean flashOn;
  /**
   * Doubles as the recording state: true from a start press until the next press or a failed
   * start.
   */
  private boolean isAnimating;
  private ImageView mImageView;
  private RelativeLayout mRoot;
  private LinearLayout toolbarLayout;
  private ImageView rotateCamera;
  private boolean isRecording = false;
  private long elapsed;
  private boolean pause = false;
  private long remaningSecs = 0;
  private ImageView mFlashButton;
  private long elapsedSecs = 0;
  private ImageView mRotateButton;
  private ImageView mLogo;
  private Timer timer;
  private boolean recording;
  private LibraryView mLibraryView;
  private ViewPager mViewPager;
  /**
   * Resolved from resources in onCreate; LIGHT_BLUE tints the background as the pager scrolls.
   */
  private @ColorInt int LIGHT_PURPLE;
  private @ColorInt int LIGHT_BLUE;
  private View mBackground;
  private ImageView mBottomButton;
//  Patientlist service

  PatientService patientService;
  boolean isBound = false;
  /**
   * Shared by every bindService and unbindService call here; each new connection runs setUpService
   * on the bound service.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      PatientService.MyBinder binder = (PatientService.MyBinder) service;
      patientService = binder.getService();
      patientService.setUpService();
      isBound = true;

      Log.d(TAG, "onServiceConnected: ");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      patientService = null;
      isBound = false;
    }
  };
  /**
   * Created by the login confirm button and dismissed by whichever task ends the login chain; both
   * tasks assume it is already set.
   */
  ProgressDialog progressDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    LIGHT_BLUE = ContextCompat.getColor(this, R.color.hcBlue);
    LIGHT_PURPLE = ContextCompat.getColor(this, R.color.light_purple);
    mRoot = findViewById(R.id.am_root);
    toolbarLayout = findViewById(R.id.cameraToolbar);
    flashOn = false;
    mFrontFacing = true;
    isAnimating = false;
    Log.d(TAG, "tokenn: " + FirebaseInstanceId.getInstance().getToken());
//        Set up left and right offscreen
    View left = findViewById(R.id.am_left_layout);
    // Both side layouts start one screen width off screen to match the pager opening on page 1;
    // onPageScrolled moves them after that.
    left.setTranslationX(-getScreenSize().x);
    View right = findViewById(R.id.am_right_layout);
    right.setTranslationX(getScreenSize().x);
    setUpCameraToolbar();
//    Set the logo up
    mLogo = findViewById(R.id.logo);
    mLogo.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Registering makes the logo a context-menu owner so openContextMenu can show the
        // logo_menu items.
        registerForContextMenu(mLogo);
        openContextMenu(mLogo);
      }
    }
    );
    // The flag ends false here, so the first rotate tap asks the fragment for front facing.
    mFrontFacing = false;
    rotateCamera = findViewById(R.id.rotate_camera_button);
    rotateCamera.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mCameraFragment.setFrontFacing(!mFrontFacing);
        mFrontFacing = !mFrontFacing;
      }
    });
    // Fragments are created only on a fresh start; on recreation the FragmentManager restores the
    // committed ones, and the camera one is looked up again. addToBackStack means Back reverts this
    // transaction.
    if (savedInstanceState == null) {
      mCameraFragment = Camera2BasicFragment.newInstance();
      mConversationListFragment = ConversationListFragment.newInstance();
      mPatientListFragment = PatientListFragment.newInstance();
      getFragmentManager().beginTransaction().replace(R.id.am_background_layout, mCameraFragment)
              .replace(R.id.am_left_layout, mConversationListFragment)
              .replace(R.id.am_right_layout, mPatientListFragment)
              .addToBackStack(TAG)
              .commit();
    } else {
      // Only the camera fragment is looked up again, since the rotate and record listeners call
      // it.
      mCameraFragment = (Camera2BasicFragment) getFragmentManager().findFragmentById(R.id.am_background_layout);
    }
    SnapTabsView tabsView = findViewById(R.id.am_snap_tabs);
//        init the library button
    mBottomButton = findViewById(R.id.vst_bottom_button);
    mBottomButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Context context = v.getContext();
        // Opens LibraryView as a separate activity.
        Class destinationActivity = LibraryView.class;
        Intent startChildActivityIntent = new Intent(v.getContext(), destinationActivity);
        context.startActivity(startChildActivityIntent);
      }
    });
    //        init Center button for recording video
    mCameraButton = findViewById(R.id.vst_center_button);
    // Each pass takes 750 ms and repeats forever in reverse, so the pulse lasts until
    // clearAnimation in the stop branch or the failure path.
    final Animation pulse = AnimationUtils.loadAnimation(mCameraButton.getContext(), R.anim.pulse);
    pulse.setDuration(750);
    pulse.setRepeatCount(Animation.INFINITE);
    pulse.setRepeatMode(Animation.REVERSE);
    mCameraButton.setOnTouchListener(new View.OnTouchListener() {


      //      Toggles video recording on each press
      public boolean onTouch(View v, MotionEvent event) {
        // Any touch while another page is showing only returns the pager to page 1; recording is
        // toggled only on page 1.
        if (mViewPager.getCurrentItem() != 1) {
          mViewPager.setCurrentItem(1);
        } else {
          // Only ACTION_DOWN toggles, so move and up events from the same press do not toggle
          // again.
          if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!isAnimating) {
              mCameraButton.setImageResource(R.drawable.circle_red);
              mCameraButton.startAnimation(pulse);
              isAnimating = true;
              // Touch callbacks already run on the UI thread, so runOnUiThread executes this at
              // once. If the call throws, the button and isAnimating go back to stopped.
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  try {
                    mCameraFragment.startRecordingVideo();
                  } catch (Exception e) {
                    mCameraButton.clearAnimation();
                    mCameraButton.setImageResource(R.drawable.circle_gray);
                    isAnimating = false;
                    Toast.makeText(MainActivity.this, "Recording failed. Try again.", Toast.LENGTH_SHORT).show();
                  }
                }
              });
            } else {
              // The button is reset before stopRecordingVideo runs, so it shows stopped even when
              // the stop throws.
              mCameraButton.clearAnimation();
              mCameraButton.setImageResource(R.drawable.circle_gray);
              isAnimating = false;
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  try {
                    mCameraFragment.stopRecordingVideo("main");

                  } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "Recording failed. Try again.", Toast.LENGTH_SHORT).show();
                  }
                }
              });
            }
          }
        }
        // Returning false leaves the event unconsumed.
        return false;
      }
    });

    mBackground = findViewById(R.id.am_background_view);
    mViewPager = findViewById(R.id.am_view_pager);
    mViewPager.setAdapter(new MainViewAdapter(getFragmentManager()));
    tabsView.setViewPager(mViewPager);
    // The pager opens on page 1, the only page where toolbarLayout is visible.
    mViewPager.setCurrentItem(1);
    mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the left page of the pair, and positionOffset runs from 0 to 1. Moving from
        // page 0 to 1, the background fades out; moving from 1 to 2, it fades in. For example,
        // halfway from 1 to 2 gives alpha 0.5. The side pages move with the pager, so page 0 shows
        // the conversations and page 2 the patients.
        int scrolled = position * getScreenSize().x + positionOffsetPixels;
        // With a 1080 px wide screen, at page 1 scrolled is 1080, so left sits at -1080 and right
        // at min(2160 - 1080, 1080) = 1080, both off screen. Halfway to page 2, scrolled is 1620,
        // so right moves to 540 while left stays at -1080.
        left.setTranslationX(-Math.min(scrolled, getScreenSize().x));
        right.setTranslationX(Math.min(2 * getScreenSize().x - scrolled, getScreenSize().x));
        if (position == 0) {
          mBackground.setBackgroundColor(LIGHT_BLUE);
          mBackground.setAlpha(1 - positionOffset);
          toolbarLayout.setAlpha(1 - positionOffset);
        } else if (position == 1) {
          mBackground.setBackgroundColor(LIGHT_BLUE);
          mBackground.setAlpha(positionOffset);
          toolbarLayout.setAlpha(1 - positionOffset);

        }

      }

      @Override
      public void onPageSelected(int position) {
        // Side pages hide the toolbar and check for a stored token. "none" is the preferences
        // default, so a missing token shows the login dialog each time a side page is selected.
        if (position == 0 || position == 2) {
          toolbarLayout.setVisibility(View.GONE);
          SharedPreferences sharedPref = getSharedPreferences("sessionData", MODE_PRIVATE);
          String accessToken = sharedPref.getString("accessToken", "none");
          if (accessToken.equals("none")) {
            showLogin();
          }
        } else toolbarLayout.setVisibility(View.VISIBLE);
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }
    });
  }

  public void showOverlay() {
    // Starts OverlayView as an activity from the background view's context.
    Context context = mBackground.getContext();
    Class destinationActivity = OverlayView.class;
    Intent startChildActivityIntent = new Intent(context, destinationActivity);
    context.startActivity(startChildActivityIntent);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.logo_menu, menu);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Returns true for the three handled items and false otherwise, so unhandled items go on to
    // other handlers.
    int itemThatWasClickedId = item.getItemId();
    if (itemThatWasClickedId == R.id.logout) {
      final Dialog dialog = new Dialog(this);
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      dialog.setContentView(R.layout.dialog_confirm_logout);
      Button confirmButton = dialog.findViewById(R.id.confirmLogout);
      Button cancelButton = dialog.findViewById(R.id.cancelLogout);
      cancelButton.setOnTouchListener(new Button.OnTouchListener() {
        @Override
        public boolean onTouch(View arg0, MotionEvent event) {
          dialog.dismiss();
          return true;
        }
      });
      confirmButton.setOnTouchListener(new Button.OnTouchListener() {
        @Override
        public boolean onTouch(View arg0, MotionEvent event) {
          dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
          dialog.setContentView(R.layout.dialog_confirm_send);
          Log.d(TAG, "onClick: cleardata");
          SharedPreferences sharedPref = getSharedPreferences("sessionData", MODE_PRIVATE);
          SharedPreferences.Editor editor = sharedPref.edit();
          // The email is read before the clear and written back, so logout keeps it to prefill the
          // next login while dropping the token and IDs.
          String userEmail = sharedPref.getString("email", "none");
          //Reset the editor.
          editor.clear();
          editor.putString("email", userEmail);
          editor.commit();
          dialog.dismiss();
          // The service is stopped only when the system lists it as running.
          if (isMyServiceRunning(PatientService.class)) {
            Intent intent = new Intent(MainActivity.this, PatientService.class);
            stopService(intent);
          }
          // Relaunches the app's launch activity; FLAG_ACTIVITY_CLEAR_TOP removes any activities
          // above it if it is already in the task.
          Intent i = getBaseContext().getPackageManager()
                  .getLaunchIntentForPackage(getBaseContext().getPackageName());
          i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(i);
          return true;
        }
      });

      dialog.show();
    } else if (itemThatWasClickedId == R.id.terms_of_service) {
      // Opens the terms page in whichever app handles ACTION_VIEW for the URI.
      Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-vendor.example/terms-of-service.html"));
      startActivity(browserIntent);
    } else if (itemThatWasClickedId == R.id.privacy_policy) {
      Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-vendor.example/privacy-policy.html"));
      startActivity(browserIntent);
    } else {
      return false;
    }
    return true;
  }

  private void setUpCameraToolbar() {
  }

  @Override
  protected void onResume() {
    super.onResume();
    //        get the login credentials from shared pref
    Context context = mBackground.getContext();
    // Without a token nothing starts here; after a login, getUserInfo starts and binds the service
    // itself.
    SharedPreferences sharedPref = context.getSharedPreferences("sessionData", MODE_PRIVATE);
    String accessToken = sharedPref.getString("accessToken", "none");
    if (accessToken.equals("none")) {

    } else {
      //      Start patient service
      Intent intent = new Intent(this, PatientService.class);
      // Calling startService before bindService keeps the service running after onPause unbinds
      // it, until stopService ends it.
      startService(intent);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
  }

  //CHeck if a service is currently running
  private boolean isMyServiceRunning(Class<?> serviceClass) {
    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager
            .getRunningServices(Integer.MAX_VALUE)) {
      // Matches by fully qualified class name among every service the system reports.
      if (serviceClass.getName().equals(service.service.getClassName())) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void onPause() {
    super.onPause();

    // Unbinding depends on the system's list of running services, not on isBound.
    if (isMyServiceRunning(PatientService.class)) unbindService(serviceConnection);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // A rotation or other configuration change recreates the activity; the session goes on.
    if (isChangingConfigurations()) return;
    //Stop the service and delete the app's external files
    Intent intent = new Intent(MainActivity.this, PatientService.class);
    stopService(intent);
    // Only direct children of the directory are deleted; File.delete does not remove a
    // subdirectory that still holds files.
    File dir = getExternalFilesDir(null);
    if (dir.isDirectory()) {
      String[] children = dir.list();
      for (int i = 0; i < children.length; i++) {
        new File(dir, children[i]).delete();
      }
    }
  }

  public void showLogin() {
    final Dialog d = new Dialog(this);
    d.setContentView(R.layout.dialog_login);
    // The dialog fills the screen width and wraps its content in height.
    d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    final EditText loginEmail = d.findViewById(R.id.loginEmail);
    final EditText loginPassword = d.findViewById(R.id.passWordEditText);
    // Shows one asterisk per typed character in place of the default masking.
    loginPassword.setTransformationMethod(new AsteriskPasswordTransformationMethod());
    // Back and outside taps do not close the dialog; only the confirm or cancel button does.
    d.setCancelable(false);
    SharedPreferences sharedPref = getSharedPreferences("sessionData", MODE_PRIVATE);
    String userEmail = sharedPref.getString("email", "none");
    // Prefills the email saved at the last login or kept through a logout; "none" is the
    // preferences default.
    if (!userEmail.equals("none")) {
      loginEmail.setText(userEmail);
    }
    d.show();
    Button confirmButton = d.findViewById(R.id.loginConfirm);
    // This starts the login task and replaces the dialog with a spinner. The spinner is dismissed
    // in getUserInfo.onPostExecute, or in login.onPostExecute after no reply or an unreadable one.
    confirmButton.setOnTouchListener(new Button.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // The fields are read at touch time and sent with the URL from LoginUtils to the login
        // task.
        URL loginURL = LoginUtils.buildLoginUrl();
        new login(loginEmail.getText().toString(), loginPassword.getText().toString()).execute(loginURL);
        d.dismiss();
        progressDialog = new ProgressDialog(MainActivity.this);
        progressDialog.setMessage("Please wait a moment.");
        progressDialog.setTitle("Logging in...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        progressDialog.setCancelable(false);
        return true;
      }
    });

    Button cancelButton = d.findViewById(R.id.loginCancel);
    cancelButton.setOnTouchListener(new Button.OnTouchListener() {
      @Override
      public boolean onTouch(View arg0, MotionEvent event) {
        d.dismiss();
        // Cancel returns the pager to page 1, away from the side page that needed a login.
        mViewPager.setCurrentItem(1);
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
   * Makes a password field display asterisks while the underlying text stays unchanged.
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

      /**
       * Every position reads as '*' and the length matches the source, so "abc" displays as "***".
       */
      public char charAt(int index) {
        return '*'; // This is the important part
      }

      public int length() {
        return mSource.length(); // Return default
      }

      /**
       * Sub-sequences come from the source text, not from the masked form.
       */
      public CharSequence subSequence(int start, int end) {
        return mSource.subSequence(start, end); // Return default
      }
    }
  }

  /**
   * Uses only params[0]. An IOException yields null, on which onPostExecute only dismisses the
   * spinner.
   */
  public class login extends AsyncTask<URL, Void, String> {
    String loginUsername;
    String loginPassword;

    /**
     * The credentials are kept for doInBackground, which runs off the UI thread.
     */
    public login(String username, String password) {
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
      // A null reply comes from an IOException in doInBackground; a null or empty reply ends the
      // chain here with only the spinner dismissed.
      if (response != null && !response.equals("")) {
        //Pase string result
        SharedPreferences sharedPref = getSharedPreferences("sessionData", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        String userID = "";
        try {
          // A reply {"access_token":"abc","user_id":"42"} splits on quotes into "{",
          // "access_token", ":", "abc", ",", "user_id", ":", "42" and "}", so each value sits two
          // entries after its key.
          String[] loginData = response.split("\"");
          // The typed username is saved as the email before any token is found.
          editor.putString("email", loginUsername);
          for (int i = 0; i < loginData.length; i++) {
            Log.d(TAG, "onPostExecute: loggin");
            if (loginData[i].equals("access_token")) {
              String accessToken = loginData[i + 2];
              // The token is stored with a colon appended, and getUserInfo sends this stored form.
              editor.putString("accessToken", accessToken + ":");
              editor.commit();
            }
            if (loginData[i].equals("user_id")) {
              // If no user_id key appears, userID stays empty and the user-info URL is still built
              // with it.
              userID = loginData[i + 2];
              editor.putString("therapistID", userID);
              editor.commit();
            }
          }
//                    GetUser data
          URL getUserInfoURL = LoginUtils.buildGetUserInfoUrl(userID);
          // The second task is started only after the commits above, so its doInBackground reads
          // the new token from the preferences.
          new getUserInfo().execute(getUserInfoURL);
        } catch (final Throwable t) {
          // A key among the last two entries makes loginData[i + 2] out of range; that and any
          // other failure land here, ending the chain without starting the service.
          Log.e("My App", "Could not parse malformed JSON: \"" + response + "\"");
          progressDialog.dismiss();
        }

      } else {
        progressDialog.dismiss();
      }
    }
  }

  /**
   * Second login step: fetches user data with the stored token, saves the clinic ID, then starts
   * and binds PatientService and dismisses the spinner.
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
        // Sends the stored token, colon included, or "none" if login stored no token.
        response = LoginUtils.getResponseFromGetUserInfoUrl(url, getSharedPreferences("sessionData", MODE_PRIVATE).getString("accessToken", "none"));
      } catch (IOException e) {
        e.printStackTrace();
      }
      return response;
    }

    @Override
    protected void onPostExecute(String response) {
      if (response != null && !response.equals("")) {
        //Pase string result
        try {
          // Splits on quotes in the same way as login, so the encoded value sits two entries after
          // "attributes".
          String[] loginData = response.split("\"");
          for (int i = 0; i < loginData.length; i++) {
            if (loginData[i].equals("attributes")) {
              // The value after "attributes" is Base64 of a JSON object that must contain
              // "ClinicID".
              JSONObject attributes = new JSONObject(new String(Base64.decode(loginData[i + 2], Base64.DEFAULT)));
              SharedPreferences sharedPref = getSharedPreferences("sessionData", MODE_PRIVATE);
              SharedPreferences.Editor editor = sharedPref.edit();
              // getString throws when ClinicID is missing, and the catch below only logs that.
              editor.putString("clinicID", attributes.getString("ClinicID"));
              editor.commit();
            }
          }


        } catch (final Throwable t) {
          Log.e("My App", "Could not parse malformed JSON: \"" + response + "\"");
        }

//        Start patient service
        Intent intent = new Intent(MainActivity.this, PatientService.class);
        // Runs even when parsing failed, so the service starts whenever a non-empty reply arrived.
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        progressDialog.dismiss();
      } else {
        // On a null or empty reply any stored token stays, but the service is not started here;
        // the next onResume starts it.
        progressDialog.dismiss();
      }
    }
  }
}
