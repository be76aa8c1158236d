/*
 * Plays a recorded video in a loop behind a row of icons, collects exercise settings for it, and
 * either passes them on as exercise JSON or uploads the video to a library. Each picker dialog
 * writes its chosen value into an on-screen label or into daySelection. The send icon reads those
 * values back, fills blanks with "0", builds the JSON and starts SelectPatient for a result, which
 * onActivityResult passes upward or uses to resume playback. onResume opens a login dialog when no
 * access token is stored; login then chains getUserInfo, which stores the clinic id and starts
 * PatientService. The save icon chains getS3Url, saveLibraryVideoToS3 and saveLibraryVideoToAPI,
 * each started from the previous task's onPostExecute on success, with session values shared
 * through the "sessionData" preferences.
 */
package com.valtevia.healthsnaps.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.valtevia.healthsnaps.BaseActivity;
import com.valtevia.healthsnaps.PatientService;
import com.valtevia.healthsnaps.R;
import com.valtevia.healthsnaps.util.LibraryUtils;
import com.valtevia.healthsnaps.util.LoginUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnValueChangeListener so every picker dialog can register this activity as its
 * listener; the callback only logs, and the confirm buttons read picker values directly.
 */
public class OverlayView extends BaseActivity implements NumberPicker.OnValueChangeListener{

    /**
     * Each icon opens a dialog or runs an action when tapped; the icons hold no values themselves.
     */
    private ImageView closeIcon, sendIcon, textIcon, daysIcon, repsIcon, setsIcon, holdIcon, frequecyIcon, saveIcon;
    private EditText editName;
    /**
     * These labels are the only store for the name, hold, frequency, reps and sets values: pickers
     * write decimal text into them and the send handler reads that text back.
     */
    private TextView nameText, holdText, frequencyText, repsText, setsText;
    private LinearLayout nameLayout;
    /**
     * daySelection holds seven comma-separated 0/1 flags, or "" until a day pattern is chosen.
     * videoPath comes from the "path" extra and feeds both playback and the upload task.
     * overlayFrom is read from the extra of that name.
     */
    private String daySelection, videoPath, overlayFrom;
    private static final String TAG = OverlayView.class.getSimpleName();
    /**
     * Upper bound for the reps, sets and frequency pickers, which therefore offer 0 to 100, or 101
     * values.
     */
    private static final int NUM_LIST_ITEMS = 100;
    /**
     * Created by the login confirm button and dismissed later by login or getUserInfo in
     * onPostExecute, so it is shared across those tasks through this field.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_overlay);

        // The views are looked up before any listener is attached, because the listeners read them
        // when tapped.
        nameText = findViewById(R.id.nameText);
        nameLayout = findViewById(R.id.nameLayout);
        holdText = findViewById(R.id.holdText);
        holdIcon = findViewById(R.id.holdIcon);
        repsText = findViewById(R.id.repsText);
        frequencyText = findViewById(R.id.frequencyText);
        // Starting empty lets the send handler tell that no day pattern was chosen and substitute
        // the every-day pattern.
        daySelection = "";

        Intent intentThatStartedThisActivity = getIntent();
        // The path is used as a local file path, both for VideoView playback and by the upload
        // task.
        videoPath = intentThatStartedThisActivity.getStringExtra("path");
        overlayFrom = intentThatStartedThisActivity.getStringExtra("overlayFrom");



        closeIcon = findViewById(R.id.closeOverlayIcon);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing returns to the previous screen without setting a result.
                finish();
            }
        });

        // The save icon asks for a library name and then starts the three-step upload chain.
        saveIcon = findViewById(R.id.saveIcon);
        saveIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(OverlayView.this);
                // The transparent background lets the dialog layout draw its own shape.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.dialog_save_video);

                Button dialogButton = dialog.findViewById(R.id.saveVideoButton);

                // The handler runs on the touch event without checking its action, and returning
                // true consumes the event.
                dialogButton.setOnTouchListener((arg0, event) -> {
                    EditText libraryName;
                    libraryName = dialog.findViewById(R.id.saveLibraryName);

                    // The typed name goes to getS3Url, which appends a random eight-character id
                    // and ".mp4" to form the stored file name.
                    URL getS3URL = LibraryUtils.buildGetS3Url(); // build the request URL
                    new getS3Url(libraryName.getText().toString()).execute(getS3URL); // start an asynctask
                    // to complete the request
                    dialog.dismiss();
                    return true;
                });

                Button cancelButton = dialog.findViewById(R.id.saveVideoCancel);

                cancelButton.setOnTouchListener((arg0, event) -> {
                    dialog.dismiss();
                    return true;
                });

                dialog.show();
            }
        });

        // The send icon requires a name; every other value falls back to a default before the
        // exercise JSON is built.
        sendIcon = findViewById(R.id.sendIcon);
        sendIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Context context = getApplicationContext();
                CharSequence text;
                int duration = Toast.LENGTH_SHORT;
                // With no name set, a toast is shown and the text icon pulses so the user sees
                // which control to use.
                if (nameText.getText().toString().equals("")){
                    text = "Name" + " is not set";
                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                    Animation mAnimation = AnimationUtils.loadAnimation(textIcon.getContext(), R.anim.pulse);
                    // A duration of 1000 ms with 3 repeats in reverse mode plays the pulse four
                    // times, forward, back, forward and back, for about four seconds.
                    mAnimation.setDuration(1000);
                    mAnimation.setRepeatCount(3);
                    mAnimation.setRepeatMode(Animation.REVERSE);
                    textIcon.startAnimation(mAnimation);
                } else {

                    // Blank labels are set to "0", so the JSON always carries a value, and the
                    // screen also shows 0 afterwards.
                    if (repsText.getText().toString().equals("")){
                        repsText.setText("0");
                    }
                    if (setsText.getText().toString().equals("")){
                        setsText.setText("0");
                    }
                    if (holdText.getText().toString().equals("")){
                        holdText.setText("0");
                    }
                    if (frequencyText.getText().toString().equals("")){
                        frequencyText.setText("0");
                    }
                    // Seven 1 flags, the same string the days picker produces for "Everyday".
                    if (daySelection.equals("")) {
                        daySelection = "1,1,1,1,1,1,1";
                    }

                    Date cDate = new Date();
                    // The timestamp holds only the day, as year, month and day separated by
                    // hyphens, with no time of day.
                    String fDate = new SimpleDateFormat("yyyy-MM-dd").format(cDate);
                    // Body part, strength and equipment are the fixed text "custom", while the id
                    // and media fields stay empty, so only the name, days, hold, frequency, reps
                    // and sets come from the user.
                    JSONObject exercise = new JSONObject();

                    try {
                        exercise.put("Name", nameText.getText());
                        exercise.put("BodyPart", "custom");
                        exercise.put("Days",daySelection);
                        exercise.put("Strength","custom");
                        exercise.put("Hold", holdText.getText());
                        exercise.put("Equipment","custom");
                        exercise.put("Deleted", false);
                        exercise.put("Video","");
                        exercise.put("Img", "");
                        exercise.put("TimeStamp",fDate);
                        exercise.put("AssignedExerciseID","");
                        exercise.put("PatientID","");
                        exercise.put("Frequency",frequencyText.getText());
                        exercise.put("Reps", repsText.getText());
                        exercise.put("Sets", setsText.getText());
                        exercise.put("VideoBlobID", "");
                        exercise.put("ImgBlobID", "test");
                        exercise.put("Description", "");
                    } catch (JSONException e) {
                    }

                    // SelectPatient receives "from" set to "overlay", the video path and the
                    // exercise JSON as a string; request code 0, and its result code is handled in
                    // onActivityResult.
                    Class destinationActivity = SelectPatient.class;
                    Intent startChildActivityIntent = new Intent(OverlayView.this, destinationActivity);
                    startChildActivityIntent.putExtra("from", "overlay");
                    startChildActivityIntent.putExtra("path", videoPath);
                    startChildActivityIntent.putExtra("exercise", exercise.toString());
                    startActivityForResult(startChildActivityIntent, 0);

                }
            }
        });

        // Opens the name editor; this field is also used by the send handler to run the pulse
        // animation.
        textIcon = findViewById(R.id.textIcon);
        textIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNameEdit();
            }
        });

        // Opens the day-pattern picker, which sets daySelection.
        daysIcon = findViewById(R.id.daysIcon);
        daysIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDaysPicker();
            }
        });

        // Opens the reps picker, which writes into repsText.
        repsIcon = findViewById(R.id.repsIcon);
        repsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRepsPicker();
            }
        });

        // setsText is found here, after the send listener is attached, which works because that
        // listener only reads it on a later tap.
        setsText = findViewById(R.id.setsText);
        setsIcon = findViewById(R.id.setsIcon);
        setsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSetsPicker();
            }
        });

        // holdIcon was already found with holdText near the top of onCreate.
        holdIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHoldPicker();
            }
        });

        // Opens the frequency picker, which writes into frequencyText.
        frequecyIcon = findViewById(R.id.frequencyIcon);
        frequecyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFrequencyPicker();
            }
        });

        Log.d(TAG, "onCreate: overlay" + videoPath);


        // The video plays full screen behind the icons with no media controls.
        VideoView videoview = findViewById(R.id.overlayBackground);

        videoview.setVideoPath(videoPath);
        videoview.setMediaController(null);
        videoview.requestFocus();
        // Once the player is prepared the video loops and the loading spinner is hidden, so the
        // spinner stays visible only while the file loads.
        videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            // Loop the video and hide the loading spinner
            public void onPrepared(MediaPlayer mp)
            {
                mp.setLooping(true);
                ProgressBar loadingBar = findViewById(R.id.overlayLoading);
                loadingBar.setVisibility(View.INVISIBLE);
            }
        });

        videoview.start();

        // Because looping is on, completion does nothing here.
        videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
            }
        });

    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Only logs the new value; the confirm handlers read the pickers directly.
        Log.i("value is",""+newVal);
    }

    /**
     * Opens a full-width, undimmed, transparent editor with the keyboard forced visible, prefilled
     * with the current name.
     */
    public void showNameEdit(){
        // Hide the name label while it is being edited
        nameLayout.setVisibility(View.INVISIBLE);

        final Dialog d = new Dialog(OverlayView.this);
        d.setContentView(R.layout.dialog_edit_name);
        d.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        editName = d.findViewById(R.id.editNameText);
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // The field is filled only when a name exists, so the first edit starts empty.
        if(nameText.length()>0) {
            editName.setText(nameText.getText());
        }

        d.show();
        editName.requestFocus();
        // Dismissal by any route, including the back key or an outside tap, runs this listener, so
        // the name is saved however the editor is closed.
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The name label was hidden when the editor opened and is shown again while there
                // is a name. Closing with empty text keeps the old name.
                if(editName.getText().length()>0) {
                    nameText.setText(editName.getText());
                }
                if(nameText.length()>0) {
                    nameLayout.setVisibility(View.VISIBLE);
                }
            }
        });

    }


    /**
     * Maps three labelled options to seven-flag day strings; for example, choosing "Weekdays"
     * (index 1) sets "0,1,1,1,1,1,0". The picker opens at the first option each time, whatever was
     * chosen before.
     */
    public void showDaysPicker(){
        final Dialog d = new Dialog(OverlayView.this);
        d.setTitle("Days");
        d.setContentView(R.layout.dialog_days_picker);
        Button confirmButton = d.findViewById(R.id.daysPickerConfirm);
        Button cancelButton = d.findViewById(R.id.daysPickerCancel);
        final NumberPicker np = d.findViewById(R.id.daysNumberPicker);
        String [] days  = {"Everyday", "Weekdays", "Every other day"};

        // A maximum of 2 with a minimum of 0 gives exactly three positions, one for each displayed
        // label.
        np.setMaxValue(days.length - 1);
        np.setMinValue(0);
        np.setDisplayedValues(days);
        // With descendants blocked, the labels can only be scrolled and not typed over.
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS); // keeps the picker's text field from taking focus
        np.setWrapSelectorWheel(false);
        // The same listener is registered on every picker and only logs.
        np.setOnValueChangedListener(this);
        confirmButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // The value is compared through its string form; the last branch falls back to
                // every day, although the 0..2 range keeps the value within the first three cases.
                if(String.valueOf(np.getValue()).equals("0")){
                    daySelection = "1,1,1,1,1,1,1";
                } else if (String.valueOf(np.getValue()).equals("1")) {
                    daySelection = "0,1,1,1,1,1,0";
                } else if (String.valueOf(np.getValue()).equals("2")) {
                    daySelection = "1,0,1,0,1,0,1";
                } else {
                    daySelection = "1,1,1,1,1,1,1";
                }
                d.dismiss();
                return true;
            }
        });

        // Cancel leaves daySelection as it was.
        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View arg0, MotionEvent event) {
                d.dismiss();
                return true;
            }
        });

        d.show();
    }


    /**
     * Offers 0 to NUM_LIST_ITEMS without wrapping, starting at 0 each time; confirm writes the
     * chosen number as decimal text into repsText.
     */
    public void showRepsPicker(){
        final Dialog d = new Dialog(OverlayView.this);
        d.setTitle("Reps");
        d.setContentView(R.layout.dialog_reps_picker);
        Button confirmButton = d.findViewById(R.id.repsPickerConfirm);
        Button cancelButton = d.findViewById(R.id.repsPickerCancel);
        final NumberPicker np = d.findViewById(R.id.repsNumberPicker);

        np.setMaxValue(NUM_LIST_ITEMS);
        np.setMinValue(0);
        np.setWrapSelectorWheel(false);
        np.setOnValueChangedListener(this);
        confirmButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                repsText.setText(String.valueOf(np.getValue()));
                d.dismiss();
                return true;
            }
        });

        // Cancel leaves the current reps label unchanged.
        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View arg0, MotionEvent event) {
                d.dismiss();
                return true;
            }
        });

        d.show();
    }

    /**
     * Same pattern as the reps picker, writing into setsText.
     */
    public void showSetsPicker(){
        final Dialog d = new Dialog(OverlayView.this);
        d.setTitle("Sets");
        d.setContentView(R.layout.dialog_sets_picker);
        Button confirmButton = d.findViewById(R.id.setsPickerConfirm);
        Button cancelButton = d.findViewById(R.id.setsPickerCancel);
        final NumberPicker np = d.findViewById(R.id.setsNumberPicker);

        np.setMaxValue(NUM_LIST_ITEMS);
        np.setMinValue(0);
        np.setWrapSelectorWheel(false);
        np.setOnValueChangedListener(this);
        confirmButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                setsText.setText(String.valueOf(np.getValue()));
                d.dismiss();
                return true;
            }
        });

        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View arg0, MotionEvent event) {
                d.dismiss();
                return true;
            }
        });

        d.show();
    }

    /**
     * Same pattern as the reps picker, writing into frequencyText.
     */
    public void showFrequencyPicker(){
        final Dialog d = new Dialog(OverlayView.this);
        d.setTitle("Frequency");
        d.setContentView(R.layout.dialog_frequency_picker);
        Button confirmButton = d.findViewById(R.id.frequencyPickerConfirm);
        Button cancelButton = d.findViewById(R.id.frequencyPickerCancel);
        final NumberPicker np = d.findViewById(R.id.frequencyNumberPicker);

        np.setMaxValue(NUM_LIST_ITEMS);
        np.setMinValue(0);
        np.setWrapSelectorWheel(false);
        np.setOnValueChangedListener(this);
        confirmButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                frequencyText.setText(String.valueOf(np.getValue()));
                d.dismiss();
                return true;
            }
        });

        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View arg0, MotionEvent event) {
                d.dismiss();
                return true;
            }
        });

        d.show();
    }

    /**
     * Splits the hold time into minute and second wheels and stores the total in seconds; for
     * example, 2 minutes and 5 seconds confirm as 125.
     */
    public void showHoldPicker(){
        final Dialog d = new Dialog(OverlayView.this);
        d.setTitle("Hold");
        d.setContentView(R.layout.dialog_hold_picker);
        Button confirmButton = d.findViewById(R.id.holdPickerConfirm);
        Button cancelButton = d.findViewById(R.id.holdPickerCancel);
        final NumberPicker minutePicker = d.findViewById(R.id.holdMinutesPicker);

        // Both wheels run 0..59, so a confirmed total lies between 0 and 59*60+59 = 3599 seconds.
        minutePicker.setMaxValue(59);
        minutePicker.setMinValue(0);
        minutePicker.setWrapSelectorWheel(false);
        minutePicker.setOnValueChangedListener(this);

        final NumberPicker secondPicker = d.findViewById(R.id.holdSecondsPicker);
        secondPicker.setMaxValue(59);
        secondPicker.setMinValue(0);
        secondPicker.setWrapSelectorWheel(false);
        secondPicker.setOnValueChangedListener(this);

        // A stored total is split back into the wheels; for example, "125" gives 125/60 = 2
        // minutes and 125%60 = 5 seconds, and the "0" written by the send handler gives 0 and 0.
        if(!holdText.getText().toString().equals("")) {
            // The label only ever receives digits from this class, so parsing it as an integer
            // matches what confirm wrote.
            int totalSecond = Integer.parseInt(holdText.getText().toString());
            int minutes = totalSecond / 60;
            int seconds = totalSecond % 60;
            minutePicker.setValue(minutes);
            secondPicker.setValue(seconds);
        }

        confirmButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Seconds plus minutes times 60, written as decimal text.
                holdText.setText(String.valueOf(secondPicker.getValue() + minutePicker.getValue()*60));
                d.dismiss();
                return true;
            }
        });

        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View arg0, MotionEvent event) {
                d.dismiss();
                return true;
            }
        });

        d.show();
    }

    /**
     * Runs every time the activity comes to the front, including on return from SelectPatient, so
     * the token check repeats each time.
     */
    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences sharedPref = getSharedPreferences("sessionData", Context.MODE_PRIVATE);
        String accessToken = sharedPref.getString("accessToken", "none");

        // "none" is the default passed to getString, so this branch means no token has been
        // stored.
        if (accessToken.equals("none")) {
            showLogin();
        }

    }  



    /**
     * Login form; outside taps are ignored, and the email field is prefilled with the last email
     * that login saved.
     */
    public void showLogin(){
        final Dialog d = new Dialog(OverlayView.this);
        d.setContentView(R.layout.dialog_login);
        d.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        EditText loginEmail = d.findViewById(R.id.loginEmail);
        EditText loginPassword = d.findViewById(R.id.passWordEditText);
        // Shows every typed password character as an asterisk.
        loginPassword.setTransformationMethod(new AsteriskPasswordTransformationMethod());
        
        d.setCanceledOnTouchOutside(false);
        SharedPreferences sharedPref = getSharedPreferences("sessionData", Context.MODE_PRIVATE);
        String userEmail = sharedPref.getString("email", "none");
        if (!userEmail.equals("none")){
            loginEmail.setText(userEmail);
        }

        d.show();

        // findViewById works on the shown dialog because its content view was set above.
        Button confirmButton = d.findViewById(R.id.loginConfirm);
        confirmButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                URL loginURL;
                // The login task receives the email and password as typed, and the spinner below
                // stays up until the task chain ends.
                loginURL = LoginUtils.buildLoginUrl(); // build the request URL
                new login(loginEmail.getText().toString(), loginPassword.getText().toString()).execute(loginURL); // start an asynctask
                // to complete the request
                d.dismiss();
                progressDialog = new ProgressDialog(OverlayView.this);
                progressDialog.setMessage("Please wait a moment.");
                progressDialog.setTitle("Logging in...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
                // The spinner cannot be cancelled by the user. It is closed in
                // getUserInfo.onPostExecute, or in login.onPostExecute when there is no reply or
                // one that cannot be parsed.
                progressDialog.setCancelable(false);
                return true;
            }
        });

        Button cancelButton = d.findViewById(R.id.loginCancel);

        // Cancel closes both the form and this activity.
        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View arg0, MotionEvent event) {
                d.dismiss();
                finish();
                return true;
            }
        });

        // Only logs when the login form closes.
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.d(TAG, "onDismiss: vcvc");


            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Backing out of SelectPatient resumes the background video. Result 1 passes
        // SelectPatient's data up and closes this screen. RESULT_OK (-1) matches neither branch.
        if (resultCode == RESULT_CANCELED){
            // The view is looked up again because onCreate kept it in a local variable rather than
            // a field.
            VideoView videoview = findViewById(R.id.overlayBackground);
            videoview.start();
        } else if (resultCode == 1){
            // SelectPatient's intent is passed upward unchanged before this screen closes.
            setResult(1,data);
            finish();
        }
    }

    /**
     * Sends the credentials to the login URL and, on a reply, stores the email, token and user id,
     * then starts getUserInfo.
     */
    public class login extends AsyncTask<URL, Void, String> {
        String loginUsername, loginPassword;

        /**
         * The credentials are held only until the background request runs.
         */
        public login (String username, String password){
            this.loginUsername = username;
            this.loginPassword = password;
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
                // An IOException leaves the response null, which onPostExecute treats like no
                // reply.
                response = LoginUtils.getResponseFromLoginUrl(url, this.loginUsername, this.loginPassword);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            // A null or empty reply only closes the spinner, leaving no token stored, so the next
            // onResume asks again.
            if (response != null && !response.equals("")) {

                SharedPreferences sharedPref = getSharedPreferences("sessionData", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();

                // userID stays "" when the response has no user_id key, and the user info URL is then
                // built from that empty id.
                String userID = "";

                try {
                    // Splitting on double quotes puts each JSON value two places after its key;
                    // for example, {"access_token":"abc","user_id":"42"} splits into "{",
                    // "access_token", ":", "abc", ",", "user_id", ":", "42", "}", so "abc" sits at
                    // i+2.
                    String[] loginData = response.split("\"");

                    // The email goes through the same editor, so it is saved only when a later
                    // commit for a token or user id runs.
                    editor.putString("email", this.loginUsername);

                    for (int i = 0; i < loginData.length ; i++){
                        if (loginData[i].equals("access_token")){
                            // A key in the last two positions makes i+2 run past the array; the
                            // exception is caught below and closes the spinner.
                            String accessToken = loginData[i+2];
                            // The token is stored with ":" appended, and getUserInfo reads it back
                            // in that form.
                            editor.putString("accessToken", accessToken + ":");
                            editor.commit();
                        }
                        if (loginData[i].equals("user_id")){
                            userID = loginData[i+2];
                            editor.putString("therapistID", userID);
                            editor.commit();
                        }

                    }

                    // The next step of the login chain runs with the stored token and the parsed
                    // user id.
                    URL getUserInfoURL = LoginUtils.buildGetUserInfoUrl(userID);
                    new getUserInfo().execute(getUserInfoURL);

                } catch (final Throwable t) {
                    Log.e("My App", "Could not parse malformed JSON");
                    progressDialog.dismiss();
                }
            } else {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Fetches the user record with the stored token, saves ClinicID from its attributes, and then
     * starts PatientService.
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
                // The token is read from preferences at run time, so this task depends on login
                // having committed it first.
                response = LoginUtils.getResponseFromGetUserInfoUrl(url, getSharedPreferences("sessionData", Context.MODE_PRIVATE).getString("accessToken","none"));
            } catch (IOException e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            if (response != null && !response.equals("")) {
                try {

                    // Uses the same quote-split lookup as login: the piece two after "attributes"
                    // is Base64 text, which is decoded and parsed as JSON to read ClinicID.
                    String[] loginData = response.split("\"");
                    for (int i = 0; i < loginData.length ; i++){
                        if (loginData[i].equals("attributes")){
                            JSONObject attributes = new JSONObject(new String(Base64.decode(loginData[i+2], Base64.DEFAULT)));
                            SharedPreferences sharedPref = getSharedPreferences("sessionData", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("clinicID", attributes.getString("ClinicID"));
                            editor.commit();
                        }
                    }

                } catch (final Throwable t) {
                    Log.e("My App", "Could not parse malformed JSON: \"" + response + "\"");
                }
                // The service starts and the spinner closes for any non-empty response, even if
                // the attributes could not be decoded above. Without a response the spinner only
                // closes.
                Intent intent = new Intent(OverlayView.this, PatientService.class);

                startService(intent);
                progressDialog.dismiss();

            } else {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Uploads the local file at videoPath to the URL from getS3Url and, on success, starts the API
     * record step with the same two names.
     */
    public class saveLibraryVideoToS3 extends AsyncTask<URL, Void, String> {
        private String videoName, s3VideoName;

        /**
         * The names are not used for the upload itself; they are only handed to
         * saveLibraryVideoToAPI.
         */
        public saveLibraryVideoToS3(String videoName, String s3VideoName){
            this.videoName = videoName;
            this.s3VideoName = s3VideoName;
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
                // videoPath is read from the activity field on the background thread; an
                // IOException leaves the response null.
                response = LibraryUtils.getResponseFromSaveLibraryVideo(url, videoPath);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            // A failed upload answers null. Only an upload that went through, whose answer may be
            // empty, gets its library record in the API.
            if (response != null) {
                URL saveLibraryToApiURL = LibraryUtils.buildSaveToApiUrl(); // build the request URL
                new saveLibraryVideoToAPI(this.videoName, this.s3VideoName).execute(saveLibraryToApiURL);
            }
        }

    }

    /**
     * Adds the uploaded video to the library through the API, using the generated file name and
     * the user's name.
     */
    public class saveLibraryVideoToAPI extends AsyncTask<URL, Void, String> {
        private String videoName, s3VideoName;

        public saveLibraryVideoToAPI(String videoName, String s3VideoName){
            this.videoName = videoName;
            this.s3VideoName = s3VideoName;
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
                // The activity is passed as the context argument together with both names.
                response = LibraryUtils.getResponseFromSaveToAPI(url, this.s3VideoName, this.videoName,OverlayView.this);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            if (response != null && !response.equals("")) {
            }
        }

    }

    /**
     * Generates a unique file name from the user's name, requests an upload URL for it, uploads
     * the video to that URL, and then registers it with the API.
     */
    public class getS3Url extends AsyncTask<URL, Void, String> {
        /**
         * s3VideoName is built in doInBackground and read in onPostExecute, which runs after it on
         * the same task.
         */
        private String videoName, s3VideoName;

        public getS3Url(String videoName){
            this.videoName = videoName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(URL... params) {
            URL url = params[0];
            String response = null;

            String id = "";
            // The id is drawn from 36 symbols: 26 capital letters and 10 digits.
            String possible = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
            StringBuilder sb = new StringBuilder();
            Random rnd = new Random();
            while (sb.length() < 8) {
                // nextFloat is at least 0 and below 1, so the product truncates to 0..35, always a
                // valid index; for example, 0.5*36 = 18.0 selects 'S'.
                int index = (int) (rnd.nextFloat() * possible.length());
                sb.append(possible.charAt(index));
            }
            // The result is eight characters, for example "K3Z9A1QW", so a name "Squat" becomes
            // "SquatK3Z9A1QW.mp4".
            id = sb.toString();

            // The API record is later added with the same generated file name that is sent in the
            // S3 URL request below, so both refer to one object.
            s3VideoName = (this.videoName) + id + ".mp4";

            try {
                // An IOException leaves the response null, and onPostExecute then starts nothing.
                response = LibraryUtils.getResponseFromGetS3Url(url, s3VideoName);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            // The reply text is used directly as the upload URL; a null or empty reply ends the
            // chain here.
            if(response != null && !response.equals("")) {
                try {
                    Log.d(TAG, "onPostExecute: vava "+ response);
                    // The parsed Uri is rebuilt unchanged and turned into a java.net.URL; a
                    // malformed URL is logged and ends the chain.
                    Uri builtUri = Uri.parse(response)
                            .buildUpon()
                            .build();

                    URL url = null;
                    try {
                        url = new URL(builtUri.toString());
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        return;
                    }
                    
                    // Uploads the local file at videoPath to the URL returned above, and then
                    // adds the library record.
                    new saveLibraryVideoToS3(this.videoName, this.s3VideoName).execute( url);

                } catch (final Throwable t) {
                    // Any other failure while starting the upload is logged with the reply text.
                    Log.e("My App", "Could not parse malformed JSON: \"" + response + "\"");
                }
            }
        }
    }

    /**
     * Masks password characters with '*' by wrapping the source text instead of copying it.
     */
    public class AsteriskPasswordTransformationMethod extends PasswordTransformationMethod {

        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new PasswordCharSequence(source);
        }

        /**
         * Reports the source length so cursor and selection positions match the typed text while
         * each character shows as '*'.
         */
        private class PasswordCharSequence implements CharSequence {
            private CharSequence mSource;
            public PasswordCharSequence(CharSequence source) {
                mSource = source;
            }

            public char charAt(int index) {
                return '*'; // mask every character
            }

            public int length() {
                return mSource.length();
            }

            /**
             * Returns the requested range of the wrapped source text.
             */
            public CharSequence subSequence(int start, int end) {
                return mSource.subSequence(start, end);
            }
        }
    }

}
