/*
 * Runnable for the failure path of a track-info request on Audio575837: it removes the progress
 * dialog, then shows a long toast with the unable_to_get_track_info text.
 */
package com.TalleLor.djmananaoffline;

import android.widget.Toast;

final class Audio575837_ErrorToast implements Runnable {
    final Audio575837 audio;

    Audio575837_ErrorToast(Audio575837 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio575837.Dialogs.GETTING_TRACK_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
