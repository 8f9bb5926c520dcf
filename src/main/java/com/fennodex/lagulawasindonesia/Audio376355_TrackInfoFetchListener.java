/*
 * Receives the outcome of an AudioLoader fetch for one item: a fetched StreamInfo goes with the
 * item to the activity's showTrackInfo, while an error can at most store its HTML in
 * lastErrorHtml.
 */
package com.fennodex.lagulawasindonesia;

final class Audio376355_TrackInfoFetchListener implements AudioLoader.FetchCallback {
	final Audio376355 activity;
	final AudioItem item;

	Audio376355_TrackInfoFetchListener(Audio376355 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onFetched(StreamInfo result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String errorHtml, int errorCode) {
		// Only error codes -3 and -1 store the error HTML on the activity; all other codes are
		// ignored.
		if (errorCode != -3) {
			if (errorCode != -1) {
				return;
			}
		}
		activity.lastErrorHtml = errorHtml;
	}
}
