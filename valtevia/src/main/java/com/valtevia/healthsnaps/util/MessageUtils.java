/*
 * Searches the message vault for one patient's messages, and replaces a patient document by PUT;
 * both calls are authorized with the stored token.
 */
package com.valtevia.healthsnaps.util;

import android.content.Context;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;

/**
 * Reads a patient's messages, and saves the patient's message counters.
 */
public class MessageUtils {

    public static URL buildUrl() {
        return Http.url("/v1/vaults/messages/search");
    }

    public static URL buildUpdateURL(String documentId) {
        return Http.url("/v1/vaults/patients/documents/" + documentId);
    }

    /** Searches the messages of one patient. */
    public static String getResponseFromHttpUrl(URL url, String patientId, Context context) throws IOException {
        // The search filters on PatientID only, the same field SendMessageUtils writes into each
        // message.
        return Http.form("POST", url, Http.token(context), "PatientID", patientId);
    }

    /** Replaces the patient document with the given one. */
    public static String getResponseFromUpdateUrl(URL url, JSONObject patientDocument, Context context) throws IOException {
        // Unlike EditPatientUtils, this takes the document itself and not a wrapper holding
        // "document"; a wrapper passed here would be stored as the patient.
        return Http.form("PUT", url, Http.token(context), "document", Http.base64(patientDocument.toString()));
    }
}
