/*
 * Receives the result of a track-info lookup for one episode and copies it, with the episode's own
 * title and description, into the activity's track-info fields. It then swaps the waiting dialog
 * for the info dialog. The activity and item are fixed at construction, and onTrackInfo writes the
 * activity's shared fields directly.
 */
package com.pelvemex.JWEs;

final class TrackTagsCallback implements TrackInfoCallback {
    final Podcast32297 activity;
    final AudioItem item;

    TrackTagsCallback(Podcast32297 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        activity.removeDialog(3);
        // Drops the activity's reference to the lookup task, since that lookup has now returned.
        activity.currentTask = null;
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog. Artist, album and year are set empty so no earlier
        // track's values remain.
        if (result != null) {
            activity.trackInfoArtist = result.artist;
            activity.trackInfoAlbum = result.album;
            activity.trackInfoYear = result.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Every field, including the scroll reset to the top, is set before showDialog(2) is
        // called.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrack = null;
        activity.showDialog(2);
    }
}
