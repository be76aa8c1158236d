/*
 * Activity that shows one exercise, passed as JSON in the launching intent's "exercise" extra, and
 * lets the user adjust its name, reps, sets, hold time and frequency. In onCreate the "document"
 * object is read once. A VideoBlobID starts a getVideo task that fetches a base64 payload, writes
 * it to a file and plays it, while a Video value is streamed as a URI. Each edit opens a fresh
 * Dialog whose confirm handler writes the chosen value into a TextView. Those TextViews are the
 * only place edits are kept, since nothing here writes them back into exerciseObject. The save and
 * days dialogs only close when touched.
 */
package com.valtevia.healthsnaps.view;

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
import android.view.ViewGroup;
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

import com.valtevia.healthsnaps.BaseActivity;
import com.valtevia.healthsnaps.R;
import com.valtevia.healthsnaps.util.GetExerciseUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class EditHepView extends BaseActivity implements NumberPicker.OnValueChangeListener{

    private static final String TAG = OverlayView.class.getSimpleName();
    /**
     * Parsed intent extra; every field shown on screen is read from its nested "document" object.
     */
    private JSONObject exerciseObject;
    private ImageView closeIcon;
    private TextView nameText;

    private EditText editName;
    private LinearLayout nameLayout;
    private ImageView saveIcon;
    private ImageView textIcon;
    private ImageView daysIcon;
    private ImageView repsIcon;
    private ImageView setsIcon;
    private ImageView frequecyIcon;
    private ImageView holdIcon;
    private ImageView sendIcon;

    private TextView repsText;
    private TextView setsText;
    private TextView holdText;
    private TextView frequencyText;

    /**
     * Upper bound for the reps, sets and frequency pickers, so each offers 0 through 100
     * inclusive.
     */
    private static final int NUM_LIST_ITEMS = 100;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_edit_hep);
        // Views can only be looked up after setContentView has inflated the layout; before it
        // findViewById returns null.
        this.nameText = findViewById(R.id.editHepNameText);
        this.nameLayout = findViewById(R.id.editHepNameLayout);
        this.holdText = findViewById(R.id.editHepHoldText);
        this.holdIcon = findViewById(R.id.editHepHoldIcon);
        this.repsText = findViewById(R.id.editHepRepsText);
        this.frequencyText = findViewById(R.id.editHepFrequencyText);



        this.closeIcon = findViewById(R.id.closeEditHepIcon);
        this.closeIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EditHepView.this.finish();
            }
        });

        Intent intentThatStartedThisActivity = getIntent();
        // The empty default keeps the field non-null if the extra is not valid JSON. Later reads
        // of "document" then throw JSONException and land in the catch blocks instead of failing
        // on null.
        this.exerciseObject = new JSONObject();
        try {
            this.exerciseObject = new JSONObject(intentThatStartedThisActivity.getStringExtra("exercise"));
            Log.d(TAG, "onCreate: dada" + exerciseObject);
            final VideoView videoview = findViewById(R.id.editHepVideoBackground);
            // getJSONObject("document") throws if the key is absent, which jumps to the catch
            // below and skips the Video branch too. Both the has check and the empty-string check
            // must pass before a fetch starts.
            if(this.exerciseObject.getJSONObject("document").has("VideoBlobID") &&
                    !this.exerciseObject.getJSONObject("document").getString("VideoBlobID").equals("")){
                String videoBlobId = this.exerciseObject.getJSONObject("document").getString("VideoBlobID");
                URL getVideoURL = GetExerciseUtils.buildUrl(videoBlobId);
                // The request runs on an AsyncTask worker thread; getVideo calls startVideo from
                // there, and startVideo posts the playback steps back to the UI thread.
                new getVideo().execute(getVideoURL);
            }

            // A document may carry both VideoBlobID and Video. Both then configure the same
            // VideoView, and whichever source is set last replaces the other.
            if(this.exerciseObject.getJSONObject("document").has("Video") &&
                    !this.exerciseObject.getJSONObject("document").getString("Video").equals("")){
                // The Video string is used directly as a stream URI with a media controller. Only
                // this path turns on looping, in onPrepared below.
                Uri uri = Uri.parse(this.exerciseObject.getJSONObject("document").getString("Video"));
                Log.d(TAG, "onCreate: nana " + uri);
                MediaController mediaCtrl = new MediaController(this);
                mediaCtrl.setMediaPlayer(videoview);
                videoview.setMediaController(mediaCtrl);
                videoview.setVideoURI(uri);
                videoview.requestFocus();
                videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    // Close the progress bar and play the video
                    public void onPrepared(MediaPlayer mp) {
                        Log.d(TAG, "onPrepared: wawa1");
                        mp.setLooping(true);
                        ProgressBar loading = findViewById(R.id.editHepLoading);
                        loading.setVisibility(View.INVISIBLE);
                        videoview.start();
                    }
                });
            }

        } catch (JSONException e) {
            Log.d(TAG, "onCreate: error nana " + e);
        }

        // Save icon opens a transparent dialog built from dialog_save_video.
        this.saveIcon = findViewById(R.id.editHepSaveIcon);
        this.saveIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                final Dialog dialog = new Dialog(EditHepView.this);
                // remove the background frame
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Include dialog_save_video.xml file
                dialog.setContentView(R.layout.dialog_save_video);

                // if button is touched, close the custom dialog
                Button dialogButton = dialog.findViewById(R.id.saveVideoButton);
                // Returning true consumes the touch, and onTouch fires on the first motion event
                // (ACTION_DOWN), so the dialog closes on press rather than on a full click.
                dialogButton.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, final MotionEvent event) {
                        dialog.dismiss();

                        return true;
                    }
                });
                Button cancelButton = dialog.findViewById(R.id.saveVideoCancel);
                cancelButton.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, final MotionEvent event) {
                        dialog.dismiss();
                        return true;
                    }
                });

                dialog.show();
            }
        });

        // Each of these icon listeners only opens the matching editing dialog, defined further
        // down.
        this.textIcon = findViewById(R.id.editHepTextIcon);
        this.textIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showNameEdit();
            }
        });

        this.daysIcon = findViewById(R.id.editHepDaysIcon);
        this.daysIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDaysPicker();
            }
        });

        this.repsIcon = findViewById(R.id.editHepRepsIcon);
        this.repsIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showRepsPicker();
            }
        });
        this.setsText = findViewById(R.id.editHepSetsText);
        this.setsIcon = findViewById(R.id.editHepSetsIcon);
        this.setsIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showSetsPicker();
            }
        });

        // holdIcon was already looked up near the top of onCreate, so only its listener is
        // attached here.
        this.holdIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showHoldPicker();
            }
        });

        this.frequecyIcon = findViewById(R.id.editHepFrequencyIcon);
        this.frequecyIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showFrequencyPicker();
            }
        });

        // getString throws on a missing key and skips every later field. Name, Reps, Sets, Hold and
        // Frequency fill in this order, and nameLayout is shown only when Name exists.
        try {
            this.nameText.setText(this.exerciseObject.getJSONObject("document").getString("Name"));
            this.nameLayout.setVisibility(View.VISIBLE);
            this.repsText.setText(this.exerciseObject.getJSONObject("document").getString("Reps"));
            this.setsText.setText(this.exerciseObject.getJSONObject("document").getString("Sets"));
            this.holdText.setText(this.exerciseObject.getJSONObject("document").getString("Hold"));
            this.frequencyText.setText(this.exerciseObject.getJSONObject("document").getString("Frequency"));
        } catch (JSONException e) {

        }

    }

    /**
     * Every picker registers this activity as its listener, but the value is only logged. Confirm
     * handlers read the picker with getValue instead.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        Log.i("value is", "" + newVal);
    }

    /**
     * Turns a blob URL into a playing video: doInBackground fetches the response and hands it to
     * startVideo on the worker thread, so decoding and file writing stay off the UI thread.
     */
    public class getVideo extends AsyncTask<URL, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(URL... params) {

            // Only the first URL is used; onCreate always executes the task with exactly one.
            URL url = params[0];
            String response = null;
            try {
                // The activity is passed as the Context the utility needs for the request.
                response = GetExerciseUtils.getResponseFromHttpUrl(url, EditHepView.this);
                Log.d(TAG, "doInBackground: dada " + response);
                startVideo(response);
            } catch (IOException | IllegalArgumentException e) {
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
     * Decodes a base64 video payload, writes it to the app's external files directory and plays it
     * from there. It runs on the getVideo worker thread, so every VideoView change below is posted
     * with runOnUiThread.
     */
    public void startVideo(String encodedString){
        final VideoView videoview = findViewById(R.id.editHepVideoBackground);
        videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {

            }
        });
        Log.d(TAG, "startVideo: sasa " + encodedString);
        // Strip an optional data-URL prefix before decoding the base64 payload
        String[] parts = encodedString.split("base64,");
        String base64Text;

        // Example: "data:video/mp4;base64,<payload>" splits into two parts and part [1] is used.
        // Text without the marker stays as one part and is used whole.
        if(parts.length > 1){
            base64Text = parts[1];
        }else{
            base64Text = parts[0];
        }
        Log.d(TAG, "startVideo: dada" + base64Text);

        // Text that is not valid base64 makes decode throw IllegalArgumentException, which
        // getVideo catches.
        byte[] decodedBytes = Base64.decode(base64Text, Base64.DEFAULT);

        // getExternalFilesDir(null) is the app-specific external directory and may be null when
        // storage is unavailable. The path then becomes "null/video.mp4", the stream fails to
        // open, and the catch below returns.
        File dir = this.getExternalFilesDir(null);

        try{
            // Each fetch writes to the same video.mp4, replacing the previous exercise's file.
            FileOutputStream out = new FileOutputStream(dir + "/video.mp4");
            try {
                out.write(decodedBytes);
            } finally {
                // Closing in finally releases the file even when write throws.
                out.close();
            }
        }catch (Exception e){
            // Any write failure stops here, before playback is posted, so the loading spinner
            // stays visible.
            Log.e("Error", e.toString());
            return;
        }


        // VideoView may only be changed on the UI thread, while this method runs on the AsyncTask
        // worker.
        runOnUiThread(new Runnable() {
            public void run(){
                videoview.setVideoPath(dir + "/" + "video.mp4");
                // The file-based video plays without controls and, unlike the Video URI branch,
                // without looping.
                videoview.setMediaController(null);
                videoview.requestFocus();
                videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    // Close the progress bar and play the video
                    public void onPrepared(MediaPlayer mp) {
                        Log.d(TAG, "onPrepared: wawa2");
                        ProgressBar loading = findViewById(R.id.editHepLoading);
                        loading.setVisibility(View.INVISIBLE);
                        videoview.start();
                    }
                });
            }
        });

    }

    /**
     * Hides the name row while the edit dialog is open. The dismiss listener shows it again only
     * if the field is non-empty, so clearing the name leaves the row hidden and nameText
     * unchanged.
     */
    public void showNameEdit(){
        nameLayout.setVisibility(View.INVISIBLE);
        final Dialog d = new Dialog(this);
        d.setContentView(R.layout.dialog_edit_name);
        // Full width with wrapped height lets the name field span the screen.
        d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Clearing the dim flag keeps the video behind the dialog fully visible.
        d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The dialog's EditText, under the id the other screens' name dialogs use too.
        editName = d.findViewById(R.id.editNameText);
        // Opens the keyboard with the dialog so the user can type at once.
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // Prefills the field with the current name so an edit starts from it rather than from
        // blank.
        if(nameText.length() > 0){
            this.editName.setText(this.nameText.getText());
        }

        d.show();
        editName.requestFocus();
        // Registering after show is enough, because dismissal only happens later through user
        // action.
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if(editName.getText().length()> 0){
                    nameText.setText(editName.getText());
                    nameLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Builds a fresh dialog on every call. The picker is not preset from repsText, so it opens at
     * its default value rather than the current reps.
     */
    public void showRepsPicker(){
        final Dialog d = new Dialog(this);
        d.setTitle("Reps");
        d.setContentView(R.layout.dialog_reps_picker);
        Button confirmButton = d.findViewById(R.id.repsPickerConfirm);
        Button cancelButton = d.findViewById(R.id.repsPickerCancel);
        final NumberPicker np = d.findViewById(R.id.repsNumberPicker);
        // With the range 0..100 and wrapping off, scrolling stops at both ends instead of cycling
        // from 100 back to 0.
        np.setMaxValue(NUM_LIST_ITEMS);
        np.setMinValue(0);
        np.setWrapSelectorWheel(false);
        np.setOnValueChangedListener(this);
        confirmButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                // Confirm stores the picked number as decimal text, e.g. 12 becomes "12", then
                // closes the dialog.
                repsText.setText(String.valueOf(np.getValue()));
                d.dismiss();

                return true;
            }
        });
        cancelButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, final MotionEvent event) {
                d.dismiss();
                return true;
            }
        });

        d.show();

    }

    /**
     * Same flow as showRepsPicker, with its own layout and ids, writing the result into setsText.
     */
    public void showSetsPicker(){
        final Dialog d = new Dialog(this);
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
            public boolean onTouch(View v, final MotionEvent event) {
                setsText.setText(String.valueOf(np.getValue()));
                d.dismiss();

                return true;
            }
        });
        cancelButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, final MotionEvent event) {
                d.dismiss();
                return true;
            }
        });

        d.show();

    }

    /**
     * Same flow as showRepsPicker, writing the picked count into frequencyText.
     */
    public void showFrequencyPicker(){
        final Dialog d = new Dialog(this);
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
            public boolean onTouch(View v, final MotionEvent event) {
                // Stores the picked value as plain text.
                frequencyText.setText(String.valueOf(np.getValue()));
                d.dismiss();

                return true;
            }
        });
        cancelButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, final MotionEvent event) {
                d.dismiss();
                return true;
            }
        });

        d.show();

    }

    /**
     * holdText holds a total number of seconds. The dialog splits it across a minutes picker and a
     * seconds picker, each 0..59, so the largest value it can produce is 59*60+59 = 3599.
     */
    public void showHoldPicker(){
        final Dialog d = new Dialog(this);
        d.setTitle("Hold");
        d.setContentView(R.layout.dialog_hold_picker);
        Button confirmButton = d.findViewById(R.id.holdPickerConfirm);
        Button cancelButton = d.findViewById(R.id.holdPickerCancel);
        final NumberPicker minutePicker = d.findViewById(R.id.holdMinutesPicker);
        minutePicker.setMaxValue(59);
        minutePicker.setMinValue(0);
        minutePicker.setWrapSelectorWheel(false);
        minutePicker.setOnValueChangedListener(this);

        final NumberPicker secondPicker = d.findViewById(R.id.holdSecondsPicker);
        secondPicker.setMaxValue(59);
        secondPicker.setMinValue(0);
        secondPicker.setWrapSelectorWheel(false);
        secondPicker.setOnValueChangedListener(this);

        // Precondition: a non-empty holdText must be an integer string, since parseInt throws
        // NumberFormatException otherwise. Example: "125" gives 125/60 = 2 minutes and 125%60 = 5
        // seconds.
        if (!this.holdText.getText().toString().equals("")){
            int totalSecond = Integer.parseInt(this.holdText.getText().toString());
            int minutes = totalSecond/60;
            int seconds = totalSecond%60;
            minutePicker.setValue(minutes);
            secondPicker.setValue(seconds);
        }


        confirmButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                // Recombines the two pickers into seconds. Example: 2 minutes and 5 seconds gives
                // 5 + 2*60 = 125.
                holdText.setText(String.valueOf(secondPicker.getValue() + minutePicker.getValue()*60));
                d.dismiss();

                return true;
            }
        });
        cancelButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, final MotionEvent event) {
                d.dismiss();
                return true;
            }
        });

        d.show();

    }

    /**
     * Offers three schedule labels on picker values 0..2. Confirm only closes the dialog; the
     * chosen value is not read or stored anywhere.
     */
    public void showDaysPicker(){
        final Dialog d = new Dialog(this);
        d.setTitle("Days");
        d.setContentView(R.layout.dialog_days_picker);
        Button confirmButton = d.findViewById(R.id.daysPickerConfirm);
        Button cancelButton = d.findViewById(R.id.daysPickerCancel);
        final NumberPicker np = d.findViewById(R.id.daysNumberPicker);
        String[] days = new String[3];
        days[0] = "Everyday";
        days[1] = "Weekdays";
        days[2] = "Every other day";
        // The maximum must equal days.length - 1, because setDisplayedValues needs one label for
        // each value in the range.
        np.setMaxValue(days.length -1);
        np.setMinValue(0);
        np.setDisplayedValues(days);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so the
        // labels can only be scrolled, not typed over.
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        np.setWrapSelectorWheel(false);
        np.setOnValueChangedListener(this);
        confirmButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, final MotionEvent event) {

                d.dismiss();

                return true;
            }
        });
        cancelButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, final MotionEvent event) {
                d.dismiss();
                return true;
            }
        });

        d.show();

    }

}
