/*
 * Searches the exercise vault by form for one patient's entries whose Deleted field is "false", so
 * entries marked otherwise are left out of the results.
 */
package com.valtevia.healthsnaps.util;

import android.content.Context;

import java.io.IOException;
import java.net.URL;

/**
 * Searches the exercises assigned to a patient (the home exercise program).
 */
public class HepUtils {

    public static URL buildUrl() {
        return Http.url("/v1/vaults/exercises/search");
    }

    /** Searches a patient's exercises not deleted. */
    public static String getResponseFromHttpUrl(URL url, String patientId, Context context) throws IOException {
        // The flag goes as the text "false", because form fields carry only text.
        return Http.form("POST", url, Http.token(context), "PatientID", patientId, "Deleted", "false");
    }
}
