/*
 * Runnable for a failed track-info lookup: it removes the DIALOG_GET_TRACK_INFO dialog, then shows
 * a long unable_to_get_track_info toast using the activity as context.
 */
package com.fennodex.lagulawasindonesia;

import android.widget.Toast;

final class Audio374693_TrackInfoErrorRunnable implements Runnable {
	final Audio374693 activity;

	Audio374693_TrackInfoErrorRunnable(final Audio374693 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(Audio374693.DIALOG_GET_TRACK_INFO);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
