package com.TalleLor.djmananaoffline;

import android.widget.Toast;

final class Audio575837_ErrorToast implements Runnable {
    final Audio575837 audio;

    Audio575837_ErrorToast(Audio575837 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dismisses dialog 3 and shows a long toast; 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
