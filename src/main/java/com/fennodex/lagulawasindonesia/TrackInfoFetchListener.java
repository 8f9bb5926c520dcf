/*
 * Passes a fetch result for one AudioItem back to the activity. A StreamInfo goes, with the item,
 * to showTrackInfo.
 */
package com.fennodex.lagulawasindonesia;

final class TrackInfoFetchListener implements AudioLoader.FetchCallback {
    final Audio374670 activity;

    private final AudioItem item;

    TrackInfoFetchListener(Audio374670 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onFetched(StreamInfo streamInfo) {
        this.activity.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String errorMessage, int errorType) {
        switch (errorType) {
            // Only error types -3 and -1 keep their message, in lastHtml.
            case -3:
            case -1:
                this.activity.lastHtml = errorMessage;
                break;
            // Other error types are dropped without any change to the activity.
            default:
                return;
        }
    }
}
