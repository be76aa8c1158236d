/*
 * Posts video text that is already Base64-encoded as a text/plain body to the exercise blob vault,
 * using the stored token; GetExerciseUtils reads such blobs back by id.
 */
package com.valtevia.healthsnaps.util;

import android.content.Context;

import java.io.IOException;
import java.net.URL;

/**
 * Stores a recorded video, as Base64 text, as a blob in the vault.
 */
public class TrueVaultBlobUtils {

    public static URL buildVideoUrl() {
        return Http.url("/v1/vaults/exercises/blobs");
    }

    /** Answers {"blob_id":..}. */
    public static String getResponseFromVideoUrl(URL url, String base64Video, Context context) throws IOException {
        return Http.read(Http.open("POST", url, Http.token(context), "text/plain", base64Video.getBytes("UTF-8")));
    }
}
