/*
 * Runnable that shows the track info dialog for one AudioItem without any fetched metadata. It
 * takes dialog 3 away, calls clearTrackInfoFetch and resetTrackInfoScroll on the activity, copies
 * the item's title and description, and sets showingTrackInfo before dialog 2 opens.
 */
package com.fennodex.lagulawasindonesia;

final class Audio374679_ShowTrackInfoRunnable implements Runnable
{
    final Audio374679 audio;
    final AudioItem item;

    @Override
    final public void run()
    {
        // Same dialog swap as the track info callback, but every field except title and
        // description is always blanked.
        audio.removeDialog( 3 );
        audio.clearTrackInfoFetch();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog( 2 );
    }

    Audio374679_ShowTrackInfoRunnable( Audio374679 audio, AudioItem item )
    {
        super();
        this.audio = audio;
        this.item = item;
    }
}
