/*
 * Runnable for the failure path of an Audio575838 track-info request; it leaves the screen without
 * the progress dialog and with a long toast.
 */
package com.TalleLor.djmananaoffline;

import android.widget.Toast;

/** Reports that the track info could not be obtained. */
final class Audio575838_ErrorToast implements Runnable
{
	
    final Audio575838 activity;
    
	Audio575838_ErrorToast(Audio575838 activity) {
		
    	this.activity = activity;
    	
    }

	/** @see java.lang.Runnable#run() */
    @Override
    public final void run() {
    	
    	// The progress dialog is dismissed before the toast, as in the other track-info handlers.
    	activity.removeDialog(Audio575838.DIALOG_GETTING_TRACK_INFO);
		
    	// The screen itself is the toast's Context.
    	Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	
    }

}
