/*
 * Plays one exercise video from the library in a loop and lets the user edit its name, reps, sets,
 * hold time, frequency and days before saving or sending it. onCreate parses the exercise JSON
 * from the launching intent, starts the video and wires each icon to a dialog that writes its
 * result into a TextView or into daySelection. Save sends the current name to an update URL on a
 * background task, and only runs while the activity is bound to PatientService, whose binding is
 * made in onResume and dropped in onPause. Send reads those same views back into a new exercise
 * JSON and hands it to SelectPatient.
 */
package com.valtevia.healthsnaps.view;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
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

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each picker dialog registers this activity as its value-change listener, but picked values are
 * only read from the picker when its confirm button is touched.
 */
public class LibraryVideoView extends BaseActivity implements NumberPicker.OnValueChangeListener{
    private static final String TAG = OverlayView.class.getSimpleName();
    /**
     * Upper bound shared by the reps, sets and frequency pickers, so each of those values ranges
     * from 0 to 100.
     */
    private static final int NUM_LIST_ITEMS = 100;
    /**
     * Set and cleared by serviceConnection; the save handler checks isBound first because the
     * upload's completion calls into patientService.
     */
    PatientService patientService;
    boolean isBound = false;
    private EditText editName;
    /**
     * Seven comma-separated 0/1 flags written by the days picker; empty means no choice has been
     * made, and send then treats it as every day.
     */
    private String daySelection;
    /**
     * Starts as an empty object so that, if parsing the intent extra throws, the handlers still
     * see an object; its getString calls then throw JSONException, which the handlers catch.
     */
    private JSONObject exerciseObject;

    private ImageView closeIcon;
    private ImageView saveIcon;
    private ImageView sendIcon;
    private ImageView daysIcon;
    private ImageView repsIcon;
    private ImageView textIcon;
    private ImageView holdIcon;
    private ImageView setsIcon;
    private ImageView frequecyIcon;
    private TextView nameText;
    private TextView repsText;
    private TextView holdText;
    private TextView setsText;
    private TextView frequencyText;

    private LinearLayout nameLayout;

    /**
     * Binding is asynchronous: patientService stays null and isBound false until
     * onServiceConnected runs, some time after bindService in onResume.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            /* This is called when the connection with our service has been
            established, giving us the object we interact with to interact with the service. */
            PatientService.MyBinder binder = (PatientService.MyBinder) service;
            patientService = binder.getService();
            isBound = true;

        }

        public void onServiceDisconnected(ComponentName className) {
            patientService = null;
            isBound = false;
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views used by listeners below must be found before the user can tap; setsText is found
        // later in this method, but still before any click can arrive.
        setContentView(R.layout.view_library_video);
        nameText = findViewById(R.id.nameText);
        nameLayout = findViewById(R.id.nameLayout);
        holdText = findViewById(R.id.holdText);
        holdIcon=findViewById(R.id.holdIcon);
        repsText = findViewById(R.id.repsText);
        frequencyText = findViewById(R.id.frequencyText);

        final VideoView videoview = findViewById(R.id.overlayBackground);

        closeIcon = findViewById(R.id.closeLibraryIcon);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();

            }
        });
        // Reset on each creation so send falls back to the every-day default until the days picker
        // is confirmed.
        daySelection = "";
        Intent intentThatStartedThisActivity = getIntent();
        exerciseObject = new JSONObject();
        try {
            // Expects keys Name, S3URL, SnapVideoID and S3ImgURL; a missing Name or S3URL jumps to
            // the empty catch, skipping the name row and the video setup.
            exerciseObject = new JSONObject(intentThatStartedThisActivity.getStringExtra("exercise"));
            Log.d(TAG, "onCreate: dada"+exerciseObject);
            nameText.setText(exerciseObject.getString("Name"));
            nameLayout.setVisibility(View.VISIBLE);
            // The S3URL value is both the playback source here and the URL sent on save and on
            // send.
            Uri uri = Uri.parse(exerciseObject.getString("S3URL"));
            videoview.setVideoURI(uri);

            // A null controller means no playback controls are shown over the video.
            videoview.setMediaController(null);
            videoview.requestFocus();

            videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                // Runs once the media is ready: looping keeps the clip repeating and the loading
                // spinner is hidden only at this point.
                public void onPrepared(MediaPlayer mp) {
                    mp.setLooping(true);
                    ProgressBar progressBar= findViewById(R.id.libraryLoading);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });




            // starts playing the video
            videoview.start();
        } catch (JSONException e) {
        }
        // The listeners from here on are attached whether or not parsing succeeded.
        saveIcon = findViewById(R.id.saveIcon);
        saveIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Until onServiceConnected has run after the bind in onResume, saving only
                    // shows a toast asking the user to retry.
                    if(isBound){
                        // The URL is built from SnapVideoID, while the body carries the possibly
                        // edited name from nameText and the original S3URL.
                        URL updateLibraryVideoURL = LibraryUtils.buildUpdateLibraryVideoUrl(exerciseObject.getString("SnapVideoID"));
                        new updateLibraryVideo(nameText.getText().toString(),LibraryVideoView.this.exerciseObject.getString("S3URL"),LibraryVideoView.this.exerciseObject.getString("SnapVideoID")).execute(updateLibraryVideoURL);
                    }else{
                        Context context = getApplicationContext();
                        CharSequence text = "Service not bound. Try again in a few seconds.";
                        int duration = Toast.LENGTH_LONG;

                        Toast toast = Toast.makeText(context, text, duration);
                        toast.show();
                    }

                } catch (JSONException e) {
                    Log.d(TAG, "onClick: error"+e);
                }


            }
        });

        sendIcon = findViewById(R.id.sendIcon);
        sendIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Context context = getApplicationContext();
                String textEnd = " is not set";
                int duration = Toast.LENGTH_SHORT;
                // A name is required; without one a toast is shown and the text icon pulses, 1000
                // ms per cycle, repeated 3 times and reversing each repeat.
                if(nameText.getText().toString().equals("")){


                    CharSequence text = "Name" + textEnd;
                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();

                    Animation pulse = AnimationUtils.loadAnimation(textIcon.getContext(), R.anim.pulse);
                    pulse.setDuration(1000);
                    pulse.setRepeatCount(3);
                    pulse.setRepeatMode(Animation.REVERSE);
                    textIcon.startAnimation(pulse);

                }else{
                    // Blank numeric fields are written back as "0" on screen, so the JSON below
                    // never carries an empty reps, sets, hold or frequency.
                    if(repsText.getText().toString().equals("")){
                        repsText.setText("0");
                    }
                    if(setsText.getText().toString().equals("")){
                        setsText.setText("0");
                    }
                    if(holdText.getText().toString().equals("")){
                        holdText.setText("0");
                    }
                    if(frequencyText.getText().toString().equals("")){
                        frequencyText.setText("0");
                    }
                    // Same default the days picker gives for "Everyday".
                    if(daySelection.equals("")){
                        daySelection="1,1,1,1,1,1,1";
                    }

                    Class destinationActivity = SelectPatient.class;

                    Date cDate = new Date();
                    // Day-level timestamp in year-month-day form, using the device's default
                    // locale and time zone.
                    String fDate = new SimpleDateFormat("yyyy-MM-dd").format(cDate);

                    JSONObject exercise = new JSONObject();

                    try {
                        // BodyPart, Strength and Equipment are fixed to "custom" and the ID, blob
                        // and description fields are empty strings; only name, days, numbers,
                        // media URLs and date come from this screen.
                        exercise.put("Name", nameText.getText().toString());
                        exercise.put("BodyPart","custom");
                        exercise.put("Days", daySelection);
                        exercise.put("Strength", "custom");
                        exercise.put("Hold", holdText.getText());
                        exercise.put("Equipment", "custom");
                        exercise.put("Deleted",false);
                        // These lookups can throw if the parsed exercise lacks S3URL or S3ImgURL;
                        // the catch then leaves the remaining keys unset, yet the object is still
                        // sent.
                        exercise.put("Video", LibraryVideoView.this.exerciseObject.getString("S3URL"));
                        exercise.put("Img", LibraryVideoView.this.exerciseObject.getString("S3ImgURL"));
                        exercise.put("TimeStamp", fDate);
                        exercise.put("AssignedExerciseID","");
                        exercise.put("PatientID","");
                        exercise.put("Frequency",frequencyText.getText());
                        exercise.put("Reps",repsText.getText());
                        exercise.put("Sets",setsText.getText());
                        exercise.put("VideoBlobID","");
                        exercise.put("ImgBlobID","");
                        exercise.put("Description","");


                    } catch (JSONException e) {
                        Log.d(TAG, "onClick: error"+e);
                    }


                    // SelectPatient gets the exercise as a JSON string plus "from" = "library" to
                    // tell it where the exercise came from.
                    Intent startChildActivityIntent = new Intent(LibraryVideoView.this, destinationActivity);
                    startChildActivityIntent.putExtra("from","library");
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



        videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            }
        });

    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        //Log the newly selected value from picker
        Log.i("value is",""+newVal);


    }

    /**
     * Shows a full-width, transparent, undimmed dialog with the keyboard forced up; the name row
     * is hidden while it is open.
     */
    public void showNameEdit(){
        nameLayout.setVisibility(View.INVISIBLE);
        final Dialog d = new Dialog(LibraryVideoView.this);
        d.setContentView(R.layout.dialog_edit_name);
        d.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        editName = d.findViewById(R.id.editNameText);
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // Prefills the edit box with the current name so editing starts from it rather than from
        // blank.
        if(nameText.length() > 0){
            editName.setText(nameText.getText());
        }
        d.show();
        editName.requestFocus();

        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The name only changes when the edit box is non-empty on dismiss. Clearing it
                // keeps the old name, and nameLayout, hidden while editing, shows it again.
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
     * Reps dialog: values 0 to 100 without wrap-around; the picker opens at its minimum, not at
     * the current reps value.
     */
    public void showRepsPicker(){
        final Dialog d = new Dialog(LibraryVideoView.this);
        d.setTitle("Reps");
        d.setContentView(R.layout.dialog_reps_picker);
        Button confirmButton = d.findViewById(R.id.repsPickerConfirm);
        Button cancelButton = d.findViewById(R.id.repsPickerCancel);
        final NumberPicker np = d.findViewById(R.id.repsNumberPicker);
        np.setMaxValue(NUM_LIST_ITEMS); // max value 100
        np.setMinValue(0);   // min value 0
        np.setWrapSelectorWheel(false);
        np.setOnValueChangedListener(this);
        // Returning true consumes the touch; the picked value is written and the dialog closed as
        // soon as the button receives a touch event.
        confirmButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                repsText.setText(String.valueOf(np.getValue()));
                d.dismiss();
                return true;
            }
        });

        // Cancel closes the dialog and leaves repsText as it was.
        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                d.dismiss();
                return true;
            }
        });
        d.show();


    }

    /**
     * Same scheme as the reps dialog, writing the chosen 0 to 100 value to setsText.
     */
    public void showSetsPicker(){
        final Dialog d = new Dialog(LibraryVideoView.this);
        d.setTitle("Sets");
        d.setContentView(R.layout.dialog_sets_picker);
        Button confirmButton = d.findViewById(R.id.setsPickerConfirm);
        Button cancelButton = d.findViewById(R.id.setsPickerCancel);
        final NumberPicker np = d.findViewById(R.id.setsNumberPicker);
        np.setMaxValue(NUM_LIST_ITEMS); // max value 100
        np.setMinValue(0);   // min value 0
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
            public boolean onTouch(View view, MotionEvent motionEvent) {
                d.dismiss();
                return true;
            }
        });
        d.show();

    }

    /**
     * Same scheme as the reps dialog, writing the chosen 0 to 100 value to frequencyText.
     */
    public void showFrequencyPicker(){
        final Dialog d = new Dialog(LibraryVideoView.this);
        d.setTitle("Frequency");
        d.setContentView(R.layout.dialog_frequency_picker);
        Button confirmButton = d.findViewById(R.id.frequencyPickerConfirm);
        Button cancelButton = d.findViewById(R.id.frequencyPickerCancel);
        final NumberPicker np = d.findViewById(R.id.frequencyNumberPicker);
        np.setMaxValue(NUM_LIST_ITEMS); // max value 100
        np.setMinValue(0);   // min value 0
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
            public boolean onTouch(View view, MotionEvent motionEvent) {
                d.dismiss();

                return true;
            }
        });
        d.show();

    }

    /**
     * Hold is edited as minutes and seconds, each 0 to 59, but stored in holdText as total
     * seconds, at most 59*60+59 = 3599.
     */
    public void showHoldPicker(){
        final Dialog d = new Dialog(LibraryVideoView.this);
        d.setTitle("Hold");
        d.setContentView(R.layout.dialog_hold_picker);
        Button confirmButton = d.findViewById(R.id.holdPickerConfirm);
        Button cancelButton = d.findViewById(R.id.holdPickerCancel);
        final NumberPicker minutePicker = d.findViewById(R.id.holdMinutesPicker);
        minutePicker.setMaxValue(59); // max value 59
        minutePicker.setMinValue(0);   // min value 0
        minutePicker.setWrapSelectorWheel(false);
        minutePicker.setOnValueChangedListener(this);

        final NumberPicker secondPicker = d.findViewById(R.id.holdSecondsPicker);
        secondPicker.setMaxValue(59); // max value 59
        secondPicker.setMinValue(0);   // min value 0
        secondPicker.setWrapSelectorWheel(false);
        secondPicker.setOnValueChangedListener(this);

        // Splits the stored total back into the pickers, e.g. 135 becomes 2 minutes and 15
        // seconds; parseInt relies on holdText holding only digits, as written by this dialog or
        // the send default of "0".
        if(!holdText.getText().toString().equals("")){
            int totalSecond = Integer.parseInt(holdText.getText().toString());
            int minutes  = totalSecond / 60;
            int seconds = totalSecond % 60;
            minutePicker.setValue(minutes);
            secondPicker.setValue(seconds);
        }

        confirmButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Recombines the pickers, e.g. 2 minutes and 15 seconds gives 15 + 2*60 = 135.
                holdText.setText(String.valueOf(secondPicker.getValue() + (minutePicker.getValue() * 60)));
                d.dismiss();

                return true;
            }
        });

        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                d.dismiss();
                return true;
            }
        });
        d.show();

    }

    /**
     * Days dialog: the picker's indices 0 to 2 are shown as three labels and mapped to a
     * seven-flag pattern on confirm.
     */
    public void showDaysPicker(){
        final Dialog d = new Dialog(LibraryVideoView.this);
        d.setTitle("Days");
        d.setContentView(R.layout.dialog_days_picker);
        Button confirmButton = d.findViewById(R.id.daysPickerConfirm);
        Button cancelButton = d.findViewById(R.id.daysPickerCancel);
        final NumberPicker np = d.findViewById(R.id.daysNumberPicker);
        String[] days = new String[3];
        days[0] = "Everyday";
        days[1] = "Weekdays";
        days[2] = "Every other day";
        np.setMaxValue(days.length-1); // max value 2
        np.setMinValue(0);   // min value 0
        np.setDisplayedValues(days);
        // Blocking descendant focus stops the picker's inner text field from taking focus, so the
        // labels can only be scrolled, not typed over.
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        np.setWrapSelectorWheel(false);
        np.setOnValueChangedListener(this);
        confirmButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 0 sets all seven flags, index 1 clears the first and last flags and sets
                // the five between, index 2 alternates starting with a set flag; any other value
                // falls back to all seven.
                if(String.valueOf(np.getValue()).equals("0")){
                    daySelection = "1,1,1,1,1,1,1";
                }else if(String.valueOf(np.getValue()).equals("1")){
                    daySelection = "0,1,1,1,1,1,0";
                }else if(String.valueOf(np.getValue()).equals("2")){
                    daySelection = "1,0,1,0,1,0,1";
                }else{
                    daySelection = "1,1,1,1,1,1,1";
                }

                d.dismiss();

                return true;
            }
        });

        // Cancel leaves daySelection unchanged, so an earlier choice or the empty default remains.
        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                d.dismiss();
                return true;
            }
        });
        d.show();


    }

    @Override
    public void onResume(){
        super.onResume();
        // Binding here and unbinding in onPause ties the connection to the foreground period;
        // BIND_AUTO_CREATE creates the service if it is not already running.
        Intent intent= new Intent(this, PatientService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Undoes onResume's bind, whether or not the service shows in the running-services list.
        unbindService(serviceConnection);

    }
    /**
     * Scans the system's running-services list and returns true only if an entry's class name
     * equals the given class's name.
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
     * Non-static inner task so it can reach patientService, the activity context and the toast on
     * completion; one instance is created per save tap.
     */
    public class updateLibraryVideo extends AsyncTask<URL, Void, String> {

        private String videoName;
        private String s3Url;
        private String videoID;
        /**
         * Captures the name, media URL and video ID at tap time, so later edits to the name do not
         * change this request.
         */
        public updateLibraryVideo(String videoName, String s3Url, String videoID){
            this.videoID = videoID;
            this.videoName = videoName;
            this.s3Url = s3Url;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(URL... params) {

            // Only the first URL passed to execute is used.
            URL url = params[0];
            String response = null;
            try {
                // Runs off the main thread; an IOException leaves response null, which
                // onPostExecute treats as no result.
                response = LibraryUtils.getResponseFromUpdateAPI(url, this.s3Url, this.videoName, LibraryVideoView.this);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {

                // A null or empty response means no local update and no toast, so the user gets no
                // feedback in that case.
                if (response != null && !response.equals("")) {
                    try {
                        // Mirrors the saved name into the service's local library copy; any
                        // throwable here, including a null service after an unbind during the
                        // request, is caught and logged instead of crashing.
                        patientService.updateLibraryLocal(this.videoID, this.videoName);

                        Context context = getApplicationContext();
                        CharSequence text = "Library Video Saved";
                        int duration = Toast.LENGTH_SHORT;

                        Toast toast = Toast.makeText(context, text, duration);
                        toast.show();
                    } catch (Throwable t) {
                        Log.e("My App", "Could not parse malformed JSON: \"" + response + "\"");
                    }
                }
            }
    }

}
