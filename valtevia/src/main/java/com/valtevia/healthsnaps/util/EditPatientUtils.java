/*
 * Sends a patient's edited document back to its own vault path by PUT, Base64-encoded as a form
 * field and authorized with the stored token.
 */
package com.valtevia.healthsnaps.util;

import android.content.Context;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;

/**
 * Saves a changed patient.
 */
public class EditPatientUtils {

    public static URL editUserUrl(String id) {
        return Http.url("/v1/vaults/patients/documents/" + id);
    }

    /** Replaces the patient document with the wrapper's "document". */
    public static String getResponseFromHttpUrl(URL url, JSONObject patient, Context context) throws IOException {
        // Takes the wrapper, not the document: without a "document" object, optJSONObject gives
        // null and this throws NullPointerException.
        return Http.form("PUT", url, Http.token(context), "document", Http.base64(patient.optJSONObject("document").toString()));
    }
}
