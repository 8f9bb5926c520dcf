/*
 * Runnable for the lookup failure path. It builds a Toast, so it must run on a thread with a
 * Looper, and its owner must be a usable Context.
 */
package com.fennodex.lagulawasindonesia;

import android.widget.Toast;

/**
 * Only closes dialog 3 and shows a toast; no track field changes and no player dialog opens.
 */
final class Audio374675_TrackInfoErrorRunnable implements Runnable {
  final Audio374675 owner;

  Audio374675_TrackInfoErrorRunnable(Audio374675 owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
  }
}
