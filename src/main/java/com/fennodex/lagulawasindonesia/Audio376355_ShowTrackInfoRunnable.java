/*
 * Runnable that closes dialog 3, calls clearTrackInfoFetch and fills the activity's track fields
 * from the item alone, then shows dialog 2.
 */
package com.fennodex.lagulawasindonesia;

final class Audio376355_ShowTrackInfoRunnable implements Runnable {
	final Audio376355 activity;
	final AudioItem item;

	Audio376355_ShowTrackInfoRunnable(Audio376355 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfoFetch();
		activity.trackTitle = item.title;
		// No track info is available here, so only the title and description are filled and the
		// rest is cleared.
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.resetTrackInfoScroll();
		// trackInfoReady is raised only once every track field is set, right before dialog 2
		// opens.
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
