/*
 * Callback that turns a finished track-info lookup for one AudioItem into the activity's track
 * info dialog. It calls clearTrackInfoFetch so the lookup no longer counts as pending, takes title
 * and description from the item and artist, album and year from the TrackInfo, then calls
 * resetTrackInfoScroll and sets showingTrackInfo before dialog 2 opens.
 */
package com.fennodex.lagulawasindonesia;

final class Audio374679_TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audio374679 audio;
    final AudioItem item;

    @Override
    final public void onTrackInfo( TrackInfo trackInfo )
    {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog( 3 );
        audio.clearTrackInfoFetch();
        // The title always comes from the item, never from the TrackInfo.
        audio.trackInfoTitle = item.title;
        // With no track info, artist, album and year become empty strings, so only title and
        // description are shown.
        if ( trackInfo != null )
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Cleared on both paths.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog( 2 );
    }

    Audio374679_TrackInfoLoadedCallback( Audio374679 audio, AudioItem item )
    {
        super();
        this.audio = audio;
        this.item = item;
    }
}
