package com.TalleLor.djmananaoffline;

import android.widget.Toast;

final class Audio575846_ErrorToast implements Runnable {

	final Audio575846 activity;

	Audio575846_ErrorToast(Audio575846 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast in place of dialog 2.
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
