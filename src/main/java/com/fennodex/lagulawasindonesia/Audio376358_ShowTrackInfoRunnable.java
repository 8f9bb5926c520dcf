/*
 * Runnable that opens the TRACK_INFO_DIALOG_ID dialog for an item when no TrackInfo is at hand. It
 * removes the GETTING_TRACK_INFO_DIALOG_ID dialog and fills the activity's trackInfo fields from
 * the item before setting showingTrackInfo.
 */
package com.fennodex.lagulawasindonesia;

final class Audio376358_ShowTrackInfoRunnable implements Runnable {
   final Audio376358 activity;
   final AudioItem item;

   Audio376358_ShowTrackInfoRunnable(Audio376358 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(Audio376358.GETTING_TRACK_INFO_DIALOG_ID);
      // Both trackInfoTask and trackInfoItem are set to null, so no lookup stays recorded as
      // pending.
      this.activity.trackInfoTask = null;
      this.activity.trackInfoItem = null;
      // Same fields as the null-info case of the track info callback, used when no info is
      // available.
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // The info view starts at the top for each newly shown item.
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(Audio376358.TRACK_INFO_DIALOG_ID);
   }
}
