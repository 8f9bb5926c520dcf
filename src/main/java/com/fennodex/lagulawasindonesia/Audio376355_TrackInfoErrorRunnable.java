/*
 * Runnable holding only the activity; running it is the failure path of the track-info lookup, and
 * it changes none of the activity's track fields.
 */
package com.fennodex.lagulawasindonesia;

import android.widget.Toast;

final class Audio376355_TrackInfoErrorRunnable implements Runnable {
	final Audio376355 activity;

	Audio376355_TrackInfoErrorRunnable(Audio376355 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Closes the waiting dialog and tells the user the track info lookup failed.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
