/*
 * Runnable for the failure path of an Audio575841 track-info request: it removes the progress
 * dialog, then shows a long toast with the unable_to_get_track_info text.
 */
package com.TalleLor.djmananaoffline;

import android.widget.Toast;

final class Audio575841_ErrorToast implements Runnable
{

    final Audio575841 owner;

    Audio575841_ErrorToast(Audio575841 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
