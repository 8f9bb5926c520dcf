/*
 * Runnable for a failed track-info lookup on Audio376359; it changes no track fields, and its only
 * effect is the dialog removal and a long toast with the unable_to_get_track_info text.
 */
package com.fennodex.lagulawasindonesia;

import android.widget.Toast;

final class Audio376359_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio376359 audio;

  Audio376359_TrackInfoErrorRunnable(Audio376359 activity)
  {
    this.audio = activity;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Dialog 3 is removed before the message shows.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
