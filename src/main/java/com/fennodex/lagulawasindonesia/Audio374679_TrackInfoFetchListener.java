/*
 * Callback that an AudioLoader fetch about one item reports to. onFetched forwards the item fixed
 * at construction and the StreamInfo to the activity's showTrackInfo. onError neither closes a
 * dialog nor shows a message.
 */
package com.fennodex.lagulawasindonesia;

final class Audio374679_TrackInfoFetchListener implements AudioLoader.FetchCallback
{
    final Audio374679 audio;
    final AudioItem item;

    @Override
    final public void onFetched( StreamInfo streamInfo )
    {
        audio.showTrackInfo(item, streamInfo);
    }

    @Override
    final public void onError( String html, int errorCode )
    {
        // Only codes -3 and -1 keep the returned html on audio.lastBadHtml; other failure codes
        // are ignored.
        switch ( errorCode )
        {
            case -3:
            case -1:
            {
                audio.lastBadHtml = html;
                break;
            }
            default:
        }
    }

    Audio374679_TrackInfoFetchListener( Audio374679 audio, AudioItem item )
    {
        super();
        this.audio = audio;
        this.item = item;
    }
}
