/*
 * Runnable that swaps dialog 3 for dialog 2 on the owner without any fetched metadata. It nulls
 * pendingTask and pendingItem so no lookup stays pending, blanks artist, album, year and
 * shoutcast, and resets trackInfoScrollY to 0.
 */
package com.fennodex.lagulawasindonesia;

final class Audio374690_ShowTrackInfoRunnable implements Runnable
{
	final Audio374690 owner;
	
	Audio374690_ShowTrackInfoRunnable(Audio374690 _owner, AudioItem _item)
	{
		owner = _owner;
		item = _item;
	}

	final AudioItem item;
	@Override
	public final void run()
	{
		// Dialog 3 shows fetching progress, dialog 2 shows the track info
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		// This path shows only the item's own title and description.
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
