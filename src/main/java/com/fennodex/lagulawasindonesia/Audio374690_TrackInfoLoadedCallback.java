/*
 * Callback that shows the result of a track-info lookup for one item. It nulls pendingTask and
 * pendingItem on the owner, takes title and description from the item and artist, album and year
 * from the TrackInfo, empties trackShoutcast, sets trackInfoScrollY to 0 and showingTrackInfo to
 * true, and opens dialog 2.
 */
package com.fennodex.lagulawasindonesia;

final class Audio374690_TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio374690 owner;
	
	Audio374690_TrackInfoLoadedCallback(Audio374690 _owner, AudioItem _item)
	{
		owner = _owner;
		item = _item;
	}

	final AudioItem item;
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 shows fetching progress, dialog 2 shows the track info
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackTitle = item.title;
		// A null info clears artist, album and year, so values from an earlier track are not
		// shown. The fields are set before the dialog is prepared and shown.
		if (info != null)
		{
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
