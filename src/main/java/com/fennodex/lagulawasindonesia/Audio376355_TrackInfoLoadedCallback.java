/*
 * TrackInfoCallback for one item that turns a lookup result into the activity's track fields and
 * shows dialog 2. It first removes dialog 3 and calls clearTrackInfoFetch, then takes title and
 * description from the item and artist, album and year from the TrackInfo when one is given.
 */
package com.fennodex.lagulawasindonesia;

final class Audio376355_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio376355 activity;
	final AudioItem item;

	Audio376355_TrackInfoLoadedCallback(Audio376355 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.clearTrackInfoFetch();
		activity.trackTitle = item.title;
		// Without track info, artist, album and year are blanked so the dialog doesn't show the
		// previous track's values.
		if (trackinfo != null) {
			activity.trackArtist = trackinfo.artist;
			activity.trackAlbum = trackinfo.album;
			activity.trackYear = trackinfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		// trackShoutcast is blank on both branches.
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.resetTrackInfoScroll();
		// All track fields are set before trackInfoReady is raised and the dialog is shown.
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
