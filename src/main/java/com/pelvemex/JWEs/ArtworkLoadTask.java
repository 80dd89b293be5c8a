/*
 * Runs MediaMetadataRetriever inside an AsyncTask. doInBackground points the retriever at the
 * descriptor's slice of the packed asset and builds a TrackInfo from it. onPostExecute hands that
 * result, or null on any failure, to the callback on the main thread.
 */
package com.pelvemex.JWEs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an audio file among the app's assets off the main thread: execute(fd). The
 * callback gets null when the file has none that can be read.
 */
public class ArtworkLoadTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoTask {
    private final TrackInfoCallback callback;

    public ArtworkLoadTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Try-with-resources closes the descriptor on every path, and only the first argument is
        // read.
        try (AssetFileDescriptor file = files[0]) {
            // Start offset and length select the asset's bytes inside the file it is packed in.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackInfo(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs after both success and failure, so the retriever is freed even when
                // setDataSource throws.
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
