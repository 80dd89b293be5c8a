/*
 * Holds three tags that the constructor reads once from a MediaMetadataRetriever. The retriever
 * must already have a data source, and the fields never change afterwards.
 */
package com.pelvemex.JWEs;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file that the track-info dialog shows. A missing tag is null.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    /** Reads the tags of the file the retriever was set to. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
