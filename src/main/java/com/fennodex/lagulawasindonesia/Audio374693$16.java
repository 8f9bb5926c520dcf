package com.fennodex.lagulawasindonesia;

final class Audio374693$16 implements AudioLoader.FetchCallback {
	final /* synthetic */ Audio374693 this$0;

	final /* synthetic */ AudioItem val$a;

	Audio374693$16(final Audio374693 this$0, final AudioItem val$a) {
		this.this$0 = this$0;
		this.val$a = val$a;
	}

	@Override
	public final void onFetched(final StreamInfo page) {
		this.this$0.showTrackInfo(this.val$a, page);
	}

	@Override
	public final void onError(final String lastBadHtml, final int n) {
		// Only error codes -3 and -1 keep the returned HTML on the activity; all other codes are
		// dropped.
		switch (n) {
			case -3:
			case -1:
				this.this$0.lastBadHtml = lastBadHtml;
		}
	}
}
