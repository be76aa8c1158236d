/*
 * A bound service that keeps in-memory JSON lists of patients, messages, hep documents and library
 * videos, filled by AsyncTask inner classes that fetch from URLs built by the utility classes.
 * Clients bind, get the instance through MyBinder.getService, and start loads with setUpService,
 * getAllPatients, messageQuery or hepQuery. Each load ends on the main thread by replacing its
 * list and sending a local broadcast ("patient-list-loaded", "message-list-loaded",
 * "hep-list-loaded", "library-list-loaded"). Clients should wait for that broadcast before reading
 * through the index and length accessors. currentPatientID and currentHepToDelete hand a value to
 * the next task created, which copies it when it is constructed. editPatient, removePatient and
 * updateLibraryLocal change only the cached lists, while deleteHep also sends the change to the
 * server.
 */
package com.obbetec.snapchat;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import com.valtevia.healthsnaps.util.DeleteHepUtils;
import com.valtevia.healthsnaps.util.HepUtils;
import com.valtevia.healthsnaps.util.LibraryUtils;
import com.valtevia.healthsnaps.util.MessageUtils;
import com.valtevia.healthsnaps.util.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Patient Service is a bound service
 * It is used to query, update and share the patients
 */
public class PatientService extends Service {
    private String TAG = "TestService";
    /**
     * Written by messageQuery and hepQuery just before they create a task, which copies it in its
     * field initializer.
     */
    private String currentPatientID;

    /**
     * The same binder instance is handed to every client that binds.
     */
    private IBinder myBinder = new MyBinder();

    /**
     * Entries have the shape {"documentID": ..., "document": {...decoded fields...}}, built in
     * getPatients; messageList and hepList use the same shape.
     */
    public JSONArray patientList;
    public JSONArray messageList;
    public JSONArray hepList;
    /**
     * Unlike the other lists, entries here are the raw server objects, read directly for
     * "SnapVideoID" and "Name".
     */
    public JSONArray libraryList;
    /**
     * Set by deleteHep and read only by the deleteTruevaultHep task created right after it.
     */
    public JSONObject currentHepToDelete;
    public boolean updateMessageList;
    public boolean updatePatientList;

    /**
     * All lists start empty rather than null, so the length accessors return 0 before any fetch
     * has finished.
     */
    public PatientService(){
        Log.d(TAG, "PatientService: session in");
        patientList = new JSONArray();
        messageList = new JSONArray();
        hepList = new JSONArray();
        libraryList = new JSONArray();
    }

    /**
     * Used to query the patients and the library items
     */
    public void setUpService() {
        // Both flags are reset to false on each setup call.
        updateMessageList = false;
        updatePatientList = false;
        // Builds the urls for the patients and the library
        URL patientUrl = NetworkUtils.buildUrl();
        URL libraryURL = LibraryUtils.buildUrl();
        // Queries for patients and library items respectively
        new getPatients().execute(patientUrl);
        // The two tasks finish independently and may complete in either order; each announces
        // itself with its own broadcast.
        new getLibrary().execute(libraryURL);
    }

    /**
     * Reloads only the patients; the library list is left as it is.
     */
    public void getAllPatients(){
        URL patientUrl = NetworkUtils.buildUrl();
        new getPatients().execute(patientUrl);
    }

    /**
     * If a user edits a patient then this updates our local copy of the patient
     */
    public void editPatient(JSONObject patientToEdit){
        // Matches on document.PatientID and does not stop at the first hit, so every entry with
        // that ID is replaced. An entry missing either key is skipped because its JSONException is
        // swallowed. If nothing matches, the edit is not added.
        for(int i=0; i<patientList.length(); i++){
            try{
                if(patientList.getJSONObject(i).getJSONObject("document").getString("PatientID").equals(patientToEdit.getJSONObject("document").getString("PatientID"))){
                    // put at an existing index replaces in place, so list order and length stay
                    // the same.
                    patientList.put(i, patientToEdit);
                }
            } catch (JSONException e) {}
        }
    }

    /**
     * If a user deletes a patient then this removes the patient from our local copy
     */
    public void removePatient(String patientID){
        // Only the first entry with the ID is removed. Returning right away also avoids stepping
        // over the element that shifts into index i.
        for(int i=0; i<patientList.length(); i++){
            try{
                if(patientList.getJSONObject(i).getJSONObject("document").getString("PatientID").equals(patientID)){
                    patientList.remove(i);
                    return;
                }
            } catch (JSONException e) {}
        }
    }

    /**
     * Updates the name of a library video in our local copy
     */
    public void updateLibraryLocal(String libraryVideoID, String newName){
        // Library entries have no "document" wrapper, so SnapVideoID is read at the top level.
        for(int i=0; i<libraryList.length(); i++){
            try{
                JSONObject libraryVideo = libraryList.getJSONObject(i);
                if(libraryVideo.getString("SnapVideoID").equals(libraryVideoID)){
                    // The object is changed in place, so anyone already holding this entry or the
                    // list sees the new name.
                    libraryVideo.put("Name", newName);
                    return;
                }
            } catch (JSONException e) {}
        }
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate called");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind done");
        return myBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "unbind done");
        // Returning false means onRebind is not called when clients bind again later.
        return false;

    }

    /**
     * A plain Binder subclass, so the direct service reference works only for clients in the same
     * process.
     */
    public class MyBinder extends Binder {
        public PatientService getService() { //Return this service so clients can call public methods
            return PatientService.this;
        }
    }

    // Methods to get patients, messages, heps, and library items
    public JSONObject getPatientByIndex(int i){
        // Returns null when i is out of range, because JSONArray.get throws JSONException and the
        // catch keeps object null.
        JSONObject object = null;
        try {
            object = (JSONObject) patientList.get(i);
        } catch (JSONException e) {
            Log.d(TAG, "getPatientByIndex: error" + e);
        }
        return object;
    }

    public JSONObject getMessageByIndex(int i){
        JSONObject object = null;
        try {
            object = (JSONObject) messageList.get(i);
        } catch (JSONException e) {
            Log.d(TAG, "getPatientByIndex: error" + e);
        }
        return object;
    }

    public JSONObject getHepByIndex(int i){
        JSONObject object = null;
        try {
            object = (JSONObject) hepList.get(i);
        } catch (JSONException e) {
            Log.d(TAG, "getPatientByIndex: error" + e);
        }
        return object;
    }

    public JSONObject getLibraryItemByIndex(int i){
        JSONObject object = null;
        try {
            object = (JSONObject) libraryList.get(i);
        } catch (JSONException e) {
            Log.d(TAG, "getPatientByIndex: error" + e);
        }
        return object;
    }

    /**
     * Counts patientList. It is paired with getPatientByIndex so callers can walk the list.
     */
    public int getListLength(){
        Log.d(TAG, "patientList: length" + patientList.length());
        return patientList.length();
    }

    public int getMessageListLength(){
        Log.d(TAG, "patientList: length" + patientList.length());
        return messageList.length();
    }

    public int getHepLength(){
        Log.d(TAG, "patientList: length" + hepList.length());
        return hepList.length();
    }

    public int getLibraryLength(){
        Log.d(TAG, "patientList: length" + libraryList.length());
        return libraryList.length();
    }

    /**
     * Each fetch assigns a new array to these fields, so a reference obtained earlier stops
     * seeing later loads.
     */
    public JSONArray getPatientList(){
        Log.d(TAG, "patientList: length" + patientList.length());
        return patientList;
    }

    public JSONArray getMessageList(){
        Log.d(TAG, "patientList: length" + patientList.length());
        return messageList;
    }

    public JSONArray getHepList(){
        Log.d(TAG, "patientList: length" + hepList.length());
        return hepList;
    }

    public JSONArray getLibraryList(){
        Log.d(TAG, "patientList: length" + libraryList.length());
        return libraryList;
    }

    public void methodOne(){
    }

    public void methodTwo(){
        Log.d(TAG, "methodTwo: yo");
    }

    // The following methods query for messages and h&ps of a patient
    // and delete a h&p document
    public void messageQuery(URL url, String patientID){
        // The task takes its own copy of currentPatientID when it is created, so a second query
        // does not change the ID of the first.
        currentPatientID = patientID;
        new getMessages().execute(url);
    }

    public void hepQuery(URL url, String patientID){
        currentPatientID = patientID;
        new getHep().execute(url);
    }

    /**
     * position indexes hepList as last loaded by getHep. An out-of-range position or a missing
     * "document"/"documentID" key is caught silently, and then nothing is sent.
     */
    public void deleteHep(int position){
        try {
            // The flag is set on the cached entry itself, so it stays in hepList with Deleted true
            // until the next hepQuery replaces the list.
            JSONObject hepToDelete = hepList.getJSONObject(position);
            // This sets the "Deleted" property of the document to true
            hepToDelete.getJSONObject("document").put("Deleted", true);
            // The background task takes its own copy of this field when it is created.
            currentHepToDelete = hepToDelete;
            Log.d(TAG, "deleteHep: " + hepToDelete);
            // Sends the document marked as deleted to the server
            URL deleteHepURL = DeleteHepUtils.buildUrl(hepToDelete.getString("documentID"));
            new deleteTruevaultHep().execute(deleteHepURL);
        } catch (JSONException e) {
        }
    }

    /**
     * Empties the app-specific external files directory. File.delete removes files and empty
     * directories only, so non-empty subdirectories stay, and each delete result is ignored.
     */
    public void deleteAllVideos(){
        File dir = getExternalFilesDir(null);
        if (dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                new File(dir, children[i]).delete();
            }
        }
    }

    // The following inner classes run the server requests in the background
    public class deleteTruevaultHep extends AsyncTask<URL, Void, String> {
        // Taken when the task is created, so a later deleteHep cannot change the entry sent.
        private final JSONObject currentHepToDelete = PatientService.this.currentHepToDelete;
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
                // Sends the copied, flagged entry. An IOException leaves response null.
                response = DeleteHepUtils.getResponseFromHttpUrl(url, currentHepToDelete, PatientService.this);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            // The response is not acted on and no broadcast is sent, so callers get no completion
            // signal for a delete.
            if (response != null && !response.equals("")) {
            }
        }
    }

    public class getLibrary extends AsyncTask<URL, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(URL... params) {
            URL url = params[0];
            String response = null;
            try {
                // Unlike the other fetches, this request takes no patient ID or service context.
                response = LibraryUtils.getResponseFromHttpUrl(url);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            if (response != null && !response.equals("")) {
                try {
                    // The library response is expected to be a top-level JSON array, not the
                    // data.documents object the other tasks parse. A malformed body throws here,
                    // before libraryList is touched, so the previous list survives.
                    JSONArray obj = new JSONArray(response);
                    Log.d(TAG, "getLibrary obj: " + obj);
                    // Elements are copied one by one into a fresh array that then holds the whole
                    // response.
                    libraryList = new JSONArray();
                    for(int i=0; i<obj.length(); i++){
                        libraryList.put(obj.get(i));
                    }

                    // This sends a broadcast saying that the library list is loaded
                    Log.d(TAG, "getLibrary: " + libraryList);

                    Intent intent = new Intent("library-list-loaded");
                    LocalBroadcastManager.getInstance(PatientService.this).sendBroadcast(intent);

                } catch (Throwable t) {
                    Log.e(TAG, "getLibrary: ", t);
                    Log.e("My App", "Could not parse malformed JSON: \"" + response + "\"");
                }

            }
        }
    }

    public class getHep extends AsyncTask<URL, Void, String> {
        // Taken when the task is created, so a later query cannot change the patient fetched.
        private final String currentPatientID = PatientService.this.currentPatientID;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(URL... params) {
            URL url = params[0];
            String response = null;
            try {
                // The patient ID comes from this task's own copy, not the service field.
                response = HepUtils.getResponseFromHttpUrl(url, currentPatientID, PatientService.this);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            // The list is cleared before the response is checked, so a failed or empty request
            // leaves hepList empty with no broadcast sent.
            hepList = new JSONArray();
            if (response != null && !response.equals("")) {
                try {
                    JSONObject fullDoc;
                    JSONObject docData;
                    JSONObject theDoc;

                    // Expected shape:
                    // {"data":{"documents":[{"document_id":"d1","document":"<Base64 text>"},
                    // ...]}}.
                    JSONObject obj = new JSONObject(response);
                    Log.d(TAG, "getHep obj: " + obj);
                    JSONObject data = obj.getJSONObject("data");
                    Log.d(TAG, "getHep data: " + data);
                    JSONArray docs = data.getJSONArray("documents");
                    Log.d(TAG, "getHep docs: " + docs);
                    for(int i=0; i<docs.length(); i++){
                        fullDoc = (JSONObject) docs.get(i);
                        // Each "document" value is Base64 text of a JSON object. It is decoded to
                        // bytes, turned into a String and parsed, so {"document_id":"d1",
                        // "document":<encoded {"PatientID":"p1"}>} becomes
                        // {"documentID":"d1","document":{"PatientID":"p1"}}.
                        docData = new JSONObject(new String(Base64.decode(fullDoc.getString("document"), Base64.DEFAULT)));
                        theDoc = new JSONObject().put("documentID", fullDoc.getString("document_id")).put("document", docData);
                        hepList.put(theDoc);
                    }
                    Log.d(TAG, "getHep: " + hepList);

                    // this sends a broadcast to anyone listening for hep-list-loaded
                    Intent intent = new Intent("hep-list-loaded");
                    LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);

                } catch (Throwable t) {
                    // A failure on any document stops the loop. Entries added before it stay in
                    // hepList and no broadcast is sent.
                    Log.e(TAG, "getMessages: ", t);
                    Log.e("My App", "Could not parse malformed JSON: \"" + response + "\"");
                }

            }
        }
    }

    public class getMessages extends AsyncTask<URL, Void, String> {
        // Taken when the task is created, so a later query cannot change the patient fetched.
        private final String currentPatientID = PatientService.this.currentPatientID;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(URL... params) {
            URL url = params[0];
            String response = null;
            try {
                // Runs off the main thread with this task's copy of the patient ID.
                response = MessageUtils.getResponseFromHttpUrl(url, currentPatientID, PatientService.this);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            // Cleared before the check, so a null or empty response leaves no messages and sends
            // no broadcast.
            messageList = new JSONArray();
            if (response != null && !response.equals("")) {
                try {
                    JSONObject fullDoc;
                    JSONObject docData;
                    JSONObject theDoc;

                    JSONObject obj = new JSONObject(response);
                    Log.d(TAG, "getMessages obj: " + obj);
                    JSONObject data = obj.getJSONObject("data");
                    Log.d(TAG, "getMessages data: " + data);
                    JSONArray docs = data.getJSONArray("documents");
                    Log.d(TAG, "getMessages docs: " + docs);
                    for(int i=0; i<docs.length(); i++){
                        fullDoc = (JSONObject) docs.get(i);
                        // Decoded and wrapped the same way as in getHep, keeping the
                        // "documentID"/"document" shape that the accessors' callers rely on.
                        docData = new JSONObject(new String(Base64.decode(fullDoc.getString("document"), Base64.DEFAULT)));
                        theDoc = new JSONObject().put("documentID", fullDoc.getString("document_id")).put("document", docData);
                        messageList.put(theDoc);
                    }
                    Log.d(TAG, "getMessages: " + messageList);

                    // Sends a broadcast to any class listening for message-list-loaded
                    Intent intent = new Intent("message-list-loaded");
                    LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);

                } catch (Throwable t) {
                    // A malformed document leaves messageList with only the entries parsed before
                    // it, and no broadcast is sent.
                    Log.e(TAG, "getMessages: ", t);
                    Log.e("My App", "Could not parse malformed JSON: \"" + response + "\"");
                }

            }
        }
    }

    public class getPatients extends AsyncTask<URL, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(URL... params) {
            URL url = params[0];
            String response = null;
            try {
                // The service is passed along as the Context for the request.
                response = NetworkUtils.getResponseFromHttpUrl(url, PatientService.this);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            // A null or empty response keeps the previous patientList, unlike the message and hep
            // tasks, which clear theirs first.
            if (response != null && !response.equals("")) {
                try {
                    // The new array is assigned before parsing. A parse failure therefore leaves
                    // patientList holding only the documents added so far.
                    patientList = new JSONArray();
                    JSONObject fullDoc;
                    JSONObject docData;
                    JSONObject theDoc;

                    JSONObject obj = new JSONObject(response);
                    // Only lengths are logged here, not the patient content itself.
                    Log.d(TAG, "getPatients obj: length" + obj.length());
                    JSONObject data = obj.getJSONObject("data");
                    Log.d(TAG, "getPatients data: length" + data.length());
                    JSONArray docs = data.getJSONArray("documents");
                    Log.d(TAG, "getPatients docs: length" + docs.length());
                    for(int i=0; i<docs.length(); i++){
                        fullDoc = (JSONObject) docs.get(i);
                        // Same Base64 decode and wrap as the other document lists, so editPatient
                        // and removePatient can find document.PatientID.
                        docData = new JSONObject(new String(Base64.decode(fullDoc.getString("document"), Base64.DEFAULT)));
                        theDoc = new JSONObject().put("documentID", fullDoc.getString("document_id")).put("document", docData);
                        patientList.put(theDoc);
                    }
                    Log.d(TAG, "patientList: length" + patientList.length());

                    // Sends a broadcast to any class listening for patient-list-loaded
                    Intent intent = new Intent("patient-list-loaded");
                    // Sent only after every document has been parsed.
                    LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
                    Log.d(TAG, "onPostExecute: session yo2");

                } catch (Throwable t) {
                    // Only the response length is logged on failure; no broadcast is sent.
                    Log.e("My App", "Could not parse malformed JSON: length" + response.length());
                }
            }
        }
    }
}
