package com.fennodex.lagulawasindonesia;

import android.widget.Toast;

final class Audio376359$19
  implements Runnable
{
  final Audio376359 audio;

  Audio376359$19(Audio376359 paramAudio376359)
  {
    this.audio = paramAudio376359;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message shows.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
