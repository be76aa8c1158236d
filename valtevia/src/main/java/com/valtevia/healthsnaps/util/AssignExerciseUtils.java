/*
 * Posts an exercise as a JSON body in UTF-8 to the API's exercises path, sending no authorization
 * token, and returns the response text from Http.read.
 */
package com.valtevia.healthsnaps.util;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;

/**
 * Assigns an exercise to a patient through the API.
 */
public class AssignExerciseUtils {

    public static URL buildUrl() {
        return Http.url("/api/exercises");
    }

    /** Sends the exercise as JSON; answers {"document_id":..}. */
    public static String getResponseFromHttpUrl(URL url, JSONObject exercise) throws IOException {
        // A status of 400 or above throws IOException instead of returning.
        return Http.read(Http.open("POST", url, null, "application/json", exercise.toString().getBytes("UTF-8")));
    }
}
