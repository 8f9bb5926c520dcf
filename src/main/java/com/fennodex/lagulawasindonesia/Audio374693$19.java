package com.fennodex.lagulawasindonesia;

import android.widget.Toast;

final class Audio374693$19 implements Runnable {
	final /* synthetic */ Audio374693 this$0;

	Audio374693$19(final Audio374693 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// The literal 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
