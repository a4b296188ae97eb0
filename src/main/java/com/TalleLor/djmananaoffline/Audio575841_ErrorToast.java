package com.TalleLor.djmananaoffline;

import android.widget.Toast;

final class Audio575841_ErrorToast implements Runnable
{

    final Audio575841 owner;

    Audio575841_ErrorToast(Audio575841 audio575841)
    {
        owner = audio575841;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
