package com.fennodex.lagulawasindonesia;

final class Audio376359$16
  implements AudioLoader.FetchCallback
{
  final Audio376359 audio;
  final AudioItem item;

  Audio376359$16(Audio376359 paramAudio376359, AudioItem paramAudioItem)
  {
    this.audio = paramAudio376359;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onFetched(StreamInfo paramStreamInfo)
  {
    this.audio.showTrackInfo(this.item, paramStreamInfo);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -1 and -3 keep the failure text in lastBadHtml. Every other code is ignored.
    switch (paramInt)
    {
    default: 
      return;
    case -1: 
    case -3: 
      this.audio.lastBadHtml = paramString;
      return;
    }
  }
}
