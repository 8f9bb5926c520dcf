/*
 * Applies a track-info lookup result for one item to the activity and then shows dialog 2. Dialog
 * 3 is removed and the pending task and item are nulled first; title and description come from the
 * item, and artist, album and year from the TrackInfo if present.
 */
package com.fennodex.lagulawasindonesia;

final class Audio376359_TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Audio376359 audio;
  final AudioItem item;

  Audio376359_TrackInfoLoadedCallback(Audio376359 activity, AudioItem item)
  {
    this.audio = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    this.audio.trackInfoItem = null;
    this.audio.trackInfoTitle = this.item.title;
    // Null info clears artist, album and year so nothing from a previous item remains. The
    // shoutcast field is always cleared.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // Each shown item starts with its scroll at 0.
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    // Dialog 3 is removed first and every field is set before dialog 2 is shown.
    this.audio.showDialog(2);
  }
}
