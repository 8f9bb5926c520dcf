/*
 * Names the stages of loading, expanding and saving a saved playlist, each with its outcomes, and
 * UNKNOWN before any of them.
 */
package com.fennodex.lagulawasindonesia;

/**
 * State of a screen's saved playlist, as its PlaylistManager last set it.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
