/*
 * Lets a caller check whether the current track can seek right now before calling seekTo with a
 * position in milliseconds.
 */
package com.fennodex.lagulawasindonesia;

/**
 * Controls of the player that plays the current track.
 */
public interface PlayerControl {
    enum Command { SEEK_TO }

    /** Whether the current track allows the command now. */
    boolean supports(Command command);

    void seekTo(int positionMillis);
}
