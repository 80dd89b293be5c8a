/*
 * Provides podcast 32295's playlist. load() prefers the saved file when its timestamp is no more
 * than a day old, and otherwise builds the playlist from the app's track resource arrays and saves
 * it. The result is kept in a static field, which getPlaylist() returns without reading anything.
 */
package com.pelvemex.JWEs;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Holds podcast 32295's playlist for Podcast32295_Episode, which reads it with getPlaylist().
 * The list screen, Podcast32295, calls load() off the main thread before it opens the episode
 * screen: it takes the saved playlist while it is less than a day old, else expands the
 * podcast's feed and saves the result.
 */
public class Podcast32295_PlaylistManager {
    private static final String FILENAME = "Podcast32295_playlist.json";
    /**
     * Volatile because load() writes it on a background thread while getPlaylist() reads it from
     * other threads.
     */
    private static volatile Playlist playlist;

    static Playlist getPlaylist() { return playlist; }

    /** Returns the playlist now held, or null when neither a fresh file nor the feed could be read. */
    static Playlist load(Context context) {
        try {
            Playlist.PlaylistFile file = new Playlist.PlaylistFile();
            try {
                file.load(context, FILENAME);
                long age = System.currentTimeMillis() - file.createdMillis;
                // The age must lie between 0 and one day, so a file stamped 25 hours ago, or
                // stamped in the future after a clock change, falls through to a rebuild.
                if (!file.hasError() && (age >= 0) && (age <= DateUtils.DAY_IN_MILLIS)) {
                    return playlist = file.toPlaylist(context);
                }
            } catch (FileNotFoundException e) {
                // nothing saved yet
            }
            Resources r = context.getResources();
            Playlist.Builder builder = new Playlist.Builder("Podcast32295/podcast_playlist_811399_483435_32295", null);
            builder.itemClassName = "com.pelvemex.JWEs.Podcast32295_Episode";
            Playlist pl = builder.addTracks(r.getStringArray(R.array.Podcast32295_track_files),
                    r.getStringArray(R.array.Podcast32295_track_titles),
                    r.getStringArray(R.array.Podcast32295_track_descriptions),
                    r.getStringArray(R.array.Podcast32295_track_types)).build();
            // A null build leaves the field as it was, so the previous playlist, or null, is
            // returned.
            if (pl != null) {
                new Playlist.PlaylistFile(pl).save(context, FILENAME);
                // The field is set only after the save returns. An IOException from the load or
                // the save jumps to the log and returns the field unchanged.
                playlist = pl;
            }
        } catch (IOException e) {
            Log.w("Podcast32295", "Cannot load the playlist", e);
        }
        return playlist;
    }
}
