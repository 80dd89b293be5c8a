package com.pelvemex.JWEs;

/**
 * Placeholder until the player (AudioService, issue 5) is written: only the playback states that
 * Playlist stores. The player replaces this file with the real service.
 */
public class AudioService {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }
}
