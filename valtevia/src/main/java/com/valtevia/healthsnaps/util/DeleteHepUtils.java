/*
 * Replaces an assigned exercise's vault document by PUT with the stored token; the deleted mark
 * must already be in the entry, since its "document" object is sent unchanged.
 */
package com.valtevia.healthsnaps.util;

import android.content.Context;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;

/**
 * Saves an assigned exercise marked deleted.
 */
public class DeleteHepUtils {

    public static URL buildUrl(String documentId) {
        return Http.url("/v1/vaults/exercises/documents/" + documentId);
    }

    /** Replaces the exercise document with the entry's "document". */
    public static String getResponseFromHttpUrl(URL url, JSONObject hepEntry, Context context) throws IOException {
        // Without a "document" object, optJSONObject gives null and toString throws
        // NullPointerException.
        return Http.form("PUT", url, Http.token(context), "document", Http.base64(hepEntry.optJSONObject("document").toString()));
    }
}
