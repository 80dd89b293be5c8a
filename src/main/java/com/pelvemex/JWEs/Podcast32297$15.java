package com.pelvemex.JWEs;

final class Podcast32297$15 implements MetadataFetcher.DownloadListener {
    final Podcast32297 activity;
    final AudioItem item;

    Podcast32297$15(Podcast32297 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        // Passes the fetched metadata to the activity along with the item this listener was
        // created for.
        Podcast32297.access$2600(activity, item, metadata);
    }

    @Override
    public final void onError(String html, int error) {
        // Only error codes -3 and -1 keep the returned html in lastBad7Html. All other errors are
        // ignored.
        if ((error == -3) || (error == -1)) {
            activity.lastBad7Html = html;
            return;
        }
    }
}
