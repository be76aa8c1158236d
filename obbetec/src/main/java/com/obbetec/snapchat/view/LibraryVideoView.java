/*
 * Shows one library exercise video from a JSON extra, playing it on a loop, and lets the user set
 * a name, reps, sets, hold, frequency and a day pattern through small dialogs. Each dialog writes
 * its choice into a text view or into daySelection, and those values are what the two action icons
 * read. The save icon renames the library video on the server through an AsyncTask and then, on a
 * non-empty reply, through the bound PatientService. The send icon checks every field in a fixed
 * order and passes a new exercise JSON to SelectPatient. The service is bound in onResume and
 * unbound in onPause, and saving starts only while the connection callback has set isBound.
 */
package com.obbetec.snapchat.view;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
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

import com.obbetec.snapchat.BaseActivity;
import com.obbetec.snapchat.PatientService;
import com.obbetec.snapchat.R;
import com.valtevia.healthsnaps.util.LibraryUtils;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides being the screen, the activity receives value changes from every number picker dialog it
 * opens, and it only logs them.
 */
public class LibraryVideoView extends BaseActivity implements NumberPicker.OnValueChangeListener {

    private static final String TAG = OverlayView.class.getSimpleName();
    /**
     * Parsed from the "exercise" extra in onCreate. Save reads SnapVideoID and S3URL from it, and
     * send reads S3URL and S3ImgURL. It stays an empty object if the extra cannot be parsed as
     * JSON.
     */
    private JSONObject exerciseObject;
    private TextView nameText;
    /**
     * Points at the field of the latest name dialog and is reassigned on each showNameEdit call,
     * so the dismiss listener reads the dialog that is closing.
     */
    private EditText editName;
    private TextView holdText;
    private TextView repsText;
    private TextView frequencyText;
    private LinearLayout nameLayout;

    private ImageView textIcon;
    private ImageView daysIcon;
    private ImageView repsIcon;
    private ImageView frequecyIcon;
    private ImageView holdIcon;
    private ImageView setsIcon;
    private ImageView sendIcon;
    private ImageView saveIcon;

    private TextView setsText;
    /**
     * Seven comma-separated 0/1 flags chosen in the days dialog. The empty string means nothing
     * was chosen, and it blocks send.
     */
    private String daySelection;

    /**
     * Upper bound shared by the reps, sets, hold and frequency pickers, which all start at 0,
     * giving 101 choices.
     */
    private static final int NUM_LIST_ITEMS = 100;
    /**
     * Set and cleared only by serviceConnection. The save icon checks it before building a
     * request, because onPostExecute calls into patientService.
     */
    boolean isBound = false;
    PatientService patientService;

    /**
     * Receives the binder from the bindService call in onResume. The cast to
     * PatientService.MyBinder relies on the service returning that binder type.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service's process is lost, not on unbindService.
            // Clearing both fields stops save from sending a request that would end in a call on a
            // lost service.
            patientService = null;
            isBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            PatientService.MyBinder myBinder = (PatientService.MyBinder) service;
            patientService = myBinder.getService();
            isBound = true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.view_library_video);



        nameText = findViewById(R.id.nameText);
        nameLayout = findViewById(R.id.nameLayout);
        holdText = findViewById(R.id.holdText);
        holdIcon = findViewById(R.id.holdIcon);
        repsText = findViewById(R.id.repsText);
        frequencyText = findViewById(R.id.frequencyText);
        VideoView videoview = findViewById(R.id.overlayBackground);

        // Starts empty so that the send check reports days until the days dialog is confirmed.
        daySelection = "";
        Intent intentThatStartedThisActivity = getIntent();

        // Keeps this empty object when parsing fails. Later getString calls then throw
        // JSONException, which both icon handlers catch and log.
        exerciseObject = new JSONObject();
        // A JSONException here, from a bad extra or a missing Name or S3URL, skips the rest of
        // this block, so the name layout and the video stay as the layout defines them.
        try {
            exerciseObject = new JSONObject(intentThatStartedThisActivity.getStringExtra("exercise"));
            Log.d(TAG, "onCreate: dada" + exerciseObject);

            nameText.setText(exerciseObject.getString("Name"));
            nameLayout.setVisibility(View.VISIBLE);

            // S3URL is used directly as the stream URI. With a null media controller, no playback
            // controls appear over the video.
            Uri uri = Uri.parse(exerciseObject.getString("S3URL"));
            videoview.setVideoURI(uri);
            videoview.setMediaController(null);

            videoview.requestFocus();

            // Runs once the stream is ready. Looping keeps the clip repeating, and the loading
            // spinner is hidden only here, so it stays visible if preparation never finishes.
            videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setLooping(true);
                    ProgressBar pBar = findViewById(R.id.libraryLoading);
                    pBar.setVisibility(View.INVISIBLE);
                }
            });



            // VideoView keeps this start request and begins playback once the stream is prepared.
            videoview.start();

        } catch (JSONException e) {
        }

        // Save renames the library video on the server with the current name text. The request
        // runs only while bound, since its result is handed to patientService. Otherwise a toast
        // asks the user to retry.
        saveIcon = findViewById(R.id.saveIcon);
        saveIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (isBound) {
                        URL updateLibraryVideoURL = LibraryUtils.buildUpdateLibraryVideoUrl(exerciseObject.getString("SnapVideoID"));
                        // The same SnapVideoID builds the URL and is kept in the task for the
                        // local update after the server replies.
                        new updateLibraryVideo(nameText.getText().toString(), exerciseObject.getString("S3URL"), exerciseObject.getString("SnapVideoID")).execute(updateLibraryVideoURL);




                    }else{
                        Context context = getApplicationContext();
                        CharSequence text = "Service not bound. Try again in a few seconds.";
                        int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(context, text, duration);
                        toast.show();
                    }
                }catch (JSONException e){
                    Log.d(TAG, "onClick: error"+e);
                }
            }
        });

        sendIcon = findViewById(R.id.sendIcon);
        // Send checks name, reps, sets, hold, frequency and days in that order and stops at the
        // first empty one, showing a toast and pulsing that field's icon. For example, with a name
        // set and reps empty, only the reps icon pulses, even if sets is also empty. A picker
        // confirmed at 0 writes "0", which counts as set.
        sendIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Class destinationActivity;

                Context context = getApplicationContext();
                CharSequence text ="";
                int duration = Toast.LENGTH_SHORT;

                if(nameText.getText().toString().equals("")){
                    text ="Name is not set";
                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();

                    // The pulse lasts 1000 ms and repeats three more times, reversing each time,
                    // so it plays four passes in all. The same settings are used for every field
                    // below.
                    Animation shake = AnimationUtils.loadAnimation(textIcon.getContext(),R.anim.pulse);

                    shake.setDuration(1000);
                    shake.setRepeatCount(3);
                    shake.setRepeatMode(Animation.REVERSE);
                    textIcon.startAnimation(shake);
                }else if(repsText.getText().toString().equals("")){
                    text ="Reps is not set";
                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();

                    Animation shake = AnimationUtils.loadAnimation(repsIcon.getContext(),R.anim.pulse);

                    shake.setDuration(1000);
                    shake.setRepeatCount(3);
                    shake.setRepeatMode(Animation.REVERSE);
                    repsIcon.startAnimation(shake);
                }else if(setsText.getText().toString().equals("")){
                    text ="Sets is not set";
                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();

                    Animation shake = AnimationUtils.loadAnimation(setsIcon.getContext(),R.anim.pulse);

                    shake.setDuration(1000);
                    shake.setRepeatCount(3);
                    shake.setRepeatMode(Animation.REVERSE);
                    setsIcon.startAnimation(shake);
                }else if(holdText.getText().toString().equals("")){
                    text ="Hold is not set";
                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();

                    Animation shake = AnimationUtils.loadAnimation(holdIcon.getContext(),R.anim.pulse);

                    shake.setDuration(1000);
                    shake.setRepeatCount(3);
                    shake.setRepeatMode(Animation.REVERSE);
                    holdIcon.startAnimation(shake);
                }else if(frequencyText.getText().toString().equals("")){
                    text ="Frequency is not set";
                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();

                    Animation shake = AnimationUtils.loadAnimation(frequecyIcon.getContext(),R.anim.pulse);

                    shake.setDuration(1000);
                    shake.setRepeatCount(3);
                    shake.setRepeatMode(Animation.REVERSE);
                    frequecyIcon.startAnimation(shake);
                }else if(daySelection.equals("")){
                    text ="Day Selection is not set";
                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();

                    Animation shake = AnimationUtils.loadAnimation(daysIcon.getContext(),R.anim.pulse);

                    shake.setDuration(1000);
                    shake.setRepeatCount(3);
                    shake.setRepeatMode(Animation.REVERSE);
                    daysIcon.startAnimation(shake);
                }
                else {
                    // With every field present, this builds the exercise JSON for SelectPatient.
                    // It marks BodyPart, Strength and Equipment as custom and leaves the ID, blob
                    // and description fields empty.
                    destinationActivity = SelectPatient.class;

                    Date cDate = new Date();
                    // Today's date in the default time zone, formatted as year, month and day
                    // separated by dashes.
                    String fDate = new SimpleDateFormat("yyyy-MM-dd").format(cDate);

                    JSONObject exercise = new JSONObject();
                    try {
                        exercise.put("Name", nameText.getText().toString());
                        exercise.put("BodyPart", "custom");
                        exercise.put("Days", daySelection);
                        exercise.put("Strength",  "custom");
                        exercise.put("Hold", holdText.getText());
                        exercise.put("Equipment", "custom");
                        exercise.put("Deleted", false);
                        // The video and image URLs come from the library entry. If S3ImgURL is
                        // missing, the catch logs the error and the activity still starts,
                        // carrying only the keys put so far.
                        exercise.put("Video", exerciseObject.getString("S3URL"));
                        exercise.put("Img", exerciseObject.getString("S3ImgURL"));
                        exercise.put("TimeStamp", fDate);
                        exercise.put("AssignedExerciseID", "");
                        exercise.put("PatientID", "");
                        exercise.put("Frequency", frequencyText.getText());
                        exercise.put("Reps", repsText.getText());
                        exercise.put("Sets", setsText.getText());
                        exercise.put("VideoBlobID", "");
                        exercise.put("ImgBlobID", "");
                        exercise.put("Description", "");
                    } catch (JSONException e) {
                        Log.d(TAG, "onClick: error"+e);
                    }

                    Intent startChildActivityIntent = new Intent(LibraryVideoView.this, destinationActivity);
                    // The receiver gets the JSON as a string under "exercise", the same key this
                    // activity reads in onCreate, along with "from" set to "library".
                    startChildActivityIntent.putExtra("from", "library");
                    startChildActivityIntent.putExtra("exercise",exercise.toString());
                    startActivity(startChildActivityIntent);
                }
            }
        });

        // These icons are looked up after the send listener is created. That listener reads them
        // only when clicked, and by then onCreate has assigned them.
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

        // holdIcon was already looked up near the top of onCreate, so only its listener is added
        // here.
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



    /**
     * Required by NumberPicker.OnValueChangeListener. It only logs, because each dialog reads the
     * picker value when it is confirmed.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        Log.i("value is",""+newVal);
    }

    public void showNameEdit() {
        // The name layout is hidden while editing. The dismiss listener copies the text back when
        // the field is non-empty and shows the layout again while there is a name, so clearing
        // the field keeps the previous name in view.
        nameLayout.setVisibility(View.INVISIBLE);
        final Dialog d = new Dialog(this);
        d.setContentView(R.layout.dialog_edit_name);
        // The dialog is full width with no dimming and a transparent background, and the keyboard
        // is forced up, so the edit field sits over the video.
        d.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        editName = d.findViewById(R.id.editNameText);
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // Prefills the field with the current name. With no name, the field stays as the dialog
        // layout defines it.
        if(nameText.length()>0) {
            editName.setText(nameText.getText());
        }
        d.show();
        editName.requestFocus();
        // Attached after show. It runs on any dismissal, including back or a touch outside, and
        // not only on a confirm action.
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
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
     * Reps dialog: a 0 to 100 picker that does not wrap. Confirm writes the value as decimal text
     * into repsText, and cancel leaves that text unchanged. The sets, frequency and hold dialogs
     * follow the same pattern with their own layouts and targets.
     */
    public void showRepsPicker() {

        final Dialog d = new Dialog(this);
        d.setTitle("Reps");
        d.setContentView(R.layout.dialog_reps_picker);
        Button confirmButton = d.findViewById(R.id.repsPickerConfirm);
        Button cancelButton = d.findViewById(R.id.repsPickerCancel);
        final NumberPicker np = d.findViewById(R.id.repsNumberPicker);

        np.setMaxValue(NUM_LIST_ITEMS); // max value 100
        np.setMinValue(0);   // min value 0
        np.setWrapSelectorWheel(false);
        np.setOnValueChangedListener(this);

        // An OnTouchListener fires on the first touch event, such as a finger going down, and
        // returning true consumes it. The value is therefore taken and the dialog closed as soon
        // as the button is touched, not on a completed click.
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
            public boolean onTouch(View view, MotionEvent event) {

                    d.dismiss();


                return true;
            }
        });

        d.show();
    }

    /**
     * Same steps as the reps dialog, writing the chosen number into setsText.
     */
    public void showSetsPicker() {

        final Dialog d = new Dialog(this);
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
            public boolean onTouch(View view, MotionEvent event) {

                d.dismiss();


                return true;
            }
        });

        d.show();
    }

    /**
     * Same steps as the reps dialog, writing the chosen number into frequencyText.
     */
    public void showFrequencyPicker() {

        final Dialog d = new Dialog(this);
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
            public boolean onTouch(View view, MotionEvent event) {

                d.dismiss();


                return true;
            }
        });

        d.show();
    }

    /**
     * Same steps as the reps dialog, writing the chosen number into holdText.
     */
    public void showHoldPicker() {

        final Dialog d = new Dialog(this);
        d.setTitle("Hold");
        d.setContentView(R.layout.dialog_hold_picker);
        Button confirmButton = d.findViewById(R.id.holdPickerConfirm);
        Button cancelButton = d.findViewById(R.id.holdPickerCancel);
        final NumberPicker np = d.findViewById(R.id.holdNumberPicker);

        np.setMaxValue(NUM_LIST_ITEMS); // max value 100
        np.setMinValue(0);   // min value 0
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
            public boolean onTouch(View view, MotionEvent event) {

                d.dismiss();


                return true;
            }
        });

        d.show();
    }

    /**
     * Days dialog: the picker shows three labels over values 0 to 2. Confirm turns the chosen
     * index into the seven-flag daySelection string, which send checks and stores under Days.
     */
    public void showDaysPicker() {

        final Dialog d = new Dialog(this);
        d.setTitle("Days");
        d.setContentView(R.layout.dialog_days_picker);
        Button confirmButton = d.findViewById(R.id.daysPickerConfirm);
        Button cancelButton = d.findViewById(R.id.daysPickerCancel);
        final NumberPicker np = d.findViewById(R.id.daysNumberPicker);
        String[] days = {"Everyday", "Weekdays", "Every other day"};
        np.setMaxValue(days.length - 1);
        np.setMinValue(0);   // min value 0
        np.setDisplayedValues(days);
        // Keeps the picker's inner text field from taking focus, so the labels cannot be edited
        // from the keyboard.
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        np.setWrapSelectorWheel(false);
        np.setOnValueChangedListener(this);

        confirmButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 0 sets all seven flags, and 1 clears only the first and last, so choosing
                // Weekdays yields "0,1,1,1,1,1,0". Index 2 alternates, starting and ending with 1.
                // Any other value falls back to all set.
                if (String.valueOf(np.getValue()).equals("0")) {
                    daySelection ="1,1,1,1,1,1,1";
                } else if (String.valueOf(np.getValue()).equals("1")) {
                    daySelection ="0,1,1,1,1,1,0";
                } else if (String.valueOf(np.getValue()).equals("2")) {
                    daySelection ="1,0,1,0,1,0,1";
                } else {
                    daySelection ="1,1,1,1,1,1,1";
                }
                d.dismiss();



                return true;
            }
        });
        // Cancel keeps any earlier daySelection, so a selection that was empty stays empty.
        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                d.dismiss();
                return true;
            }
        });

        d.show();
    }

    /**
     * Sends a rename of one library video in the background and, on a non-empty reply, applies the
     * same rename through PatientService. A new task is created for each save, because an
     * AsyncTask can be executed only once.
     */
    public class updateLibraryVideo extends AsyncTask<URL, Void, String> {
        private String videoName;
        private String s3Url;
        private String videoID;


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
            // Only the first URL is used, and the save handler passes exactly one.
            URL url = params[0];
            String response = null;
            try {
                // An IOException is printed and leaves response null. onPostExecute treats that as
                // failure and shows the user nothing.
                response = LibraryUtils.getResponseFromUpdateAPI(url, s3Url, videoName, LibraryVideoView.this);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            // Null or empty replies are ignored. Only a non-empty reply updates the local library
            // through patientService and shows the saved toast.
            if (response != null && !response.equals("")) {
                try {

                    patientService.updateLibraryLocal(videoID, videoName);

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

    @Override
    public void onResume(){
        super.onResume();

        Intent intent = new Intent(LibraryVideoView.this, PatientService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    public void onPause(){
        super.onPause();
        // Undoes onResume's bind, whether or not ActivityManager lists the service as running.
        unbindService(serviceConnection);
    }

    /**
     * Scans the services that ActivityManager reports as running and matches them on class name.
     * It returns false when none match.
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

}
