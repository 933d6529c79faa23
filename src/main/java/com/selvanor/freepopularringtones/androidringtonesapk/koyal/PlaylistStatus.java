package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

/**
 * Status of a playlist manager. The managers store it in their preferences by name() and read it
 * back with valueOf, so the names must not change.
 */
public enum PlaylistStatus
{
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
