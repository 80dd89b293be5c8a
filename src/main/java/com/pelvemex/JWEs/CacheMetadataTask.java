/*
 * Fetches a stream server's status page on a background thread and hands it, parsed, to the
 * listener on the main thread. doInBackground leaves the raw page and an error code in fields.
 * onPostExecute uses them only when no result was parsed, to tell an off-page or HTTP error, which
 * passes the page on, from no answer. As an AsyncTask it runs once per instance, so page and error
 * belong to that one run.
 */
package com.pelvemex.JWEs;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks a live stream's server for its status page (SHOUTcast's /7.html) off the main thread:
 * execute(streamUri). The listener hears on the main thread, with the status or with an error.
 */
public class CacheMetadataTask extends AsyncTask<String, Void, DownloadResult> implements TrackInfoTask {

    /** The server answered with a page that is not a status page; the page is passed on. */
    static final int ERROR_NOT_A_STATUS_PAGE = -1;
    /** No answer: the server could not be reached or the connection broke. */
    private static final int ERROR_NO_ANSWER = -2;
    /** The server refused the page with an HTTP error; its error page is passed on. */
    static final int ERROR_HTTP = -3;

    public interface Listener {
        void onMetadata(DownloadResult metadata);

        void onError(String html, int error);
    }

    private final Listener listener;
    private String page;
    private int error;

    public CacheMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            // The server sends its stream instead of the page to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            // From 400 up the body is read from the error stream, which may be null; the check
            // below then leaves the page empty.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = stream.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                }
            }
            page = new String(body.toByteArray(), StandardCharsets.UTF_8);
            // An error page never reaches parse, so an HTTP error always ends in onError with
            // ERROR_HTTP, while a page under 400 that parse rejects ends with
            // ERROR_NOT_A_STATUS_PAGE.
            DownloadResult result = code < 400 ? DownloadResult.parse(page) : null;
            error = code >= 400 ? ERROR_HTTP : ERROR_NOT_A_STATUS_PAGE;
            return result;
        } catch (IOException e) {
            // page is still null here, so onError receives a null html with this code.
            error = ERROR_NO_ANSWER;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result != null) {
            listener.onMetadata(result);
        } else {
            listener.onError(page, error);
        }
    }
}
