/*
 * Fetches one exercise blob by id with an authorized GET and returns its body as text, the Base64
 * that TrueVaultBlobUtils stores.
 */
package com.valtevia.healthsnaps.util;

import android.content.Context;

import java.io.IOException;
import java.net.URL;

/**
 * Reads an exercise's video blob, Base64 text, from the vault.
 */
public class GetExerciseUtils {

    public static URL buildUrl(String videoBlobId) {
        return Http.url("/v1/vaults/exercises/blobs/" + videoBlobId);
    }

    public static String getResponseFromHttpUrl(URL url, Context context) throws IOException {
        return Http.read(Http.open("GET", url, Http.token(context), null, null));
    }
}
