package com.fennodex.lagulawasindonesia;

import android.widget.Toast;

final class Audio376358$19 implements Runnable {
   final Audio376358 activity;

   Audio376358$19(Audio376358 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
