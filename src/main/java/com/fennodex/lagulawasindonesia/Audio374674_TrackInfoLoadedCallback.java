/*
 * Turns the result of a track-info lookup for one item into the activity's track-info fields, then
 * replaces progress dialog 3 with info dialog 2. Title and description always come from the item.
 * Artist, album and year come from the info when it is present. The stream section is always
 * blank.
 */
package com.fennodex.lagulawasindonesia;

final class  Audio374674_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio374674 audio;
	final AudioItem item;
	
	Audio374674_TrackInfoLoadedCallback(Audio374674 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
	}
	
    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.clearTrackInfoFetch();
        audio.trackInfoTitle = item.title;
        // Missing track info leaves artist, album and year empty rather than null. All track info
        // fields are filled before dialog 2 is shown.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
        	audio.trackInfoArtist = "";
        	audio.trackInfoAlbum = "";
        	audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
