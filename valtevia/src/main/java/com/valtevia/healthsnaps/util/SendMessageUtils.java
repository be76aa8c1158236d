/*
 * Builds a message document holding the patient id, the text, the sender "therapist" and a local
 * timestamp, then stores it Base64-encoded in the message vault using the stored token.
 */
package com.valtevia.healthsnaps.util;

import android.content.Context;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores a message from the therapist to a patient.
 */
public class SendMessageUtils {

    public static URL buildUrl() {
        return Http.url("/v1/vaults/messages/documents");
    }

    public static String getResponseFromHttpUrl(URL url, String message, String patientId, Context context) throws IOException {
        Map<String, Object> document = new HashMap<>();
        document.put("PatientID", patientId);
        document.put("Message", message);
        document.put("From", "therapist");
        // Formatted in the device's default time zone to whole seconds, with no zone marker in the
        // text.
        document.put("TimeStamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // HashMap order is unspecified, so key order in the JSON can differ between messages;
        // readers must look keys up by name.
        return Http.form("POST", url, Http.token(context), "document", Http.base64(new JSONObject(document).toString()));
    }
}
