/*
 * Runnable for a failed track-info lookup: it removes the GETTING_TRACK_INFO_DIALOG_ID dialog,
 * then shows the unable_to_get_track_info text as a long toast, leaving every track field as it
 * was.
 */
package com.fennodex.lagulawasindonesia;

import android.widget.Toast;

final class Audio376358_TrackInfoErrorRunnable implements Runnable {
   final Audio376358 activity;

   Audio376358_TrackInfoErrorRunnable(Audio376358 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(Audio376358.GETTING_TRACK_INFO_DIALOG_ID);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
