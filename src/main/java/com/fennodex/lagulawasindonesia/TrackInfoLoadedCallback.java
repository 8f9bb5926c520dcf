/*
 * Fills the activity's track-info fields when a track lookup returns, taking the title and
 * description from the AudioItem and the artist, album and year from the TrackInfo. It then clears
 * the pending task and track, and swaps dialog 3 for dialog 2.
 */
package com.fennodex.lagulawasindonesia;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio374670 activity;

    private final AudioItem item;

    TrackInfoLoadedCallback(Audio374670 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.pendingTask = null;
        this.activity.pendingTrack = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year set to empty
        // strings so no values remain from an earlier track.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Always blank here, since neither the item nor TrackInfo provides it.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The fields are set before the scroll position is reset and the dialog is shown.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
