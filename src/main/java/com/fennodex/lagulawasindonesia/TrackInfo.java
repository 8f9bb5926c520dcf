/*
 * Plain holder for a track file's title, artist, album and year.
 */
package com.fennodex.lagulawasindonesia;

/**
 * The tags read from a track file.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
