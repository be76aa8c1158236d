/*
 * Shows a list of patients, each row giving a name and last-active text taken from the patient's
 * "document" object, and sends an exercise to the row the user picks. Tapping a row opens a
 * confirm dialog and puts that patient's PatientID on the exercise JSON. Confirming either posts
 * the exercise directly ("library") or first reads the video file at path, Base64-encodes and
 * uploads it, then adds the returned blob_id as VideoBlobID before posting ("overlay"). The upload
 * task chains into the assign task, and a successful assign opens the profile of the last tapped
 * patient. The click listener and both tasks share exerciseToAssign, selectedPatient and
 * progressDialog, so the spinner is created on the confirm touch before either task can finish.
 */
package com.obbetec.snapchat.adapter;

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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obbetec.snapchat.R;
import com.valtevia.healthsnaps.util.AssignExerciseUtils;
import com.valtevia.healthsnaps.util.TrueVaultBlobUtils;
import com.obbetec.snapchat.view.PatientProfileView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectPatientAdapter extends RecyclerView.Adapter<SelectPatientAdapter.NumberViewHolder> {

    private static final String TAG = ConversationAdapter.class.getSimpleName();

    private int mNumberItems;
    private static int viewHolderCount;

    /**
     * Bound rows and clicks index into this array; filterList swaps it for another one.
     */
    public JSONArray patientList;

    private final ListItemClickListener mOnClickListener;

    /**
     * One object serves every send from this adapter; put replaces only the same key, so fields
     * from an earlier send, such as VideoBlobID, stay on it for later sends.
     */
    private JSONObject exerciseToAssign;
    /**
     * Set on each row click and read by goToProfile when an assign succeeds, so the profile opened
     * is that of the row tapped last.
     */
    private JSONObject selectedPatient;
    private Context mContext;

    private boolean dialogOpen = false;
    /**
     * Created anew on each confirm touch; both tasks dismiss whichever instance this field holds
     * when they finish.
     */
    ProgressDialog progressDialog;
    public SelectPatientAdapter(JSONArray patients, final String exercise, final String fromIntent, final String path, final Context context) {
        patientList = patients;
        mContext = context;
        exerciseToAssign = new JSONObject();
        try {
            // If the string is not valid JSON the exception is ignored and the empty object made
            // above is kept, so a send then carries only the keys put on it later.
            exerciseToAssign = new JSONObject(exercise);

        } catch (JSONException e) {
        }
        // getItemCount reports this cached count, so it must be updated whenever patientList is
        // replaced, as filterList does.
        mNumberItems = patientList.length();
        mOnClickListener = new ListItemClickListener() {
            @Override
            public void onListItemClick(int clickedItemIndex, View v) {
                // A fresh dialog is built on every row click; nothing is reused between clicks.
                final Dialog dialog = new Dialog(context);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.dialog_confirm_send);
                try {
                    selectedPatient = patientList.getJSONObject(clickedItemIndex);
                    // For FirstName "Ana" and LastName "Ruiz" this gives "Ana Ruiz". A missing key
                    // throws, and the catch below returns before the dialog is shown.
                    String name = selectedPatient.getJSONObject("document").getString("FirstName") + " " + selectedPatient.getJSONObject("document").getString("LastName");
                    TextView confirmTextName = dialog.findViewById(R.id.confirmSendText);
                    confirmTextName.setText("Do you want to send message to " + name + "?");
                    exerciseToAssign.put("PatientID", selectedPatient.getJSONObject("document").getString("PatientID"));
                } catch (JSONException e) {
                    Log.d(TAG, "bind: error" + e);
                    return;
                }
                dialogOpen = false;
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        dialogOpen = false;
                    }
                });
                ImageView dialogButton = dialog.findViewById(R.id.confirmSendButton);
                // on touch, close the dialog and send the exercise
                dialogButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // One send for each touch, not one for each of its events.
                        if (event.getAction() != MotionEvent.ACTION_DOWN) {
                            return true;
                        }
                        // Returning true consumes the event, so the button gets no separate click.
                        // The spinner cannot be cancelled and is dismissed by the upload or assign
                        // tasks, or here when the video cannot be opened; a failure shows a toast.
                        dialog.dismiss();
                        progressDialog = new ProgressDialog(context);
                        progressDialog.setMessage("Please wait a moment.");
                        progressDialog.setTitle("Saving Video, Updating Patient Log...");
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.show();
                        progressDialog.setCancelable(false);
                        Log.d(TAG, "onTouch: nana intent" + fromIntent);

                        // The fromIntent string picks the send path: "library" posts the exercise
                        // as it is, while "overlay" uploads the video first and posts from the
                        // upload task.
                        if (fromIntent.equals("library")) {
                            URL assignURL = AssignExerciseUtils.buildUrl();
                            new assignExercise(exerciseToAssign).execute(assignURL);
                        } else if (fromIntent.equals("overlay")) {
                            Log.d(TAG, "onTouch: nana before");
                            InputStream inputStream = null;
                            try {
                                Log.d(TAG, "onTouch: nana path" + path);
                                inputStream = new FileInputStream(path);
                            } catch (Exception e) {
                                Log.d(TAG, "onTouch: nana exception" + e);
                                progressDialog.dismiss();
                                Toast.makeText(context, "Sending failed. Try again.", Toast.LENGTH_SHORT).show();
                                return true;
                            }
                            // The file is read whole into memory in 8192-byte chunks; a
                            // 20,000-byte file takes reads of 8192, 8192 and 3616 bytes, then read
                            // returns -1.
                            byte[] buffer = new byte[8192];
                            int bytesRead;
                            ByteArrayOutputStream output = new ByteArrayOutputStream();

                            try {
                                while ((bytesRead = inputStream.read(buffer)) != -1) {
                                    output.write(buffer, 0, bytesRead);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                            }
                            // NO_WRAP yields one line without newlines; every 3 bytes become 4
                            // characters, so a 3,000,000-byte video becomes a 4,000,000-character
                            // string.
                            String encodedString = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
                            Log.i("Strng", encodedString);
                            URL videoUploadURL = TrueVaultBlobUtils.buildVideoUrl();
                            new postTrueVaultVideo(encodedString).execute(videoUploadURL);
                        }
                        return true;
                    }
                });

                Button cancelButton = dialog.findViewById(R.id.confirmSendCancel);
                // Any touch event, including the first ACTION_DOWN, closes the dialog without
                // sending.
                cancelButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        dialog.dismiss();
                        return true;
                    }
                });
                if (!dialogOpen) {
                    dialog.show();
                    dialogOpen = true;
                }
            }
        };

        // The counter is static, so it counts view holders made by all adapters since the latest
        // one was constructed.
        viewHolderCount = 0;
    }

    @Override
    public NumberViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Context context = viewGroup.getContext();
        int layoutIdForListItem = R.layout.list_item_patient;
        LayoutInflater inflater = LayoutInflater.from(context);
        boolean shouldAttachToParentImmediately = false;

        // RecyclerView attaches the row itself, so the inflater must not attach it to the parent.
        View view = inflater.inflate(layoutIdForListItem, viewGroup, shouldAttachToParentImmediately);
        NumberViewHolder viewHolder = new NumberViewHolder(view);
        Log.i(TAG, "INFLATE VIEWHOLDER " + viewHolderCount);
        viewHolderCount++;
        Log.d(TAG, "onCreateViewHolder: number of ViewHolders created: "
                + viewHolderCount);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(NumberViewHolder holder, int position) {
        Log.d(TAG, "#" + position);
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return mNumberItems;
    }

    /**
     * Replaces the backing array and refreshes every row; the caller builds the filtered array.
     */
    public void filterList(JSONArray filterdNames) {
        patientList = filterdNames;
        mNumberItems = filterdNames.length();
        notifyDataSetChanged();
    }

    class NumberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        TextView listItemNumberView;
        TextView viewHolderIndex;
        TextView listItemName;
        TextView listItemLastActive;

        public NumberViewHolder(View itemView) {
            super(itemView);

            listItemName = itemView.findViewById(R.id.patient_name);
            listItemLastActive = itemView.findViewById(R.id.patient_last_active);
            // A tap on the whole row goes to onClick, which forwards the position to the adapter's
            // listener.
            itemView.setOnClickListener(this);
        }

        /**
         * Takes an integer as input and uses that integer to display the
         * appropriate text within a list item.
         *
         * @param listIndex Position of the item in the list
         */
        void bind(int listIndex) {
            try {
                JSONObject patient = patientList.getJSONObject(listIndex);
                // On a JSONException the text views keep whatever a recycled holder showed before.
                listItemName.setText(patient.getJSONObject("document").getString("FirstName") + " " + patient.getJSONObject("document").getString("LastName"));
                listItemLastActive.setText("Last Active: " + patient.getJSONObject("document").getString("LastActive"));

            } catch (JSONException e) {
                Log.d(TAG, "bind: error" + e);
            }
        }

        @Override
        public void onClick(View v) {
            // This is -1 when the row is no longer in the adapter; getJSONObject(-1) then throws
            // and no dialog is shown.
            int clickedPosition = getAdapterPosition();
            mOnClickListener.onListItemClick(clickedPosition, v);
        }
    }

    public interface ListItemClickListener {
        void onListItemClick(int clickedItemIndex, View view);
    }

    /**
     * Uploads the Base64 video, stores the returned blob_id as VideoBlobID on the shared exercise
     * object, then starts the assignment. A null, empty or unparsable response closes the spinner
     * with a toast and assigns nothing.
     */
    public class postTrueVaultVideo extends AsyncTask<URL, Void, String> {

        private String b64Video;

        public postTrueVaultVideo(String encodedVideo) {
            b64Video = encodedVideo;
        }



        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }

        @Override
        protected String doInBackground(URL... params) {

            URL url = params[0];
            Log.d(TAG, "doInBackground: nana" + url);

            String response = null;
            try {
                // An IOException makes the result null, which onPostExecute reports.
                response = TrueVaultBlobUtils.getResponseFromVideoUrl(url, b64Video, mContext);

            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }


        @Override
        protected void onPostExecute(String response) {

            // An empty string is treated like null: both count as a failed upload.
            if (response != null && !response.equals("")) {
                Log.d(TAG, "onPostExecute: nana" + response);
                try {
                    JSONObject blobObject = new JSONObject(response);
                    // The response must be a JSON object with a string blob_id; a missing key
                    // falls through to the catch and nothing is assigned.
                    exerciseToAssign.put("VideoBlobID", blobObject.getString("blob_id"));
                    // The spinner closes here, so it is not shown while the assign request that
                    // follows runs.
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
     * Passes the patient's ID and the whole patient JSON as extras; if PatientID cannot be read
     * the exception is ignored and no screen opens.
     */
    public void goToProfile(){
        try{
            final String patientID = selectedPatient.getJSONObject("document").getString("PatientID");
            Class<PatientProfileView> destinationActivity = PatientProfileView.class;
            Intent startChildActivityIntent = new Intent(mContext, destinationActivity);
            startChildActivityIntent.putExtra("patientID", patientID);
            startChildActivityIntent.putExtra("patient", selectedPatient.toString());
            mContext.startActivity(startChildActivityIntent);
        }catch (JSONException e){
        }

    }

    /**
     * Posts the exercise object. It keeps the reference it was given, so later changes to
     * exerciseToAssign are visible to it. A non-empty response closes the spinner and opens the
     * profile; any other closes it with a toast.
     */
    public class assignExercise extends AsyncTask<URL, Void, String> {

        private JSONObject exerciseAssign;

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

            // Any non-empty body counts as success; its content is not parsed.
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
