/*
 * Lists, uploads and renames entries in the API's video library, sending no authorization token.
 * An upload takes three calls in order: getResponseFromGetS3Url for an address,
 * getResponseFromSaveLibraryVideo to PUT the file there, then getResponseFromSaveToAPI to record
 * the entry under the same s3VideoName.
 */
package com.valtevia.healthsnaps.util;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;

/**
 * The video library on the API: listing, uploading and renaming entries.
 */
public class LibraryUtils {

    public static URL buildUrl() {
        // The same path answers the listing by GET here and takes new entries by POST through
        // buildSaveToApiUrl.
        return Http.url("/api/library");
    }

    /** Answers the library as a JSON array. */
    public static String getResponseFromHttpUrl(URL url) throws IOException {
        return Http.read(Http.open("GET", url, null, null, null));
    }

    public static URL buildGetS3Url() {
        return Http.url("/api/uploads");
    }

    /** Answers the bare address to upload the named file to. */
    public static String getResponseFromGetS3Url(URL url, String s3VideoName) throws IOException {
        return Http.form("POST", url, null, "name", s3VideoName);
    }

    /** Uploads the local file to the given address. */
    public static String getResponseFromSaveLibraryVideo(URL uploadUrl, String localVideoPath) throws IOException {
        // The whole file is read into memory before sending; a missing path throws
        // FileNotFoundException, which is an IOException.
        byte[] video = Http.bytes(new FileInputStream(localVideoPath));
        // uploadUrl is used as given, without the server.url prefix that Http.url adds.
        return Http.read(Http.open("PUT", uploadUrl, null, "video/mp4", video));
    }

    public static URL buildSaveToApiUrl() {
        return Http.url("/api/library");
    }

    /** Adds a library entry for the uploaded file. */
    public static String getResponseFromSaveToAPI(URL url, String s3VideoName, String videoName, Context context) throws IOException {
        return Http.form("POST", url, null, "file", s3VideoName, "name", videoName);
    }

    public static URL buildUpdateLibraryVideoUrl(String snapVideoId) {
        return Http.url("/api/library/" + snapVideoId);
    }

    /** Changes an entry's video address and name. */
    public static String getResponseFromUpdateAPI(URL url, String s3Url, String videoName, Context context) throws IOException {
        return Http.form("PUT", url, null, "url", s3Url, "name", videoName);
    }
}
