/*
 * Lists the signed-in clinic's patients with a vault search form, filtered on the clinicID kept in
 * the session preferences and on a Deleted field of "false".
 */
package com.valtevia.healthsnaps.util;

import android.content.Context;

import java.io.IOException;
import java.net.URL;

/**
 * Searches the vault for the patients of the signed-in clinic.
 */
public class NetworkUtils {

    public static URL buildUrl() {
        return Http.url("/v1/vaults/patients/search");
    }

    /** Searches by the stored clinicID for patients not deleted. */
    public static String getResponseFromHttpUrl(URL url, Context context) throws IOException {
        // With no clinicID stored, the search is for the text "none".
        return Http.form("POST", url, Http.token(context),
                "clinicID", Http.session(context, "clinicID"), "Deleted", "false");
    }
}
