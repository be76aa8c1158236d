/*
 * Shows one exercise, passed in as a JSON string extra named "exercise", for editing: its video
 * plays as a looping or one-shot background and dialogs let the user change the name, reps, sets,
 * hold and frequency labels. onCreate parses the extra, reads the fields under its "document"
 * object and starts playback either straight from a "Video" URI or through the getVideo task,
 * which fetches a base64 body for "VideoBlobID" and hands it to startVideo. startVideo decodes the
 * body into a local file and plays it. Each icon opens its own dialog, and confirmed picker values
 * are written only into the on-screen TextViews.
 */
package com.obbetec.snapchat.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.obbetec.snapchat.BaseActivity;
import com.obbetec.snapchat.R;
import com.valtevia.healthsnaps.util.GetExerciseUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class EditHepView extends BaseActivity implements NumberPicker.OnValueChangeListener {

    private static final String TAG = OverlayView.class.getSimpleName();
    /**
     * Upper bound for the reps, sets, hold and frequency pickers; with a minimum of 0 each offers
     * 101 choices, 0 through 100.
     */
    private static final int NUM_LIST_ITEMS = 100;
    private ImageView saveIcon;
    private ImageView textIcon;
    private ImageView daysIcon;
    private ImageView repsIcon;
    private ImageView setsIcon;
    private ImageView sendIcon;
    private ImageView frequecyIcon;
    private ImageView holdIcon;
    private TextView nameText;
    private TextView setsText;
    private TextView repsText;
    private TextView holdText;
    private TextView frequencyText;
    private EditText editName;
    private LinearLayout nameLayout;
    /**
     * Parsed copy of the "exercise" extra; every field is read from its nested "document" object.
     */
    private JSONObject exerciseObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_edit_hep);

        nameText = findViewById(R.id.editHepNameText);
        nameLayout = findViewById(R.id.editHepNameLayout);

        holdText = findViewById(R.id.editHepHoldText);
        holdIcon = findViewById(R.id.editHepHoldIcon);
        repsText = findViewById(R.id.editHepRepsText);

        frequencyText = findViewById(R.id.editHepFrequencyText);
        Intent intentThatStartedThisActivity = getIntent();
        // Starts as an empty object, so if the parse below throws JSONException the second try
        // block's reads fail with JSONException and are caught, rather than running on null.
        exerciseObject = new JSONObject();
        try {
            exerciseObject = new JSONObject(intentThatStartedThisActivity.getStringExtra("exercise"));
            Log.d(TAG, "onCreate: dada"+exerciseObject);

            final VideoView videoview = findViewById(R.id.editHepVideoBackground);
            // A missing "document" key throws here, skipping both video branches and landing in
            // the catch below.
            if(exerciseObject.getJSONObject("document").has("VideoBlobID") && !exerciseObject.getJSONObject("document").getString("VideoBlobID").equals("")) {

                String videoBlobId = exerciseObject.getJSONObject("document").getString("VideoBlobID");
                URL getVideoURL = GetExerciseUtils.buildUrl(videoBlobId);
                // The fetch and decode run on the task's worker thread, keeping network and file
                // I/O off the UI thread.
                new getVideo().execute(getVideoURL);
            }

            // Checked independently of the blob id, so an exercise with both keys starts both the
            // URI playback and the blob fetch.
            if(exerciseObject.getJSONObject("document").has("Video") && !exerciseObject.getJSONObject("document").getString("Video").equals("")) {
                Uri video = Uri.parse(exerciseObject.getJSONObject("document").getString("Video"));
                Log.d(TAG, "onCreate: nana "+video);
                MediaController mediaCtrl = new MediaController(this);
                mediaCtrl.setMediaPlayer(videoview);
                videoview.setMediaController(mediaCtrl);
                videoview.setVideoURI(video);
                videoview.requestFocus();
                videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    // Close the progress bar and play the video
                    public void onPrepared(MediaPlayer mp) {
                        Log.d(TAG, "onPrepared: wawa1");
                        // Only this URI path loops; playback started by startVideo is not set to
                        // loop.
                        mp.setLooping(true);
                        ProgressBar pb = findViewById(R.id.editHepLoading);
                        pb.setVisibility(View.INVISIBLE);
                        videoview.start();
                    }
                });
            }

        } catch (JSONException e) {
            Log.d(TAG, "onCreate: error nana "+e);

        }


        saveIcon = findViewById(R.id.editHepSaveIcon);
        saveIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save dialog with a transparent window background, so only the layout's own
                // drawing shows.
                final Dialog dialog = new Dialog(EditHepView.this);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.dialog_save_video);


                ImageView dialogButton = dialog.findViewById(R.id.saveVideoButton);
                // onTouch fires on the first touch event, so the dialog closes on finger-down;
                // returning true consumes the event. Both buttons here only dismiss the dialog.
                dialogButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        dialog.dismiss();
                        return true;
                    }
                });
                Button cancelButton = dialog.findViewById(R.id.saveVideoCancel);
                cancelButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        dialog.dismiss();
                        return true;
                    }
                });
                dialog.show();
            }
        });


        textIcon = findViewById(R.id.editHepTextIcon);
        textIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNameEdit();
            }
        });

        daysIcon = findViewById(R.id.editHepDaysIcon);
        daysIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDaysPicker();
            }
        });

        repsIcon = findViewById(R.id.editHepRepsIcon);
        repsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRepsPicker();
            }
        });


        setsText = findViewById(R.id.editHepSetsText);
        setsIcon = findViewById(R.id.editHepSetsIcon);
        setsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSetsPicker();
            }
        });

        // holdIcon was already looked up alongside holdText above, so only its listener is set
        // here.
        holdIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHoldPicker();
            }
        });

        frequecyIcon = findViewById(R.id.editHepFrequencyIcon);
        frequecyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFrequencyPicker();
            }
        });

        // These reads stop at the first missing key. For example, with no "Reps", sets, hold and
        // frequency are not filled either. The name label is made visible only when "Name" exists.
        try {
            nameText.setText(exerciseObject.getJSONObject("document").getString("Name"));
            nameLayout.setVisibility(View.VISIBLE);

            repsText.setText(exerciseObject.getJSONObject("document").getString("Reps"));
            setsText.setText(exerciseObject.getJSONObject("document").getString("Sets"));
            holdText.setText(exerciseObject.getJSONObject("document").getString("Hold"));
            frequencyText.setText(exerciseObject.getJSONObject("document").getString("Frequency"));

        } catch (JSONException e) {
        }



    }


    /**
     * Every picker registers this activity as its change listener, but this only logs; the value
     * kept is read with getValue() when the confirm button is touched.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        Log.i("value is",""+newVal);
    }

    /**
     * Called from getVideo.doInBackground, so it runs on the worker thread: decoding and the file
     * write happen there, and all VideoView setup is posted to the UI thread below.
     */
    public void startVideo(String encodedString) {

        final VideoView videoview = findViewById(R.id.editHepVideoBackground);
        videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            }
        });
        Log.d(TAG, "startVideo: sasa "+encodedString);
        // Accepts either a data-URI style string or bare base64. For "<header>base64,<payload>"
        // the split gives two parts and the payload is used; with no marker there is one part and
        // the whole string is decoded.
        String[] parts = encodedString.split("base64,");
        String base64Text = parts[0];
        if(parts.length>1)
            base64Text = parts[1];

        Log.d(TAG, "startVideo: dada" + base64Text);
        // Base64.decode throws IllegalArgumentException on malformed input; that propagates to
        // doInBackground, which catches it, so no file is written and no playback starts.
        byte[] decodedBytes = Base64.decode(base64Text, Base64.DEFAULT);
        final File dir = getExternalFilesDir(null);
        try {
            // Always writes to the same video.mp4 in the app's external files directory, replacing
            // any earlier file. A failed write is logged, and no playback is started.
            FileOutputStream fos = new FileOutputStream(dir + "/video.mp4");
            try {
                fos.write(decodedBytes);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            Log.e("Error", e.toString());
            return;
        }

        // View calls must happen on the UI thread, and this method is running on the AsyncTask
        // worker.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoview.setVideoPath(dir + "/video.mp4");
                // No controller here, unlike the URI path in onCreate, so this playback shows no
                // on-screen controls.
                videoview.setMediaController(null);
                videoview.requestFocus();
                videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    // Close the progress bar and play the video
                    public void onPrepared(MediaPlayer mp) {
                        Log.d(TAG, "onPrepared: wawa2");
                        ProgressBar pb = findViewById(R.id.editHepLoading); pb.setVisibility(View.INVISIBLE);
                        videoview.start();
                    }
                });
            }
        });
    }



    /**
     * Fetches the response for one blob URL in the background and passes it to startVideo from
     * within doInBackground.
     */
    public class getVideo extends AsyncTask<URL, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(URL... params) {

            // Only the first URL is used; onCreate passes exactly one.
            URL url = params[0];
            String response = null;

            try {
                // The activity is passed as the context argument the helper takes.
                response = GetExerciseUtils.getResponseFromHttpUrl(url, EditHepView.this);


                Log.d(TAG, "doInBackground: dada " + response);
                // Playback starts from here rather than in onPostExecute, so decoding stays off
                // the UI thread.
                startVideo(response);

            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Null when the fetch threw; this value is what onPostExecute receives on the UI
            // thread.
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            if (response != null && !response.equals("")) {

            }
        }
    }

    /**
     * Opens a full-width, undimmed dialog to edit the exercise name; the label is hidden while the
     * dialog is up so only the edit field shows.
     */
    public void showNameEdit() {
        nameLayout.setVisibility(View.INVISIBLE);
        final Dialog d = new Dialog(this);
        d.setContentView(R.layout.dialog_edit_name);
        d.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        editName = d.findViewById(R.id.editNameText);
        // Asks for the soft keyboard to show as soon as the dialog window gets focus.
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // Seeds the edit field with the current name; an empty label leaves the field empty.
        if(nameText.length()>0) {
            editName.setText(nameText.getText());
        }
        d.show();
        editName.requestFocus();
        // On any dismissal (back, outside touch) a non-empty entry replaces the label and shows it
        // again. If the field is empty on dismissal the label keeps its old text and stays hidden.
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if(editName.getText().length()>0) {
                    nameText.setText(editName.getText());
                    nameLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    /**
     * Lets the user pick a reps count from 0 to 100; confirming writes it as text, e.g. picking 12
     * sets the label to "12". The picker is not seeded from the current label, so it opens at its
     * minimum, 0.
     */
    public void showRepsPicker() {
        final Dialog d = new Dialog(this);
        d.setTitle("Reps");
        d.setContentView(R.layout.dialog_reps_picker);
        final Button confirmButton = d.findViewById(R.id.repsPickerConfirm);
        final Button cancelButton = d.findViewById(R.id.repsPickerCancel);
        final NumberPicker np = d.findViewById(R.id.repsNumberPicker);

        np.setMaxValue(NUM_LIST_ITEMS);
        np.setMinValue(0);
        // No wrapping, so scrolling stops at 0 and at 100 instead of cycling.
        np.setWrapSelectorWheel(false);
        np.setOnValueChangedListener(this);

        // Confirm fires on the first touch event, writes the picker's current value and closes the
        // dialog.
        confirmButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                repsText.setText(String.valueOf(np.getValue()));
                d.dismiss();
                return true;
            }
        });
        // Cancel closes the dialog and leaves the reps label unchanged.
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
     * Same flow as showRepsPicker, but the confirmed value goes to the sets label; range 0 to 100,
     * opening at 0.
     */
    public void showSetsPicker() {
        final Dialog d = new Dialog(this);
        d.setTitle("Sets");
        d.setContentView(R.layout.dialog_sets_picker);
        final Button confirmButton = d.findViewById(R.id.setsPickerConfirm);
        final Button cancelButton = d.findViewById(R.id.setsPickerCancel);
        final NumberPicker np = d.findViewById(R.id.setsNumberPicker);

        np.setMaxValue(NUM_LIST_ITEMS);
        np.setMinValue(0);
        np.setWrapSelectorWheel(false);
        np.setOnValueChangedListener(this);

        confirmButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Converts the int to text, e.g. 3 becomes "3".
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
     * Same flow as showRepsPicker, but the confirmed value goes to the frequency label; range 0 to
     * 100, opening at 0.
     */
    public void showFrequencyPicker() {
        final Dialog d = new Dialog(this);
        d.setTitle("Frequency");
        d.setContentView(R.layout.dialog_frequency_picker);
        final Button confirmButton = d.findViewById(R.id.frequencyPickerConfirm);
        final Button cancelButton = d.findViewById(R.id.frequencyPickerCancel);
        final NumberPicker np = d.findViewById(R.id.frequencyNumberPicker);

        np.setMaxValue(NUM_LIST_ITEMS);
        np.setMinValue(0);
        np.setWrapSelectorWheel(false);
        np.setOnValueChangedListener(this);

        confirmButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Overwrites whatever frequency text was loaded from the exercise JSON with the
                // bare number.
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
     * Same flow as showRepsPicker, but the confirmed value goes to the hold label; range 0 to 100,
     * opening at 0.
     */
    public void showHoldPicker() {
        final Dialog d = new Dialog(this);
        d.setTitle("Hold");
        d.setContentView(R.layout.dialog_hold_picker);
        final Button confirmButton = d.findViewById(R.id.holdPickerConfirm);
        final Button cancelButton = d.findViewById(R.id.holdPickerCancel);
        final NumberPicker np = d.findViewById(R.id.holdNumberPicker);

        np.setMaxValue(NUM_LIST_ITEMS);
        np.setMinValue(0);
        np.setWrapSelectorWheel(false);
        np.setOnValueChangedListener(this);

        confirmButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Overwrites whatever hold text was loaded from the exercise JSON with the bare
                // number.
                holdText.setText(String.valueOf(np.getValue()));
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
     * Shows a picker over three named schedules instead of numbers; the picker value is an index,
     * 0 to 2, into the days array.
     */
    public void showDaysPicker() {
        final Dialog d = new Dialog(this);
        d.setTitle("Days");
        d.setContentView(R.layout.dialog_days_picker);
        final Button confirmButton = d.findViewById(R.id.daysPickerConfirm);
        final Button cancelButton = d.findViewById(R.id.daysPickerCancel);
        final NumberPicker np = d.findViewById(R.id.daysNumberPicker);

        // The maximum is derived from this array, so adding an entry here extends the picker with
        // no other change: three entries give values 0, 1 and 2.
        String[] days = {"Everyday", "Weekdays", "Every other day"};
        np.setMaxValue(days.length-1);
        np.setMinValue(0);
        // setDisplayedValues needs at least max - min + 1 entries; here that is exactly 3.
        np.setDisplayedValues(days);
        // Blocks focus on the picker's inner text field, so the user can only scroll the choices,
        // not type over the labels.
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        np.setWrapSelectorWheel(false);
        np.setOnValueChangedListener(this);

        // Confirm closes the dialog without reading np.getValue(), so no label on screen changes.
        confirmButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                d.dismiss();
                return true;
            }
        });
        // Cancel also just closes the dialog.
        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                d.dismiss();
                return true;
            }
        });
        d.show();
    }

}
