package com.TalleLor.djmananaoffline;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast saying the track info could not be fetched.
 */
final class Audio575840_ErrorToast implements Runnable {
    final Audio575840 activity;

    Audio575840_ErrorToast(final Audio575840 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
