/*
 * Names the stages of loading, expanding and saving a playlist, each with its success, failure or
 * cancelled outcome, plus UNKNOWN.
 */
package com.BrimeVik.JWOnlineL;

/**
 * Where a playlist manager stands with its playlist. The managers store the constant's name in
 * their preferences file and send it in their broadcasts.
 */
public enum PlaylistStatus {
   UNKNOWN,
   LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
   EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
   SAVING, SAVED, ERROR_SAVING
}
