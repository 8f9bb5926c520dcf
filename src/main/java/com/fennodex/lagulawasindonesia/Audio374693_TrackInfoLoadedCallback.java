/*
 * Receives the outcome of a track-info lookup for one AudioItem and shows it in the activity's
 * DIALOG_TRACK_INFO dialog. It first removes DIALOG_GET_TRACK_INFO and nulls pendingTask and
 * pendingTrackItem. It then takes the title and description from the item itself and artist, album
 * and year from the metadata, and resets trackInfoScrollY and sets showingTrackInfo before showing
 * the dialog.
 */
package com.fennodex.lagulawasindonesia;

final class Audio374693_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio374693 activity;

	final AudioItem item;

	Audio374693_TrackInfoLoadedCallback(final Audio374693 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo metaData) {
		this.activity.removeDialog(Audio374693.DIALOG_GET_TRACK_INFO);
		this.activity.pendingTask = null;
		this.activity.pendingTrackItem = null;
		this.activity.trackInfoTitle = this.item.title;
		// Without metadata, artist, album and year are blanked so the previous track's values are
		// not shown.
		if (metaData != null) {
			this.activity.trackInfoArtist = metaData.artist;
			this.activity.trackInfoAlbum = metaData.album;
			this.activity.trackInfoYear = metaData.year;
		}
		else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// The shoutcast field is always cleared here, with or without metadata.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(Audio374693.DIALOG_TRACK_INFO);
	}
}
