/*
 * Callback for an AudioLoader fetch on one track. onFetched passes the item fixed at construction
 * and the StreamInfo to the activity's showTrackInfo. onError neither removes a dialog nor shows a
 * message.
 */
package com.fennodex.lagulawasindonesia;

final class Audio374693_TrackInfoFetchListener implements AudioLoader.FetchCallback {
	final Audio374693 activity;

	final AudioItem item;

	Audio374693_TrackInfoFetchListener(final Audio374693 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onFetched(final StreamInfo streamInfo) {
		this.activity.showTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML on the activity; all other codes are
		// dropped.
		switch (errorCode) {
			case -3:
			case -1:
				this.activity.lastBadHtml = html;
		}
	}
}
