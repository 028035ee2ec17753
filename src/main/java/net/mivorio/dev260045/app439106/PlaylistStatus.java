/*
 * Names the states of a playlist's load, expand and save steps; loading and expanding each have
 * error and cancelled states, saving has only error.
 */
package net.mivorio.dev260045.app439106;

/**
 * What a playlist manager last did with its playlist. The manager keeps the name of its status in
 * its preferences, so other components read it with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
