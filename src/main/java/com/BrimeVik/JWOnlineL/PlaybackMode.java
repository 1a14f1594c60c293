/*
 * Only the constant names reach storage, so renaming one loses stored choices.
 */
package com.BrimeVik.JWOnlineL;

/**
 * How an episode is played by default: streamed, or downloaded before it plays.
 * Stored by name under the "DEFAULT_PLAY_MODE" preference.
 */
public enum PlaybackMode {
   STREAM,
   DOWNLOAD
}
