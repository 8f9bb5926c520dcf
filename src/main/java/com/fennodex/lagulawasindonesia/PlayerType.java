package com.fennodex.lagulawasindonesia;

/**
 * How the screens play their tracks.
 */
public enum PlayerType {
    /** Through AudioService, which streams or plays each track. */
    STREAM
}
