/*
 * Reads an episode's artist, album and year tags on a background thread with
 * MediaMetadataRetriever and passes the TrackInfo, or null, to the callback on the main thread.
 * The cancel method required by TrackInfoTask comes from AsyncTask.
 */
package com.pelvemex.JWEs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an episode on the network off the main thread: execute(uri). The callback gets
 * null when they can't be read.
 */
public class RemoteMetadataTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {
    private final TrackInfoCallback callback;

    public RemoteMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first uri is read. A call without one, or a source that can't be opened,
            // throws a RuntimeException that becomes a null result.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // release() runs on both paths, so the retriever is freed whether or not the tags were
            // read.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        callback.onTrackInfo(result);
    }
}
