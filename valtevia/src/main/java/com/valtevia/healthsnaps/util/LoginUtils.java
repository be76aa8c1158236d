/*
 * Signs in with a token-free form post, then reads the user with the returned access token passed
 * in as an argument; neither call reads the stored session preferences.
 */
package com.valtevia.healthsnaps.util;

import java.io.IOException;
import java.net.URL;

/**
 * Signs the therapist in to the vault and reads the signed-in user's attributes.
 */
public class LoginUtils {

    public static URL buildLoginUrl() {
        return Http.url("/v1/auth/login");
    }

    /** Answers {"user":{"access_token":..,"user_id":..}}. */
    public static String getResponseFromLoginUrl(URL url, String username, String password) throws IOException {
        return Http.form("POST", url, null, "username", username, "password", password);
    }

    public static URL buildGetUserInfoUrl(String userId) {
        return Http.url("/v1/users/" + userId);
    }

    /** Answers the user, its "attributes" Base64 of {ClinicID, Email}. */
    public static String getResponseFromGetUserInfoUrl(URL url, String accessToken) throws IOException {
        // The token goes Base64-encoded after "Basic", the same form the vault calls use for the
        // stored token.
        return Http.read(Http.open("GET", url, accessToken, null, null));
    }
}
