/*
 * Runnable the owner runs after a track-info lookup fails. It needs no item, only the owner, which
 * removes dialog 3 and serves as the toast's context.
 */
package com.fennodex.lagulawasindonesia;

import android.widget.Toast;

final class Audio374690_TrackInfoErrorRunnable implements Runnable
{
	final Audio374690 owner;
	
	Audio374690_TrackInfoErrorRunnable(Audio374690 _owner)
	{
		owner = _owner;
	}

	@Override
	public final void run()
	{
		// Closes the progress dialog and shows a toast. No track dialog is opened.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
