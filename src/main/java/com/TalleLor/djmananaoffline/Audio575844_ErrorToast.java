/*
 * Runnable that ends an Audio575844 track-info request when there is nothing to show: it removes
 * the progress dialog and shows a long toast saying the track info could not be read.
 */
package com.TalleLor.djmananaoffline;

import android.widget.Toast;

final class Audio575844_ErrorToast implements Runnable {
    Audio575844_ErrorToast(Audio575844 activity) {
        this.activity = activity;
    }


    @Override
    public final void run() {
        // No track info available; show the "unable..." message
        this.activity.removeDialog(Audio575844.DIALOG_PROGRESS);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    private final Audio575844 activity;
}
