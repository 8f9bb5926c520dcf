package com.fennodex.lagulawasindonesia;

final class Audio374693$18 implements Runnable {
	final /* synthetic */ Audio374693 this$0;

	final /* synthetic */ AudioItem val$a;

	Audio374693$18(final Audio374693 this$0, final AudioItem val$a) {
		this.this$0 = this$0;
		this.val$a = val$a;
	}

	@Override
	public final void run() {
		// This fallback fills in only the title and description and blanks every other track-info
		// field before showing dialog 2.
		this.this$0.removeDialog(3);
		this.this$0.pendingTask = null;
		this.this$0.pendingTrackItem = null;
		this.this$0.trackInfoTitle = this.val$a.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
