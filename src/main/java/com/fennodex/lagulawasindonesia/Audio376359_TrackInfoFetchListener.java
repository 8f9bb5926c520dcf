/*
 * Callback given to AudioLoader for one item: onFetched forwards the StreamInfo with the item to
 * the activity's showTrackInfo, and onError can at most store the error HTML.
 */
package com.fennodex.lagulawasindonesia;

final class Audio376359_TrackInfoFetchListener
  implements AudioLoader.FetchCallback
{
  final Audio376359 audio;
  final AudioItem item;

  Audio376359_TrackInfoFetchListener(Audio376359 activity, AudioItem item)
  {
    this.audio = activity;
    this.item = item;
  }
  
  @Override
  public final void onFetched(StreamInfo streamInfo)
  {
    this.audio.showTrackInfo(this.item, streamInfo);
  }
  
  @Override
  public final void onError(String html, int errorCode)
  {
    // Only codes -1 and -3 keep the failure text in lastBadHtml. Every other code is ignored.
    switch (errorCode)
    {
    // The default case being listed first has no effect on matching; -1 falls through to the same
    // store as -3.
    default: 
      return;
    case -1: 
    case -3: 
      this.audio.lastBadHtml = html;
      return;
    }
  }
}
