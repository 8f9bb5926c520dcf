/*
 * Runnable that closes progress dialog 3 and shows a long toast saying track info could not be
 * fetched. No track fields change and no other dialog opens.
 */
package com.fennodex.lagulawasindonesia;

import android.widget.Toast;

final class  Audio374674_TrackInfoErrorRunnable implements Runnable {
	final Audio374674 audio;
	
	Audio374674_TrackInfoErrorRunnable(Audio374674 audio) {
        this.audio = audio;
	}
	
    @Override
    public final void run() {
        audio.removeDialog(3);
        // Shows a Toast, so this Runnable must run on a thread with a Looper.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
