/*
 * Receives the result of a CacheMetadataTask for one stream and reports it to the Podcast32297
 * screen. Metadata, or an empty result after a page that is not a status page, goes to
 * showTrackInfo, and any other error goes to the UI thread as a TrackInfoErrorRunnable.
 */
package com.pelvemex.JWEs;

final class StreamStatusListener implements CacheMetadataTask.Listener {
    final Podcast32297 activity;
    /**
     * The item the lookup was started for, handed back to the screen with every answer.
     */
    final AudioItem item;

    StreamStatusListener(Podcast32297 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(DownloadResult metadata) {
        // Passes the fetched metadata to the activity along with the item this listener was
        // created for.
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int error) {
        // ERROR_HTTP and ERROR_NOT_A_STATUS_PAGE mean the server answered with a page that is no
        // status: the stream's uri goes into lastBadStatusUri, so it is not asked again, and the
        // info shows without server figures. Any other error ends the lookup with a message.
        if ((error == CacheMetadataTask.ERROR_HTTP) || (error == CacheMetadataTask.ERROR_NOT_A_STATUS_PAGE)) {
            activity.lastBadStatusUri = item.uri;
            activity.showTrackInfo(item, DownloadResult.empty());
            return;
        }
        // runOnUiThread runs the runnable at once when already on the main thread and posts it
        // otherwise.
        activity.runOnUiThread(new TrackInfoErrorRunnable(activity));
    }
}
