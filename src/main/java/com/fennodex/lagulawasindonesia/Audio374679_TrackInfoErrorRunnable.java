/*
 * Ends a failed track-info lookup on an Audio374679 activity by closing dialog 3 and showing a
 * long unable_to_get_track_info toast, with the activity as the toast's context.
 */
package com.fennodex.lagulawasindonesia;

import android.widget.Toast;

final class Audio374679_TrackInfoErrorRunnable implements Runnable
{
    final Audio374679 audio;

    @Override
    final public void run()
    {
        // Dialog 3 is removed before the toast; Toast needs a thread with a Looper, so post this
        // to one.
        audio.removeDialog( 3 );
        Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }

    Audio374679_TrackInfoErrorRunnable( Audio374679 audio )
    {
        super();
        this.audio = audio;
    }
}
