package com.fennodex.lagulawasindonesia;

final class Audio376359$17
  implements TrackInfoCallback
{
  final Audio376359 audio;
  final AudioItem item;

  Audio376359$17(Audio376359 paramAudio376359, AudioItem paramAudioItem)
  {
    this.audio = paramAudio376359;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    this.audio.trackInfoItem = null;
    this.audio.trackInfoTitle = this.item.title;
    // Null info clears artist, album and year so nothing from a previous item remains. The
    // shoutcast field is always cleared.
    if (paramTrackInfo != null)
    {
      this.audio.trackInfoArtist = paramTrackInfo.artist;
      this.audio.trackInfoAlbum = paramTrackInfo.album;
      this.audio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    // Dialog 3 is removed first and every field is set before dialog 2 is shown.
    this.audio.showDialog(2);
  }
}
