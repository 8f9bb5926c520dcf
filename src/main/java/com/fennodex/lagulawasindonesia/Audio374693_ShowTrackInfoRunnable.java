/*
 * Runnable that replaces the DIALOG_GET_TRACK_INFO dialog with DIALOG_TRACK_INFO on the activity.
 * Before showing it, the runnable nulls pendingTask and pendingTrackItem so the lookup no longer
 * counts as pending, and it sets trackInfoScrollY to 0 and showingTrackInfo to true so the new
 * dialog starts at its top.
 */
package com.fennodex.lagulawasindonesia;

final class Audio374693_ShowTrackInfoRunnable implements Runnable {
	final Audio374693 activity;

	final AudioItem item;

	Audio374693_ShowTrackInfoRunnable(final Audio374693 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// This fallback fills in only the title and description and blanks every other track-info
		// field before showing the track info dialog.
		this.activity.removeDialog(Audio374693.DIALOG_GET_TRACK_INFO);
		this.activity.pendingTask = null;
		this.activity.pendingTrackItem = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(Audio374693.DIALOG_TRACK_INFO);
	}
}
