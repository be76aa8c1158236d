/*
 * The activity loops a recorded video as a backdrop while the user fills in an exercise through
 * dialogs: a name box, number pickers for reps, sets, hold and frequency, and a picker for the day
 * pattern. Each dialog writes its confirmed value into a TextView or into daySelection. The send
 * button reads those back and either pulses the icon of the first unset field or packs them into a
 * JSON exercise for SelectPatient. The save button runs three AsyncTasks in a chain: getS3Url asks
 * for an upload address under a random key, saveLibraryVideoToS3 sends the file at videoPath, and
 * saveLibraryVideoToAPI records the name and key. On every resume, a missing access token in the
 * "sessionData" preferences brings up the login dialog, which stores session values and starts
 * PatientService.
 */
package com.obbetec.snapchat.view;

import android.app.Dialog;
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
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

import com.obbetec.snapchat.BaseActivity;
import com.obbetec.snapchat.PatientService;
import com.obbetec.snapchat.R;
import com.valtevia.healthsnaps.util.LibraryUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class implements OnValueChangeListener so that each picker dialog can register the activity
 * itself as its listener. Scrolling only produces log output, and each confirm button reads the
 * final value straight from its picker.
 */
public class OverlayView extends BaseActivity implements NumberPicker.OnValueChangeListener{
    private static final String TAG = OverlayView.class.getSimpleName();

    private ImageView saveIcon;
    private ImageView sendIcon;
    private ImageView textIcon;
    private TextView nameText;
    private TextView holdText;
    private TextView repsText;
    private TextView frequencyText;
    private ImageView daysIcon;
    private ImageView repsIcon;
    private ImageView setsIcon;
    private ImageView holdIcon;
    private ImageView frequecyIcon;
    private LinearLayout nameLayout;
    private EditText editName;
    private TextView setsText;
    /**
     * Read once from the "path" extra in onCreate. It is used for playback, passed on to
     * SelectPatient, and read by saveLibraryVideoToS3 as the file to upload.
     */
    private String videoPath;
    /**
     * Empty until the days dialog is confirmed, then seven comma-separated 0/1 flags. The send
     * check treats the empty string as unset.
     */
    private String daySelection;
    /**
     * Upper bound of every numeric picker, so reps, sets, hold and frequency each offer 0 to 100
     * inclusive, which is 101 choices.
     */
    private static final int NUM_LIST_ITEMS = 100;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.view_overlay);

        nameText = findViewById(R.id.nameText);
        nameLayout = findViewById(R.id.nameLayout);

        holdText = findViewById(R.id.holdText);
        // holdIcon is looked up here but gets its click listener further down, after the other
        // icons are wired.
        holdIcon = findViewById(R.id.holdIcon);

        repsText = findViewById(R.id.repsText);
        frequencyText = findViewById(R.id.frequencyText);
        // Set to the empty string rather than left null, so the send check can call equals on it
        // safely.
        daySelection = "";
        videoPath = getIntent().getStringExtra("path");

        saveIcon = findViewById(R.id.saveIcon);
        saveIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap on the save icon builds a new dialog for entering a library name.
                final Dialog dialog = new Dialog(OverlayView.this);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                //setting content view to dialog
                dialog.setContentView(R.layout.dialog_save_video);
                ImageView dialogButton = dialog.findViewById(R.id.saveVideoButton);
                dialogButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View arg0, MotionEvent event) {
                        // The name is read at the moment of the touch, so whatever is in the box
                        // then becomes the prefix of the stored key.
                        EditText libraryName = dialog.findViewById(R.id.saveLibraryName);
                        URL getS3URL = LibraryUtils.buildGetS3Url();
                        // The URL is built on the UI thread and passed as the task parameter; the
                        // random key and the network request both happen in getS3Url's background
                        // step.
                        new getS3Url(libraryName.getText().toString()).execute(getS3URL);
                        // The dialog closes at once, and the upload chain then runs with no
                        // further feedback in this screen.
                        dialog.dismiss();
                        return true;
                    }
                });

                Button cancelButton = dialog.findViewById(R.id.saveVideoCancel);
                cancelButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View arg0, MotionEvent event) {
                        dialog.dismiss();
                        return true;
                    }
                });
                dialog.show();
            }
        });

        sendIcon = findViewById(R.id.sendIcon);
        // The checks run in a fixed order: name, reps, sets, hold, frequency, days. Only the first
        // empty one is reported; for example, with both name and sets empty, only the name toast
        // shows and only textIcon pulses.
        sendIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getApplicationContext();
                int duration = Toast.LENGTH_SHORT;
                if(nameText.getText().toString().equals("")){
                    CharSequence text = "Name" + " is not set";
                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                    // textIcon and the other icons are assigned later in onCreate, but a click can
                    // only arrive after onCreate has returned, so they are set by then.
                    Animation animation =
                            AnimationUtils.loadAnimation(textIcon.getContext(),
                                    R.anim.pulse);
                    // 1000 ms per pass with a repeat count of 3 gives four passes, alternating
                    // forward and back, so the pulse lasts about four seconds.
                    animation.setDuration(1000);
                    animation.setRepeatCount(3);
                    animation.setRepeatMode(Animation.REVERSE);
                    textIcon.startAnimation(animation);
                }
                else if(repsText.getText().toString().equals("")) {
                    CharSequence text = "Reps" + " is not set";
                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                    Animation animation =
                            AnimationUtils.loadAnimation(repsIcon.getContext(),
                                    R.anim.pulse);
                    animation.setDuration(1000);
                    animation.setRepeatCount(3);
                    animation.setRepeatMode(Animation.REVERSE);
                    repsIcon.startAnimation(animation);
                }
                else if(setsText.getText().toString().equals("")) {
                    CharSequence text = "Sets" + " is not set";
                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                    Animation animation =
                            AnimationUtils.loadAnimation(setsIcon.getContext(),
                                    R.anim.pulse);
                    animation.setDuration(1000);
                    animation.setRepeatCount(3);
                    animation.setRepeatMode(Animation.REVERSE);
                    setsIcon.startAnimation(animation);
                }
                else if(holdText.getText().toString().equals("")) {
                    CharSequence text = "Hold" + " is not set";
                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                    Animation animation =
                            AnimationUtils.loadAnimation(holdIcon.getContext(),
                                    R.anim.pulse);
                    animation.setDuration(1000);
                    animation.setRepeatCount(3);
                    animation.setRepeatMode(Animation.REVERSE);
                    holdIcon.startAnimation(animation);
                }
                else if(frequencyText.getText().toString().equals("")) {
                    CharSequence text = "Frequency" + " is not set";
                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                    Animation animation =
                            AnimationUtils.loadAnimation(frequecyIcon.getContext(),
                                    R.anim.pulse);
                    animation.setDuration(1000);
                    animation.setRepeatCount(3);
                    animation.setRepeatMode(Animation.REVERSE);
                    frequecyIcon.startAnimation(animation);
                }
                else if(daySelection.equals("")) {
                    CharSequence text = "Day Selection" + " is not set";
                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                    Animation animation =
                            AnimationUtils.loadAnimation(daysIcon.getContext(),
                                    R.anim.pulse);
                    animation.setDuration(1000);
                    animation.setRepeatCount(3);
                    animation.setRepeatMode(Animation.REVERSE);
                    daysIcon.startAnimation(animation);
                }
                else{
                    Date cDate = new Date();
                    // The timestamp is the current date as a four-digit year, month and day joined
                    // by hyphens, formatted in the device's default time zone.
                    String fDate = new SimpleDateFormat("yyyy-MM-dd").format(cDate);
                    JSONObject exercise = new JSONObject();
                    try{
                        // The values go in as the TextViews' current text. The fixed "custom" and
                        // empty entries fill the remaining keys of the exercise record.
                        exercise.put("Name",nameText.getText());
                        exercise.put("BodyPart","custom");
                        exercise.put("Days",daySelection);
                        exercise.put("Strength","custom");
                        exercise.put("Hold",holdText.getText());
                        exercise.put("Equipment","custom");
                        exercise.put("Deleted",false);
                        exercise.put("Video","");
                        exercise.put("Img","");
                        exercise.put("TimeStamp",fDate);
                        exercise.put("AssignedExerciseID","");
                        exercise.put("PatientID","");
                        exercise.put("Frequency",frequencyText.getText());
                        exercise.put("Reps",repsText.getText());
                        exercise.put("Sets",setsText.getText());
                        exercise.put("VideoBlobID","");
                        exercise.put("ImgBlobID", "test");
                        exercise.put("Description","");
                    }catch (JSONException e){

                    }
                    // SelectPatient gets three extras: "from" marks this screen as the origin,
                    // "path" carries the video, and "exercise" is the JSON text.
                    Class destinationActivity = SelectPatient.class;
                    Intent startChildActivityIntent = new Intent(OverlayView.this, destinationActivity);
                    startChildActivityIntent.putExtra("from","overlay");
                    startChildActivityIntent.putExtra("path",videoPath);
                    startChildActivityIntent.putExtra("exercise",exercise.toString());
                    startActivity(startChildActivityIntent);
                }

            }
        });

        textIcon = findViewById(R.id.textIcon);
        textIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNameEdit();
            }
        });

        daysIcon = findViewById(R.id.daysIcon);
        daysIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDaysPicker();
            }
        });

        repsIcon = findViewById(R.id.repsIcon);
        repsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRepsPicker();
            }
        });

        setsText = findViewById(R.id.setsText);
        setsIcon = findViewById(R.id.setsIcon);
        setsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSetsPicker();
            }
        });

        holdIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHoldPicker();
            }
        });

        frequecyIcon = findViewById(R.id.frequencyIcon);
        frequecyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFrequencyPicker();
            }
        });


        Log.d(TAG, "onCreate: overlay" + videoPath);
        VideoView videoview = findViewById(R.id.overlayBackground);
        // No media controller is attached, so the video plays without playback controls.
        videoview.setVideoPath(videoPath);
        videoview.setMediaController(null);
        videoview.requestFocus();
        videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            public void onPrepared(MediaPlayer mp) {
                // Looping is switched on at prepare time, so playback repeats and the video keeps
                // running behind the overlay.
                mp.setLooping(true);
                ProgressBar bar = OverlayView.this.findViewById(R.id.overlayLoading);
                // The spinner is hidden only once the player is prepared; if the video never
                // prepares, it stays visible.
                bar.setVisibility(View.INVISIBLE);
            }
        });
        // Start may be called before preparation finishes, and playback then begins as soon as the
        // player is ready.
        videoview.start();

        videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
            }
        });

    }

    @Override
    public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
        // Logging only. No field changes until a confirm button is pressed.
        Log.i("value is",""+newVal);
    }



    public void showNameEdit(){
        // The name row stays hidden while editing. On dismiss it reappears while there is a name.
        // Clearing the box keeps nameText's previous value, which the send check still accepts.
        nameLayout.setVisibility(View.INVISIBLE);
        final Dialog d = new Dialog(OverlayView.this);
        d.setContentView(R.layout.dialog_edit_name);
        // The dialog spans the full width and is only as tall as its content.
        d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Removing the dim flag keeps the video behind the name box at full brightness.
        d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        editName = d.findViewById(R.id.editNameText);
        // The soft keyboard is asked to show as soon as the dialog opens.
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // When a name already exists, it is copied into the box so the user edits it rather than
        // retyping it.
        if(nameText.length() > 0){
            editName.setText(nameText.getText());
        }
        d.show();
        editName.requestFocus();
        // The listener is attached after show, but dismissal needs a later user action, so it is
        // still caught.
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(editName.getText().length() > 0){
                    nameText.setText(editName.getText());
                }
                if(nameText.length() > 0){
                    nameLayout.setVisibility(View.VISIBLE);
                }
            }
        });


    }

    /**
     * Confirm writes the picked number as decimal text, so choosing 12 sets repsText to "12".
     * Cancel closes the dialog and leaves the previous value in place.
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
        // With wrapping off, the wheel stops at 0 and at 100 instead of cycling from one end to
        // the other.
        np.setWrapSelectorWheel(false);
        np.setOnValueChangedListener(this);
        confirmButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                repsText.setText(String.valueOf(np.getValue()));
                d.dismiss();
                return true;
            }
        });
        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                d.dismiss();
                return true;
            }
        });
        d.show();

    }


    /**
     * Same flow as reps, but the confirmed number goes into setsText. The picker is not seeded
     * from setsText, so reopening it does not show the earlier choice.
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
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setsText.setText(String.valueOf(np.getValue()));
                d.dismiss();
                return true;
            }
        });
        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                d.dismiss();
                return true;
            }
        });
        d.show();

    }
    /**
     * The confirmed number goes into frequencyText and is later sent under "Frequency". Like the
     * other numeric pickers, it accepts 0.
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
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                frequencyText.setText(String.valueOf(np.getValue()));
                d.dismiss();
                return true;
            }
        });
        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                d.dismiss();
                return true;
            }
        });
        d.show();

    }

    /**
     * The confirmed number goes into holdText, which the send check tests and the exercise JSON
     * stores under "Hold".
     */
    public void showHoldPicker(){
        final Dialog d = new Dialog(OverlayView.this);
        d.setTitle("Hold");
        d.setContentView(R.layout.dialog_hold_picker);
        Button confirmButton = d.findViewById(R.id.holdPickerConfirm);
        Button cancelButton = d.findViewById(R.id.holdPickerCancel);
        final NumberPicker np = d.findViewById(R.id.holdNumberPicker);
        np.setMaxValue(NUM_LIST_ITEMS);
        np.setMinValue(0);
        np.setWrapSelectorWheel(false);
        np.setOnValueChangedListener(this);
        confirmButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                holdText.setText(String.valueOf(np.getValue()));
                d.dismiss();
                return true;
            }
        });
        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                d.dismiss();
                return true;
            }
        });
        d.show();

    }

    /**
     * Unlike the numeric pickers, this dialog maps three labels to fixed seven-flag patterns and
     * stores the result in daySelection instead of a TextView.
     */
    public void showDaysPicker(){
        final Dialog d = new Dialog(OverlayView.this);
        d.setTitle("Days");
        d.setContentView(R.layout.dialog_days_picker);
        Button confirmButton = d.findViewById(R.id.daysPickerConfirm);
        Button cancelButton = d.findViewById(R.id.daysPickerCancel);
        final NumberPicker np = d.findViewById(R.id.daysNumberPicker);
        String[] days = {"Everyday","Weekdays","Every other day"};
        // The maximum is derived from the array length, so the index range 0..2 always matches the
        // three labels given to setDisplayedValues.
        np.setMaxValue(days.length-1);
        np.setMinValue(0);
        np.setDisplayedValues(days);
        // Blocking descendant focus keeps the picker's inner text field from taking input, so only
        // the listed labels can be chosen.
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        np.setWrapSelectorWheel(false);
        np.setOnValueChangedListener(this);
        confirmButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 0 ("Everyday") sets all seven flags to 1.
                if(String.valueOf(np.getValue()).equals("0")){
                    daySelection = "1,1,1,1,1,1,1";
                }
                else if(String.valueOf(np.getValue()).equals("1")){
                    // Index 1 turns off only the first and last flags, leaving five days on.
                    daySelection = "0,1,1,1,1,1,0";
                }
                else if(String.valueOf(np.getValue()).equals("2")){
                    // Index 2 alternates starting with 1, so four of the seven days are on.
                    daySelection = "1,0,1,0,1,0,1";
                }
                else{
                    // Any other index falls back to the every-day pattern.
                    daySelection = "1,1,1,1,1,1,1";
                }
                d.dismiss();
                return true;
            }
        });
        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                d.dismiss();
                return true;
            }
        });
        d.show();

    }

    @Override
    protected void onResume(){
        super.onResume();
        // The same "sessionData" file that showLogin writes. A missing token reads as "none", so
        // the login dialog comes back on every resume until a token has been stored.
        SharedPreferences settings = getSharedPreferences("sessionData", Context.MODE_PRIVATE);
        String token = settings.getString("accessToken","none");
        if(token.equals("none")){
            // The login dialog opens on top of the overlay and cannot be closed by touching
            // outside it.
            showLogin();
        }
    }

    /**
     * Second step of the save chain. It receives the upload address from getS3Url and forwards the
     * name and key unchanged to the API step.
     */
    public class saveLibraryVideoToS3 extends AsyncTask<URL, Void, String> {

        private String videoName;
        private String s3VideoName;

        public saveLibraryVideoToS3(String name, String s3Name){
            videoName = name;
            s3VideoName = s3Name;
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
                // The file sent is the activity's videoPath. An IOException leaves response null,
                // which ends the chain in onPostExecute.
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
                URL saveLibraryToApiURL = LibraryUtils.buildSaveToApiUrl();
                new saveLibraryVideoToAPI(videoName,s3VideoName).execute(saveLibraryToApiURL);
            }
        }
    }

    /**
     * Last step of the save chain. It passes the key, the library name and the activity as context
     * to the API call.
     */
    public class saveLibraryVideoToAPI extends AsyncTask<URL, Void, String> {

        private String videoName;
        private String s3VideoName;

        public saveLibraryVideoToAPI(String name, String s3Name){
            videoName = name;
            s3VideoName = s3Name;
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
                // An IOException is printed and response stays null.
                response = LibraryUtils.getResponseFromSaveToAPI(url,s3VideoName,videoName,OverlayView.this);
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
     * First step of the save chain. It makes the random key and asks for an upload address for
     * that key.
     */
    public class getS3Url extends AsyncTask<URL, Void, String> {

        private String videoName;
        private String s3VideoName;

        /**
         * s3VideoName is left unset here and filled in doInBackground, which finishes before
         * onPostExecute reads it on the UI thread.
         */
        public getS3Url(String name){
            videoName = name;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(URL... params) {

            URL url = params[0];
            String response = null;
            // There are 36 possible characters: 26 capital letters and 10 digits.
            String possible = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
            StringBuilder randomString = new StringBuilder();
            Random rnd = new Random();
            while (randomString.length() < 8) { // length of the random string.
                // nextFloat is in [0, 1), so the index falls in 0..35 and never reaches the
                // length. For example, 0.5 times 36 gives 18, which is 'S'.
                int index = (int) (rnd.nextFloat() * possible.length());
                randomString.append(possible.charAt(index));

            }
            // The key is the library name, then eight random characters, then ".mp4". An empty
            // name gives just the eight characters and the extension. The same key goes to both
            // the upload URL request and, once the upload is done, the API record.
            s3VideoName = videoName + randomString.toString() + ".mp4";
            try {
                response = LibraryUtils.getResponseFromGetS3Url(url,s3VideoName);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }
        @Override
        protected void onPostExecute(String response) {
            // The response body is taken as the upload address itself. It is rebuilt as a URL and
            // handed to saveLibraryVideoToS3, which sends it on together with videoPath and then
            // adds the API record.
            if (response != null && !response.equals("")) {
                try {
                    Log.d(TAG, "onPostExecute: vava " + response);
                    // Parsing and rebuilding the response without changes yields the same address
                    // as a string for the URL constructor.
                    Uri builtUri = Uri.parse(response).buildUpon()
                            .build();

                    URL url = null;
                    try {
                        url = new URL(builtUri.toString());
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        // An address that URL cannot parse stops the chain here, so no upload is
                        // attempted.
                        return;
                    }

                    new saveLibraryVideoToS3(videoName, s3VideoName).execute(url);


                } catch (Throwable t) {
                    // Any other failure while starting the upload is logged together with the
                    // response text, and the chain ends.
                    Log.e("My App", "Could not parse malformed JSON: \"" + response + "\"");
                }
            }
        }
    }

    /**
     * Builds a full-width login dialog. Its confirm button writes the session values that onResume
     * checks, so the dialog stops reappearing once they are stored.
     */
    public void showLogin(){
        final Dialog d = new Dialog(OverlayView.this);

        d.setContentView(R.layout.dialog_login);
        d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        EditText loginEmail = d.findViewById(R.id.loginEmail);
        final EditText loginPassword = d.findViewById(R.id.passWordEditText);
        // Masks each typed character with an asterisk through the inner transformation class
        // below.
        loginPassword.setTransformationMethod(new AsteriskPasswordTransformationMethod());

        // Only an outside touch is blocked here; other dismissals, such as the back key, are left
        // at the dialog defaults.
        d.setCanceledOnTouchOutside(false);
        d.show();

        Button confirmButton = d.findViewById(R.id.loginConfirm);
        confirmButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The three session values are the literals below. commit writes them
                // synchronously, so they are stored before PatientService is started.
                SharedPreferences sharedPref = OverlayView.this.getSharedPreferences("sessionData", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("therapistID", "YOUR_THERAPIST_ID");
                editor.putString("accessToken", "YOUR_ACCESS_TOKEN");
                editor.putString("clinicID","311");
                editor.commit();
                Intent intent = new Intent(OverlayView.this, PatientService.class);
                startService(intent);
                d.dismiss();
                return true;
            }
        });
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissal only writes a log line; the session state is set by the confirm button
                // alone.
                Log.d(TAG, "onDismiss: vcvc");
            }
        });

    }
    /**
     * The shown text keeps the real length but displays '*' at every position, while the EditText
     * still holds the typed characters.
     */
    public class AsteriskPasswordTransformationMethod extends PasswordTransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new PasswordCharSequence(source);
        }
        /**
         * Wraps the typed text and answers each display request from it, masking only the
         * per-character reads.
         */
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

}
