/*
 * AudioLoader.FetchCallback bound to one activity and item. A successful fetch hands the item and
 * its StreamInfo to the activity's showTrackInfo; an error can do no more than record its HTML in
 * lastBadHtml.
 */
package com.fennodex.lagulawasindonesia;

final class Audio376358_TrackInfoFetchListener implements AudioLoader.FetchCallback {
   final Audio376358 activity;
   final AudioItem item;

   Audio376358_TrackInfoFetchListener(Audio376358 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onFetched(StreamInfo streamInfo) {
      this.activity.showTrackInfo(this.item, streamInfo);
   }

   @Override
   public final void onError(String html, int errorCode) {
      // The HTML is kept only for error codes -3 and -1. Other codes are ignored.
      if(errorCode == -3 || errorCode == -1) {
         this.activity.lastBadHtml = html;
      }

   }
}
