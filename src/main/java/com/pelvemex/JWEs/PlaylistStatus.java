/*
 * Names for the states a playlist manager reports while loading, expanding and saving a playlist,
 * including freshness, error and cancel outcomes.
 */
package com.pelvemex.JWEs;

/**
 * What a playlist manager is doing or last did. The managers store the name in their preferences,
 * so screens can read it without binding.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    SAVED,
    STALE,
    FRESH,
    NOT_FOUND,
    ERROR_LOADING,
    ERROR_SAVING,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    EXPANDED
}
