package com.valtevia.healthsnaps.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.valtevia.healthsnaps.R;
import com.valtevia.healthsnaps.util.AssignExerciseUtils;
import com.valtevia.healthsnaps.util.TrueVaultBlobUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link SelectPatientAdapter} exposes a list of patients to a
 * {@link RecyclerView}
 * so that one can be selected to receive an exercise
 */
public class SelectPatientAdapter extends RecyclerView.Adapter<SelectPatientAdapter.NumberViewHolder> {

    private static final String TAG = ConversationAdapter.class.getSimpleName();

    private int mNumberItems;
    private static int viewHolderCount;
    private Context mContext;
    public JSONArray patientList;
    private JSONObject selectedPatient;
    ProgressDialog progressDialog;
    private boolean dialogOpen = false;
    private JSONObject exerciseToAssign;

    final private ListItemClickListener mOnClickListener;

    /**
     * The interface that receives onClick messages.
     */
    public interface ListItemClickListener {
        void onListItemClick(int clickedItemIndex, View v);
    }

    /**
     * Constructor for {@link SelectPatientAdapter}
     * @param patients List of Patients the therapist has
     * @param exerciseString JSON of the exercise to assign
     * @param fromIntent Where the exercise comes from ("library" or "overlay")
     * @param path Path of the video file to upload when coming from the overlay
     * @param context Context used for dialogs and the result
     */
    public SelectPatientAdapter(JSONArray patients, String exerciseString, String fromIntent, String path, Context context ) {
        this.patientList = patients;
        this.mContext = context;
        // Starts as an empty object so that, if exerciseString does not parse, the later put calls
        // still have a non-null object to write into.
        exerciseToAssign = new JSONObject();
        try {
            exerciseToAssign = new JSONObject(exerciseString);
        } catch(JSONException e) {
        }
        // getItemCount returns only this cached count, so it must change whenever patientList
        // changes, as filterList does.
        mNumberItems = patients.length();
        // The listener is built here so it can capture fromIntent, path and context, which are not
        // kept as fields of the adapter.
        mOnClickListener = new ListItemClickListener() {
            @Override
            public void onListItemClick(int clickedItemIndex, View v) {
                final Dialog dialog = new Dialog(context);
                dialog. getWindow(). setBackgroundDrawable(new ColorDrawable(Color. TRANSPARENT)) ;
                dialog.setContentView(R.layout.dialog_confirm_send);
                try {
                    // selectedPatient stays on the adapter because goToProfile reads it after the
                    // network tasks finish, so the patient clicked last is the one returned.
                    selectedPatient = patientList.getJSONObject(clickedItemIndex);
                    String name = selectedPatient.getJSONObject("document").getString("FirstName") + " " + selectedPatient.getJSONObject("document").getString("LastName");
                    TextView confirmTextName = dialog.findViewById(R.id.confirmSendText);
                    confirmTextName.setText("Do you want to send message to " + name + "?");
                    // Each click overwrites PatientID in the one shared exerciseToAssign object
                    // rather than adding another patient.
                    exerciseToAssign.put("PatientID", selectedPatient.getJSONObject("document").getString("PatientID"));
                } catch (JSONException e){
                    Log.d(TAG, "bind: error" + e);
                    return;
                }
                dialogOpen = false;
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialogOpen = false;
                    }
                });
                Button dialogButton = dialog.findViewById(R.id.confirmSendButton);
                dialogButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // One send for each touch, not one for each of its events.
                        if (event.getAction() != MotionEvent.ACTION_DOWN) {
                            return true;
                        }
                        dialog.dismiss();
                        progressDialog = new ProgressDialog(context);
                        progressDialog.setMessage("Please wait a moment.");
                        progressDialog.setTitle("Saving Video, Updating Patient Log...");
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.show();
                        // The spinner cannot be cancelled by the user. It is dismissed when a task
                        // ends, and a failure is also shown in a toast.
                        progressDialog.setCancelable(false);
                        Log.d(TAG, "onTouch: nana intent" + fromIntent);
                        // "library" assigns at once. "overlay" uploads the video first and assigns
                        // only after the blob ID comes back. Any other value shows the spinner and
                        // starts no request.
                        if(fromIntent.equals("library")) {
                            URL assignURL = AssignExerciseUtils.buildUrl();
                            new assignExercise(exerciseToAssign).execute(assignURL);
                        } else if(fromIntent.equals("overlay")) {
                            Log.d(TAG, "onTouch: nana before");
                            InputStream fis = null;
                            try {
                                Log.d(TAG, "onTouch: nana path" + path);
                                fis = new FileInputStream(path);
                            } catch (Exception e) {
                                Log.d(TAG, "onTouch: nana exception" + e);
                                progressDialog.dismiss();
                                Toast.makeText(context, "Sending failed. Try again.", Toast.LENGTH_SHORT).show();
                                return true;
                            }
                            // Reads the whole file into memory in 8192-byte chunks. The Base64
                            // text is about 4/3 the file size, so a 3 MB video becomes roughly a 4
                            // MB string.
                            byte[] buffer = new byte[8192];
                            int bytesRead = 0;
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            try {
                                while ((bytesRead = fis.read(buffer)) != -1) {
                                    output.write(buffer, 0, bytesRead);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try {
                                fis.close();
                            } catch (IOException e) {
                            }
                            // NO_WRAP keeps the encoded video on one line with no newline
                            // characters.
                            String encodedString = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
                            Log.i("Strng",encodedString);
                            URL videoUploadURL = TrueVaultBlobUtils.buildVideoUrl();
                            new postTrueVaultVideo(encodedString).execute(videoUploadURL);
                        }
                        return true;
                    }
                });

                Button cancelButton = dialog.findViewById(R.id.confirmSendCancel);
                cancelButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        dialog.dismiss();
                        return true;
                    }
                });
                if(!dialogOpen) {
                    dialog.show();
                    dialogOpen = true;
                }
            }
        };
        // viewHolderCount is static, so it is shared by every adapter and restarts at zero each
        // time a new one is constructed.
        viewHolderCount = 0;
    }

    class NumberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView viewHolderIndex;
        TextView listItemNumberView;
        TextView listItemName;
        TextView listItemLastActive;

        /**
         * Constructor for our ViewHolder. Within this constructor, we get a reference to our
         * TextViews and set an onClickListener to listen for clicks. Those will be handled in the
         * onClick method below.
         * @param itemView The View that you inflated in
         *                 {@link SelectPatientAdapter#onCreateViewHolder(ViewGroup, int)}
         */
        public NumberViewHolder(View itemView) {
            super(itemView);

            listItemName = itemView.findViewById(R.id.patient_name);
            listItemLastActive = itemView.findViewById(R.id.patient_last_active);

            itemView.setOnClickListener(this);
        }

        /**
         * Shows the name and last activity of the patient at the given position.
         * @param listIndex Position of the item in the list
         */
        void bind(int listIndex) {
            try {
                JSONObject patient = patientList.getJSONObject(listIndex);
                listItemName.setText(patient.getJSONObject("document").getString("FirstName") + " " + patient.getJSONObject("document").getString("LastName"));
                listItemLastActive.setText("Last Active: " + patient.getJSONObject("document").getString("LastActive"));
            } catch (JSONException e){
                Log.d(TAG, "bind: error" + e);
            }

        }

        /**
         * This gets called by the child views during a click. We fetch the position that has been
         * clicked, and then call the onClick handler of this
         * {@link SelectPatientAdapter}
         * @param v The View that was clicked
         */
        @Override
        public void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the item is being
            // removed or the data is changing. The lookup in the listener then throws a
            // JSONException, which is logged, and no dialog is shown.
            int clickedPosition = getAdapterPosition();
            mOnClickListener.onListItemClick(clickedPosition, v);
        }
    }

    /**
     * This gets called when each new ViewHolder is created. This happens when the RecyclerView
     * is laid out. Enough ViewHolders will be created to fill the screen and allow for scrolling.
     *
     * @param viewGroup The ViewGroup that these ViewHolders are contained within.
     * @param viewType  If your RecyclerView has more than one type of item (which ours doesn't) you
     *                  can use this viewType integer to provide a different layout. See
     *                  {@link RecyclerView.Adapter#getItemViewType(int)}
     *                  for more details.
     * @return A new NumberViewHolder that holds the View for each list item
     */
    @Override
    public NumberViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Context context = viewGroup.getContext();
        int layoutIdForListItem = R.layout.list_item_patient;
        LayoutInflater inflater = LayoutInflater.from(context);
        // RecyclerView attaches item views itself. The parent is passed only so the item's layout
        // params are resolved.
        boolean shouldAttachToParentImmediately = false;

        View view = inflater.inflate(layoutIdForListItem, viewGroup, shouldAttachToParentImmediately);
        NumberViewHolder viewHolder = new NumberViewHolder(view);

        Log.i(TAG, "INFLATE VIEWHOLDER " + viewHolderCount);

        viewHolderCount++;
        Log.d(TAG, "onCreateViewHolder: number of ViewHolders created: " + viewHolderCount);
        return viewHolder;
    }

    /**
     * OnBindViewHolder is called by the RecyclerView to display the data at the specified
     * position. In this method, we update the contents of the ViewHolder to display the patient
     * at this particular position, using the "position" argument that is conveniently
     * passed into us.
     *
     * @param holder   The ViewHolder which should be updated to represent the contents of the
     *                 item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(NumberViewHolder holder, int position) {
        Log.d(TAG, "#" + position);
        holder.bind(position);
    }


    /**
     * This method simply returns the number of items to display. It is used behind the scenes
     * to help layout our Views and for animations.
     *
     * @return The number of items available in our list
     */
    @Override
    public int getItemCount() {
        return mNumberItems;
    }

    /**
     * Swaps the list and the count together before notifying. Later clicks index into this
     * filtered array, which is used as given.
     */
    public void filterList(JSONArray filterdNames) {
        patientList = filterdNames;
        mNumberItems = filterdNames.length();
        notifyDataSetChanged();
    }

    /**
     * Returns the selected patient to the calling Activity with result code 1 and finishes it.
     * mContext must be an Activity and a patient must already have been clicked. On a
     * JSONException the Activity stays open.
     */
    public void goToProfile() {

        try {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("patientID", selectedPatient.getJSONObject("document").getString("PatientID"));
            resultIntent.putExtra("patient", selectedPatient.toString());
            ((Activity)mContext).setResult(1, resultIntent);
            ((Activity)mContext).finish();

        } catch(JSONException e) {

        }
    }

    /**
     * Uploads the Base64 video. A non-empty response supplies blob_id and then starts
     * assignExercise, so assignment follows only a successful upload. Any other response ends the
     * chain here, closing the spinner with a toast.
     */
    public class postTrueVaultVideo extends AsyncTask<URL, Void, String> {
        private String b64Video;
        public postTrueVaultVideo(String encodedVideo) { b64Video = encodedVideo;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(URL... params) {
            URL url = params[0];
            String response = null;
            Log.d(TAG, "doInBackground: nana" + url);
            try {
                // Runs off the main thread. An IOException leaves the result null, which
                // onPostExecute reports.
                response = TrueVaultBlobUtils.getResponseFromVideoUrl(url, b64Video, mContext);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }
        @Override
        protected void onPostExecute(String response) {
            if (response != null && !response.equals("")) {
                Log.d(TAG, "onPostExecute: nana" + response);
                try {
                    JSONObject blobObject = new JSONObject(response);
                    // VideoBlobID must be in the object before assignExercise starts, because that
                    // task sends the object as it stands.
                    exerciseToAssign.put("VideoBlobID", blobObject.getString("blob_id"));
                    progressDialog.dismiss();
                    URL assignURL = AssignExerciseUtils.buildUrl();
                    new assignExercise(exerciseToAssign).execute(assignURL);
                } catch (JSONException e) {
                    progressDialog.dismiss();
                    Toast.makeText(mContext, "Sending failed. Try again.", Toast.LENGTH_SHORT).show();
                }
            } else {
                progressDialog.dismiss();
                Toast.makeText(mContext, "Sending failed. Try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts the exercise JSON. On a non-empty response it closes the spinner and hands the patient
     * back through goToProfile; otherwise it closes the spinner with a toast.
     */
    public class assignExercise extends AsyncTask<URL, Void, String> {

        private JSONObject exerciseAssign;

        /**
         * Keeps a reference to the object passed in, so anything put into exerciseToAssign before
         * doInBackground runs is sent as well.
         */
        public assignExercise(JSONObject exercise) {
            exerciseAssign = exercise;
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
                Log.d(TAG, "doInBackground: caca " + exerciseAssign);
                response = AssignExerciseUtils.getResponseFromHttpUrl(url, exerciseAssign);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            if (response != null && !response.equals("")) {
                progressDialog.dismiss();

                goToProfile();
            } else {
                progressDialog.dismiss();
                Toast.makeText(mContext, "Sending failed. Try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }


}
