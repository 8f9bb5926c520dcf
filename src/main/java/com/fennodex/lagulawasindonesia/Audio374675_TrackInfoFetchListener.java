/*
 * Bridges a stream-info fetch to an Audio374675 owner and holds the item so the result can be
 * paired with it. On success, all work is left to the owner's showTrackInfo. An error never
 * touches dialogs or track fields here.
 */
package com.fennodex.lagulawasindonesia;

/**
 * Receives the result of fetching stream information for an item.
 */
final class Audio374675_TrackInfoFetchListener implements AudioLoader.FetchCallback {
  final Audio374675 owner;
  final AudioItem item;

  Audio374675_TrackInfoFetchListener(Audio374675 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Hands the stream info to the owner together with the item captured at construction.
   */
  @Override
  public final void onFetched(StreamInfo streamInfo) {
    owner.showTrackInfo(item, streamInfo);
  }

  @Override
  public final void onError(String html, int errorCode) {
    // Only codes -3 and -1 record the html in lastBadHtml; other codes are ignored.
    if ((errorCode == -3) || (errorCode == -1)) {
      owner.lastBadHtml = html;
    }
  }
}
