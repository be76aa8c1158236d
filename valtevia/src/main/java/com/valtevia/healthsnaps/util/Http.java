/*
 * Builds server URLs, opens HttpURLConnections with an optional Basic authorization and body, and
 * reads responses as UTF-8 text. The util classes call url() for an address, then open() or
 * openForm() to send, then read(), which turns the connection into text and disconnects it. Vault
 * calls take their token from the "sessionData" preferences through token().
 */
package com.valtevia.healthsnaps.util;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The HTTP calls shared by the util classes. The server's base address is the system property
 * server.url, default http://localhost:8080.
 */
final class Http {

    private Http() {
    }

    /** The address of a path on the server. */
    static URL url(String path) {
        try {
            // The property is read on every call, so changing server.url affects only URLs built
            // afterwards; a malformed base becomes an unchecked IllegalArgumentException.
            return new URL(System.getProperty("server.url", "http://localhost:8080") + path);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A value from the "sessionData" preferences, "none" if unset. */
    static String session(Context context, String key) {
        // With no sign-in stored, vault calls send the token "none" rather than omitting
        // authorization.
        return context.getSharedPreferences("sessionData", Context.MODE_PRIVATE).getString(key, "none");
    }

    /** The stored access token, for the vault calls. */
    static String token(Context context) {
        return session(context, "accessToken");
    }

    /** Base64 of a text, on one line: a vault document's JSON, or the token for authorization. */
    static String base64(String text) throws IOException {
        // NO_WRAP keeps the output on one line, as a line break would split an Authorization
        // header.
        return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
    }

    /** Sends the given name, value pairs as a form and answers the body. */
    static String form(String method, URL url, String token, String... fields) throws IOException {
        return read(openForm(method, url, token, fields));
    }

    /** Sends the given name, value pairs as a form; null values go as the text "null". */
    static HttpURLConnection openForm(String method, URL url, String token, String... fields) throws IOException {
        StringBuilder body = new StringBuilder();
        // Fields come in name, value pairs: "a","1","b",null gives a=1&b=null. An odd count makes
        // fields[i + 1] run past the end and throw.
        for (int i = 0; i < fields.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(URLEncoder.encode(fields[i], "UTF-8"))
                    .append('=').append(URLEncoder.encode(String.valueOf(fields[i + 1]), "UTF-8"));
        }
        return open(method, url, token, "application/x-www-form-urlencoded", body.toString().getBytes("UTF-8"));
    }

    /** Sends a request; token (nullable) goes as Basic authorization, body (nullable) with its type. */
    static HttpURLConnection open(String method, URL url, String token, String type, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("Authorization", "Basic " + base64(token));
        }
        // The body is written last because getOutputStream connects, and request headers set after
        // connecting throw IllegalStateException.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
        }
        return connection;
    }

    /** The response body as text; an HTTP error status throws IOException. */
    static String read(HttpURLConnection connection) throws IOException {
        try {
            int status = connection.getResponseCode();
            // Any 4xx or 5xx becomes an IOException naming the status and URL, so callers never
            // receive an error body.
            if (status >= 400) {
                throw new IOException("HTTP " + status + " from " + connection.getURL());
            }
            return new String(bytes(connection.getInputStream()), "UTF-8");
        } finally {
            // Runs on success and failure alike, so a connection passed to read cannot be used
            // again.
            connection.disconnect();
        }
    }

    /** Reads a stream to its end and closes it. */
    static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        try {
            // Copies in chunks of up to 8192 bytes: a 20000-byte stream reads as 8192, 8192 and
            // 3616 bytes, then -1 ends the loop.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            // The stream is closed even when a read throws.
            in.close();
        }
        return out.toByteArray();
    }
}
