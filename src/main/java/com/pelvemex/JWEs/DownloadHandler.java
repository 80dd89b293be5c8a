/*
 * Bundles the two lookup callbacks into one handler. Its default methods turn a stream status, a
 * status error, a tag read or a missed tag read into handleResult, handleHtmlError,
 * handleExceptions or handleFailure, so an implementer writes only those four.
 */
package com.pelvemex.JWEs;

import java.io.IOException;

/**
 * Podcast32296's callback for the track-info lookups: one handler serves the stream-status lookup
 * (CacheMetadataTask) and the tag lookups (ArtworkLoadTask, RemoteMetadataTask), whose callbacks it
 * turns into its four cases.
 */
public interface DownloadHandler extends CacheMetadataTask.Listener, TrackInfoCallback {
    void handleExceptions(Exception e);

    void handleFailure(DownloadResult result);

    void handleHtmlError(String html);

    void handleResult(DownloadResult result);

    @Override
    default void onMetadata(DownloadResult metadata) {
        handleResult(metadata);
    }

    /**
     * ERROR_NOT_A_STATUS_PAGE and ERROR_HTTP carry the page the server sent instead of its status; the other
     * code means no answer.
     */
    @Override
    default void onError(String html, int error) {
        if (error == CacheMetadataTask.ERROR_NOT_A_STATUS_PAGE || error == CacheMetadataTask.ERROR_HTTP) {
            handleHtmlError(html);
        } else {
            // ERROR_NO_ANSWER carries no page and no exception, so one is made here with a fixed
            // message.
            handleExceptions(new IOException("No answer from the stream's server"));
        }
    }

    /** Tags carry no server figures, so a read gives the empty result and no read a failure. */
    @Override
    default void onTrackInfo(TrackInfo info) {
        if (info != null) {
            // Both cases pass the shared empty result, which receivers can tell from a real status
            // by identity.
            handleResult(DownloadResult.empty());
        } else {
            handleFailure(DownloadResult.empty());
        }
    }
}
