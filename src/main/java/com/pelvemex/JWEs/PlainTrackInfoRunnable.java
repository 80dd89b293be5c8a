/*
 * Fills the activity's track-info fields from one AudioItem's title and description and shows the
 * track-info dialog, packaged as a Runnable.
 */
package com.pelvemex.JWEs;

final class PlainTrackInfoRunnable implements Runnable {
    final Podcast32297 activity;
    final AudioItem item;

    PlainTrackInfoRunnable(Podcast32297 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description. Every other field is cleared
        // so no earlier track's values remain.
        activity.removeDialog(3);
        activity.currentTask = null;
        activity.pendingTrack = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The dialog starts scrolled to the top, not where the previous one was left.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
