/*
 * Lists each stage of loading, expanding and saving, with its outcomes, plus UNKNOWN.
 */
package com.TalleLor.djmananaoffline;

/**
 * Where a playlist manager's work stands. The names are stored in preferences and broadcasts and
 * read back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
