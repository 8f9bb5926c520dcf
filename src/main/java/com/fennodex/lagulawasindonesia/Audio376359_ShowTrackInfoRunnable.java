/*
 * Runnable that opens dialog 2 for an item when no TrackInfo is at hand, after removing dialog 3.
 * It nulls trackInfoTask and trackInfoItem, takes title and description from the item, blanks the
 * other fields and resets the scroll to 0.
 */
package com.fennodex.lagulawasindonesia;

final class Audio376359_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio376359 audio;
  final AudioItem item;

  Audio376359_ShowTrackInfoRunnable(Audio376359 activity, AudioItem item)
  {
    this.audio = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Same result as a null TrackInfo in Audio376359_TrackInfoLoadedCallback.
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    this.audio.trackInfoItem = null;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
