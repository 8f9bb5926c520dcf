package com.fennodex.lagulawasindonesia;

final class Audio376359$18
  implements Runnable
{
  final Audio376359 audio;
  final AudioItem item;

  Audio376359$18(Audio376359 paramAudio376359, AudioItem paramAudioItem)
  {
    this.audio = paramAudio376359;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    // Same result as a null TrackInfo in Audio376359$17.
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
