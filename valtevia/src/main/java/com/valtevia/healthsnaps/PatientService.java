/*
 * Keeps in-memory JSON lists of patients, messages, HEP entries and library videos for bound
 * clients, and loads each list from the network with AsyncTasks. Clients bind, call
 * MyBinder.getService, then call setUpService or a query method; each task fetches on a background
 * thread, and its onPostExecute replaces the matching list field and sends a local broadcast
 * ("patient-list-loaded", "message-list-loaded", "hep-list-loaded" or "library-list-loaded")
 * telling clients to re-read through the length and index getters. Message and HEP queries need
 * currentPatientID set before their task is built, and deleteHep sets currentHepToDelete the same
 * way. editPatient, removePatient and updateLibraryLocal change the cached lists in place with no
 * network call.
 */
package com.valtevia.healthsnaps;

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

public class PatientService extends Service {
    private String TAG = "TestService";
    private String currentPatientID;
    /**
     * Each completed fetch assigns a new JSONArray to its field, so a reference taken earlier
     * through getPatientList or a direct field read keeps pointing at the old array.
     */
    public JSONArray patientList;
    public JSONArray messageList;
    public JSONArray hepList;
    public JSONArray libraryList;

    public boolean updatePatientList;
    public boolean updateMessageList;

    /**
     * Holds the HEP entry most recently passed to the delete task, already carrying Deleted=true
     * in its document.
     */
    public JSONObject currentHepToDelete;

    /**
     * One binder for the service's lifetime, returned by every onBind, so every client reaches the
     * same service object and lists.
     */
    private IBinder myBinder = new MyBinder();

    /**
     * The lists start empty, so before any fetch completes the length getters return 0 and the
     * index getters return null.
     */
    public PatientService() {
        Log.d(TAG, "PatientService: session in");
        this.patientList =  new JSONArray();
        this.messageList = new JSONArray();
        this.hepList = new JSONArray();
        this.libraryList = new JSONArray();
    }

    /**
     * Clears both update flags, then starts the patient and library fetches as separate tasks;
     * each sends its own broadcast when its list is ready.
     */
    public void setUpService(){
        updateMessageList = false;
        updatePatientList = false;
        URL patientUrl = NetworkUtils.buildUrl ();
        URL libraryURL = LibraryUtils.buildUrl();

        new getPatients().execute(patientUrl);

        new getLibrary().execute(libraryURL);
    }

    /**
     * Re-fetches only patients; a parsed response replaces the whole patientList, discarding
     * changes made earlier through editPatient or removePatient.
     */
    public void getAllPatients(){
        URL patientUrl = NetworkUtils.buildUrl ();
        new getPatients().execute(patientUrl);
    }

    /**
     * Matches on document.PatientID and replaces every matching entry in place, because the loop
     * does not stop at the first hit. An entry without those keys throws JSONException, which is
     * swallowed so the scan goes on; a patientToEdit lacking document.PatientID throws on every
     * pass and leaves the list unchanged.
     */
    public void editPatient(JSONObject patientToEdit){
        for(int i = 0; i < patientList.length(); i ++){
            try{
                if(patientList.getJSONObject(i).getJSONObject("document").getString("PatientID").equals(patientToEdit.getJSONObject("document").getString("PatientID"))){
                    patientList.put(i,patientToEdit );
                }
            }catch(JSONException e){

            }
        }
    }

    /**
     * Removes only the first entry whose document.PatientID equals patientID, then returns; with
     * no match the list is unchanged.
     */
    public void removePatient(String patientID){
        for(int i = 0; i < patientList.length(); i ++){
            try{
                if(patientList.getJSONObject(i).getJSONObject("document").getString("PatientID").equals(patientID)){
                    patientList.remove(i);
                    return;
                }
            }catch(JSONException e){

            }
        }
    }

    /**
     * Writes the new Name into the existing item rather than replacing it, so a caller already
     * holding that object from getLibraryItemByIndex sees the change. Only the first item with a
     * matching SnapVideoID is updated.
     */
    public void updateLibraryLocal(String libraryVideoID, String newName){
        for(int i = 0; i < libraryList.length(); i ++){
            try{
                JSONObject libraryVideo= libraryList.getJSONObject(i);
                if(libraryVideo.getString("SnapVideoID").equals(libraryVideoID)){
                    libraryVideo.put("Name", newName);
                    return;
                }
            }catch(JSONException e){

            }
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
        return false;
    }

    // ------------------> Methods available for the clients --------


    public class MyBinder extends Binder {
        /**
         * Hands bound clients the outer service instance itself, so they call its public methods
         * and read its public fields directly.
         */
        public PatientService getService() {
            return PatientService.this;
        }
    }

    /**
     * An out-of-range index makes JSONArray.get throw JSONException, which turns into a null
     * result; for example index 3 on a three-patient list returns null.
     */
    public JSONObject getPatientByIndex(int index){
        JSONObject patient;
        try{
            patient = (JSONObject) patientList.get(index);
        }catch(JSONException error){
            patient = null;
            Log.d(TAG, "getPatientByIndex: error" + error);
        }
        return patient;
    }

    /**
     * Same null result for a bad index as getPatientByIndex, reading messageList.
     */
    public JSONObject getMessageByIndex(int index){
        JSONObject message;
        try{
            message = (JSONObject) messageList.get(index);
        }catch(JSONException error){
            message = null;
            Log.d(TAG, "getPatientByIndex: error" + error);
        }
        return message;
    }

    /**
     * Same null result for a bad index as getPatientByIndex, reading hepList.
     */
    public JSONObject getHepByIndex(int index){
        JSONObject hep;
        try{
            hep = (JSONObject) hepList.get(index);
        }catch(JSONException error){
            hep = null;
            Log.d(TAG, "getPatientByIndex: error" + error);
        }
        return hep;
    }

    /**
     * Same null result for a bad index as getPatientByIndex, reading libraryList.
     */
    public JSONObject getLibraryItemByIndex(int index){
        JSONObject libraryItem;
        try{
            libraryItem = (JSONObject) libraryList.get(index);
        }catch(JSONException error){
            libraryItem = null;
            Log.d(TAG, "getPatientByIndex: error" + error);
        }
        return libraryItem;
    }

    /**
     * Until "patient-list-loaded" arrives this is 0 or the count from the previous fetch.
     */
    public int getListLength(){
        Log.d(TAG, "patientList: length" + this.patientList.length());
        return this.patientList.length();
    }

    public int getMessageListLength(){
        Log.d(TAG, "patientList: length" + this.patientList.length());
        return this.messageList.length();
    }

    public int getHepLength(){
        Log.d(TAG, "patientList: length" + this.hepList.length());
        return this.hepList.length();
    }

    public int getLibraryLength(){
        Log.d(TAG, "patientList: length" + this.libraryList.length());
        return this.libraryList.length();
    }

    /**
     * Returns the live field rather than a copy, so edits through it change the service's list
     * until the next fetch replaces the field.
     */
    public JSONArray getPatientList(){

        Log.d(TAG, "patientList: length" + this.patientList.length());
        return this.patientList;
    }

    public JSONArray getMessageList(){
        Log.d(TAG, "patientList: length" + this.patientList.length());
        return this.messageList;
    }

    public JSONArray getHepList(){
        Log.d(TAG, "patientList: length" + this.hepList.length());
        return this.hepList;
    }

    public JSONArray getLibraryList(){
        Log.d(TAG, "patientList: length" + this.libraryList.length());
        return this.libraryList;
    }

    public void methodOne() {
    }

    public void methodTwo() {
        Log.d(TAG, "methodTwo: yo");
    }


    /**
     * The patient id must be stored before the task is created, which takes its own copy of the
     * field.
     */
    public void messageQuery(URL url, String patientID) {
        this.currentPatientID = patientID;
        new getMessages().execute(url);
    }

    /**
     * Same ordering as messageQuery; the result replaces hepList and is fetched through HepUtils
     * with the task's copied patient id.
     */
    public void hepQuery(URL url, String patientID) {
        this.currentPatientID = patientID;
        new getHep().execute(url);
    }

    /**
     * Fetches patients through NetworkUtils, unwraps data.documents, and Base64-decodes each
     * entry's document into a JSON object.
     */
    public class getPatients extends AsyncTask<URL,Void,String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(URL... params) {
            URL url = params[0];
            String response = null;
            try {
                response = NetworkUtils.getResponseFromHttpUrl(url,PatientService.this);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            if (response != null&& !response.equals("")){
                try {
                    // Reset before parsing, so if parsing throws partway patientList keeps only
                    // the entries added before the failure, and no broadcast is sent.
                    patientList = new JSONArray();

                    JSONObject obj = new JSONObject(response);
                    Log.d(TAG, "getPatients obj: length" + obj.length());
                    JSONObject data = obj.getJSONObject("data");
                    Log.d(TAG, "getPatients data: length" + data.length());
                    JSONArray docs = data.getJSONArray("documents");
                    Log.d(TAG, "getPatients docs: length" + docs.length());

                    for(int i = 0; i < docs.length(); i ++){
                        JSONObject fullDoc  = (JSONObject) docs.get(i);
                        // The document field is Base64 text whose decoded bytes, read as a String
                        // in the platform default charset, must form a JSON object.
                        JSONObject docData = new JSONObject(new String(Base64.decode(fullDoc.getString("document"),Base64.DEFAULT)));
                        // Each stored entry has the shape {"documentID": document_id, "document":
                        // decoded object}; editPatient, removePatient and deleteHep read this
                        // shape.
                        JSONObject theDoc = new JSONObject().put("documentID",fullDoc.getString("document_id")).put("document",docData);
                        patientList.put(theDoc);
                    }


                    Log.d(TAG, "patientList: length" + patientList.length());
                    Intent intent = new Intent("patient-list-loaded");
                    // Sent only after the whole list is built, so clients that re-read on this
                    // broadcast see the complete list.
                    LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);

                    Log.d(TAG, "onPostExecute: session yo2");
                } catch (Throwable e) { Log.e("My App", "Could not parse malformed JSON: length" + response.length());
                }
            }
        }
    }
    public class getMessages extends AsyncTask<URL,Void,String> {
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
                // Uses the task's copied patient id, not the service field.
                response = MessageUtils.getResponseFromHttpUrl(url,currentPatientID, PatientService.this);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            // Unlike getPatients, the list is cleared before the null check, so a failed or empty
            // fetch empties messageList without sending any broadcast.
            messageList = new JSONArray();
            if (response != null&& !response.equals("")){
                try {
                    JSONObject obj = new JSONObject(response);
                    Log.d(TAG, "getMessages obj: " + obj);
                    JSONObject data = obj.getJSONObject("data");
                    Log.d(TAG, "getMessages data: " + data);
                    JSONArray docs = data.getJSONArray("documents");
                    Log.d(TAG, "getMessages docs: " + docs);

                    for(int i = 0; i < docs.length(); i ++){
                        JSONObject fullDoc  = (JSONObject) docs.get(i);
                        JSONObject docData = new JSONObject(new String(Base64.decode(fullDoc.getString("document"),Base64.DEFAULT)));
                        JSONObject theDoc = new JSONObject().put("documentID",fullDoc.getString("document_id")).put("document",docData);
                        messageList.put(theDoc);
                    }

                    Log.d(TAG, "getMessages: " + messageList);
                    Intent intent = new Intent("message-list-loaded");
                    LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);

                } catch (Throwable e) { Log.e(TAG, "getMessages: ", e);
                    Log.e("My App", "Could not parse malformed JSON: \"" + response + "\"");
                }
            }
        }
    }

    /**
     * The library response is a top-level JSON array rather than data.documents, and its items are
     * copied as they are, with no Base64 step.
     */
    public class getLibrary extends AsyncTask<URL,Void,String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(URL... params) {
            URL url = params[0];
            String response = null;
            try {
                response = LibraryUtils.getResponseFromHttpUrl(url);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            if (response != null&& !response.equals("")){
                try {
                    JSONArray obj = new JSONArray(response);
                    Log.d(TAG, "getLibrary obj: " + obj);


                    // Replaced only after the response has parsed as an array, so a malformed
                    // response leaves the previous libraryList in place.
                    libraryList = new JSONArray();
                    for(int i = 0; i < obj.length(); i ++){
                        libraryList.put(obj.get(i));
                    }
                    Log.d(TAG, "getLibrary: " + libraryList);
                    Intent intent = new Intent("library-list-loaded");
                    LocalBroadcastManager.getInstance(PatientService.this).sendBroadcast(intent);

                } catch (Throwable e) { Log.e(TAG, "getLibrary: ", e);
                    Log.e("My App", "Could not parse malformed JSON: \"" + response + "\"");
                }
            }
        }
    }

    /**
     * Built like getMessages; the list and broadcast are for HEP entries.
     */
    public class getHep extends AsyncTask<URL,Void,String> {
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
                response = HepUtils.getResponseFromHttpUrl(url,currentPatientID, PatientService.this);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            // Cleared before the null check, so a failed or empty fetch empties hepList with no
            // broadcast.
            hepList = new JSONArray();
            if (response != null&& !response.equals("")){
                try {
                    JSONObject obj = new JSONObject(response);
                    Log.d(TAG, "getHep obj: " + obj);
                    JSONObject data = obj.getJSONObject("data");
                    Log.d(TAG, "getHep data: " + data);
                    JSONArray docs = data.getJSONArray("documents");
                    Log.d(TAG, "getHep docs: " + docs);

                    for(int i = 0; i < docs.length(); i ++){
                        JSONObject fullDoc  = (JSONObject) docs.get(i);
                        JSONObject docData = new JSONObject(new String(Base64.decode(fullDoc.getString("document"),Base64.DEFAULT)));
                        JSONObject theDoc = new JSONObject().put("documentID",fullDoc.getString("document_id")).put("document",docData);
                        hepList.put(theDoc);
                    }


                    Log.d(TAG, "getHep: " + hepList);
                    Intent intent = new Intent("hep-list-loaded");
                    LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);

                } catch (Throwable e) { Log.e(TAG, "getMessages: ", e);
                    Log.e("My App", "Could not parse malformed JSON: \"" + response + "\"");
                }
            }
        }
    }

    /**
     * Sends the copied entry to the URL built from its documentID through DeleteHepUtils; the
     * response is never parsed, so no broadcast is sent and hepList is not refreshed.
     */
    public class deleteTruevaultHep extends AsyncTask<URL,Void,String> {
        // Taken when the task is created, so a later deleteHep cannot change the entry sent.
        private final JSONObject currentHepToDelete = PatientService.this.currentHepToDelete;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(URL... params) {
            URL url = params[0];
            String response = null;
            try {
                response = DeleteHepUtils.getResponseFromHttpUrl(url,currentHepToDelete, PatientService.this);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            if (response != null&& !response.equals("")){

            }
        }
    }
    /**
     * Sets Deleted=true on the cached entry itself before the request goes out, so the entry stays
     * in hepList with that flag whatever the request returns. An out-of-range position throws
     * JSONException, which is swallowed, and nothing is sent.
     */
    public void deleteHep(int position){
        try{
            JSONObject delHep = hepList.getJSONObject(position);
            delHep.getJSONObject("document").put("Deleted",true);
            // The delete task takes its own copy of this field when it is created.
            currentHepToDelete = delHep;
            Log.d(TAG, "deleteHep: " + delHep);

            URL hepURL = DeleteHepUtils.buildUrl(delHep.getString("documentID"));
            new deleteTruevaultHep().execute(hepURL);
        }catch(JSONException e){

        }
    }

    /**
     * Deletes each direct child of the app's external files directory; File.delete returns false
     * for a non-empty subdirectory, so nested folders and their files remain.
     */
    public void deleteAllVideos(){
        File dir = this.getExternalFilesDir(null);
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                new File(dir, children[i]).delete();
            }
        }
    }
}
