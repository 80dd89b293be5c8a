/*
 * Two choices for an uncached episode: stream it, or download it and then play it.
 */
package com.pelvemex.JWEs;

/**
 * How an episode that is not yet cached is played: streamed, or downloaded first and played once it arrives.
 * The names are the values stored under DEFAULT_PLAY_MODE.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
