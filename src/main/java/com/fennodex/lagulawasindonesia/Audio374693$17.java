package com.fennodex.lagulawasindonesia;

final class Audio374693$17 implements TrackInfoCallback {
	final /* synthetic */ Audio374693 this$0;

	final /* synthetic */ AudioItem val$a;

	Audio374693$17(final Audio374693 this$0, final AudioItem val$a) {
		this.this$0 = this$0;
		this.val$a = val$a;
	}

	@Override
	public final void onTrackInfo(final TrackInfo metaData) {
		this.this$0.removeDialog(3);
		this.this$0.pendingTask = null;
		this.this$0.pendingTrackItem = null;
		this.this$0.trackInfoTitle = this.val$a.title;
		// Without metadata, artist, album and year are blanked so the previous track's values are
		// not shown.
		if (metaData != null) {
			this.this$0.trackInfoArtist = metaData.artist;
			this.this$0.trackInfoAlbum = metaData.album;
			this.this$0.trackInfoYear = metaData.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// The shoutcast field is always cleared here, with or without metadata.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
