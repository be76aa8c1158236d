/*
 * Pairs each step of adding a patient with a URL builder and a call that sends a form through Http
 * and returns the response text. Nothing here orders the steps; the caller runs them, and the
 * tests show the e-mail check comes first and the log is stored before the patient document. The
 * user, log and patient calls carry the stored access token, while the group and activation calls
 * send none.
 */
package com.valtevia.healthsnaps.util;

import android.content.Context;

import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.UUID;

/**
 * The calls that add a patient: the user account, its group, its log, the patient document, and
 * the activation code and e-mail.
 */
public class CreatePatientUtils {

    public static URL createUserUrl() {
        return Http.url("/v1/users");
    }

    /** Creates a user named by the e-mail, with a random password; answers "emailInUse" if taken. */
    public static String getResponseFromCreateUserUrl(URL url, String email, Context context) throws IOException {
        // The random UUID password is sent only to the server and is never returned to the caller.
        HttpURLConnection connection = Http.openForm("POST", url, Http.token(context),
                "username", email, "password", UUID.randomUUID().toString());
        // A 409 becomes the text "emailInUse" before Http.read could throw on it; the connection
        // is disconnected here because read never runs on this path.
        if (connection.getResponseCode() == HttpURLConnection.HTTP_CONFLICT) {
            connection.disconnect();
            return "emailInUse";
        }
        return Http.read(connection);
    }

    public static URL addToGroupUrl() {
        return Http.url("/api/groups/patients");
    }

    public static String getResponseFromAddToGroupUrl(URL url, String userId) throws IOException {
        return Http.form("POST", url, null, "user_id", userId);
    }

    public static URL createPatientLogUrl() {
        return Http.url("/v1/vaults/logs/documents");
    }

    /** Stores the log document {PatientID}; answers {"document_id":..}. */
    public static String getResponseFromCreatePatientLogUrl(URL url, String userId, Context context) throws IOException {
        // The log document is exactly {"PatientID":userId}, Base64-encoded on one line as the
        // form's "document" field.
        String log = new JSONObject(Collections.singletonMap("PatientID", userId)).toString();
        return Http.form("POST", url, Http.token(context), "document", Http.base64(log));
    }

    public static URL addPatientObjectUrl() {
        return Http.url("/v1/vaults/patients/documents");
    }

    /** Stores the given patient JSON text as a patient document. */
    public static String getResponseFromCreatePatientUrl(URL url, String patientJson, Context context) throws IOException {
        // patientJson is sent as given; no field is added or checked here.
        return Http.form("POST", url, Http.token(context), "document", Http.base64(patientJson));
    }

    public static URL saveActivationCodeUrl() {
        return Http.url("/api/activation-codes");
    }

    public static String getResponseFromSaveActivationCode(URL url, String email, String code, Context context) throws IOException {
        return getResponseFromSaveActivationCode(url, email, code);
    }

    public static String getResponseFromSaveActivationCode(URL url, String email, String code) throws IOException {
        return Http.form("POST", url, null, "email", email, "code", code);
    }

    public static URL sendActivationEmailUrl() {
        return Http.url("/api/activation-emails");
    }

    /** Has the API e-mail the activation code to the patient. */
    public static String getResponseSendEmailUrl(URL url, String phoneNumber, String code, String email, String firstName) throws IOException {
        // An empty phone number goes as an empty value, while a null one would go as the text
        // "null".
        return Http.form("POST", url, null, "email", email, "code", code, "phone", phoneNumber, "first_name", firstName);
    }
}
