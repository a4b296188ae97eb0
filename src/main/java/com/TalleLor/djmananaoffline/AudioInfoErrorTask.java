/*
 * Removes the owner's dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.TalleLor.djmananaoffline;

import android.widget.Toast;

final class AudioInfoErrorTask implements Runnable
{
	final Audio575845 owner;

	AudioInfoErrorTask(Audio575845 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
