package com.TalleLor.djmananaoffline;

import android.widget.Toast;

/**
 * Closes the getting-track-info dialog and shows a toast, leaving the info fields unchanged.
 */
final class TrackInfoFailedTask implements Runnable {

    final Audio575848 owner;

    TrackInfoFailedTask(final Audio575848 audioPlayer) {
        super();
        owner = audioPlayer;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio575848.DIALOG_ID_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
