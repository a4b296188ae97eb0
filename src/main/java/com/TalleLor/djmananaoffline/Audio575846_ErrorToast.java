/*
 * Runnable posted by AudioActivity.onPrepareDialog when a track-info request has no pending item,
 * so the request ends on the UI thread.
 */
package com.TalleLor.djmananaoffline;

import android.widget.Toast;

final class Audio575846_ErrorToast implements Runnable {

	final Audio575846 activity;

	Audio575846_ErrorToast(Audio575846 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Closes the progress dialog and shows a long toast in place of the track info dialog.
		this.activity.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
