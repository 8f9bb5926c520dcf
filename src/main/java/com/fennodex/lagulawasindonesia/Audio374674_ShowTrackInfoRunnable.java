/*
 * Fills the owning activity's track-info fields from one item alone and swaps progress dialog 3
 * for info dialog 2. As a Runnable it can be posted and run later. The pending fetch is cleared
 * and the scroll is reset before showingTrackInfo is raised.
 */
package com.fennodex.lagulawasindonesia;

final class  Audio374674_ShowTrackInfoRunnable implements Runnable {
	final Audio374674 audio;
	final AudioItem item;
	
	Audio374674_ShowTrackInfoRunnable(Audio374674 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
	}
	

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfoFetch();
    	// Same result as a TrackInfo callback with no info: only title and description come from
    	// the item; the rest are empty.
    	audio.trackInfoTitle = item.title;
    	audio.trackInfoArtist = "";
    	audio.trackInfoAlbum = "";
    	audio.trackInfoYear = "";
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = item.description;
    	audio.resetTrackInfoScroll();
    	audio.showingTrackInfo = true;
    	audio.showDialog(2);
    }
}
