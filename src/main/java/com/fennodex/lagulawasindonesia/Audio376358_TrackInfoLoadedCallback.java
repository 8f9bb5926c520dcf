/*
 * Turns the result of a track-info lookup for one item into the activity's trackInfo fields and
 * opens the TRACK_INFO_DIALOG_ID dialog. Title and description always come from the item; artist,
 * album and year come from the TrackInfo when it is not null.
 */
package com.fennodex.lagulawasindonesia;

final class Audio376358_TrackInfoLoadedCallback implements TrackInfoCallback {
   final Audio376358 activity;
   final AudioItem item;

   Audio376358_TrackInfoLoadedCallback(Audio376358 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // The progress dialog is removed before the track fields are filled and the info dialog shown.
      this.activity.removeDialog(Audio376358.GETTING_TRACK_INFO_DIALOG_ID);
      // The finished lookup is dropped by nulling both the task and the item it was for.
      this.activity.trackInfoTask = null;
      this.activity.trackInfoItem = null;
      this.activity.trackInfoTitle = this.item.title;
      // A null trackInfo leaves artist, album and year empty rather than keeping stale values.
      if(trackInfo != null) {
         this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      // Always blank for this callback.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // The info view starts scrolled to the top, and showingTrackInfo is set only after all
      // fields, just before the dialog is shown.
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(Audio376358.TRACK_INFO_DIALOG_ID);
   }
}
