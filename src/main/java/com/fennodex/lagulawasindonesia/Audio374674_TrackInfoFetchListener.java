/*
 * Adapts a stream-info fetch to the owning activity. A successful result goes to showTrackInfo,
 * paired with the item captured at construction. An error records the returned page only for the
 * two listed statuses.
 */
package com.fennodex.lagulawasindonesia;

final class  Audio374674_TrackInfoFetchListener implements AudioLoader.FetchCallback {
	final Audio374674 audio;
	final AudioItem item;
	
	Audio374674_TrackInfoFetchListener(Audio374674 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
	}
	
    @Override
    public final void onFetched(StreamInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String htmlPage, int status) {
        // Only statuses -1 and -3 keep the returned page in lastBadHtml; other errors are dropped
        // here.
        if (status == -1 || status == -3) {
        	audio.lastBadHtml = htmlPage;
        }
    }
}
