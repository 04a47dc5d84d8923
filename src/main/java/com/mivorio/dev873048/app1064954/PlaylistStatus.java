package com.mivorio.dev873048.app1064954;

/**
 * Where a playlist manager stands: loading, expanding or saving a page's playlist, and how the
 * last job ended. Stored by name in the manager's preferences and sent by name in its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
