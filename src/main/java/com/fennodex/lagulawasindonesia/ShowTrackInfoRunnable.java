/*
 * Shows track info built from the AudioItem alone. It copies the item's title and description into
 * the activity, blanks artist, album, year and shoutcast, resets the scroll position, and swaps
 * dialog 3 for dialog 2.
 */
package com.fennodex.lagulawasindonesia;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio374670 activity;

    private final AudioItem item;

    ShowTrackInfoRunnable(Audio374670 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Clears the pending task and track so neither is kept once the info is shown.
        this.activity.pendingTask = null;
        this.activity.pendingTrack = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
