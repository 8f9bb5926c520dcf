/*
 * Turns a Shoutcast /7.html page into listener counts, on-air status, bitrate and song title.
 * parse builds a new object or returns null, and empty() hands out one shared instance whose
 * counts stay zero.
 */
package com.fennodex.lagulawasindonesia;

/**
 * Status of a Shoutcast stream, as its server's /7.html page gives it.
 */
public class StreamInfo {
    /**
     * Every empty() call returns this one object, so callers must not change its public fields.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    public int currentListeners;
    /** 1 while the stream is on the air, 0 otherwise. */
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The shared "no info" value. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * Reads a 7.html body: current listeners, status, peak, max, unique listeners, bitrate, song
     * title. Returns null when the page is not in that form.
     */
    static StreamInfo parse(String page) {
        // Strips every tag, across line breaks because of (?s); "<body>3,1,5,100,2,128,Song,
        // Live</body>" becomes "3,1,5,100,2,128,Song, Live".
        final String body = page.replaceAll("(?s)<[^>]*>", "").trim();
        // The limit of 7 keeps commas in the song title inside the last field, so the example's
        // title is "Song, Live".
        final String[] fields = body.split(",", 7);
        if (fields.length < 7) return null;
        final StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The title is kept untrimmed, unlike the numeric fields.
        info.songTitle = fields[6];
        return info;
    }

    /** The title of the song on the air. */
    public String getDescription() {
        return songTitle;
    }
}
