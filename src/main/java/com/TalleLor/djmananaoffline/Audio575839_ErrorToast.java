/*
 * Runnable for the failure path of an Audio575839 track-info request; it drops the progress dialog
 * named by AudioActivity.DIALOG_GETTING_TRACK_INFO and shows a long toast.
 */
package com.TalleLor.djmananaoffline;

import android.widget.Toast;

/** Reports that the track info could not be obtained. */
final class Audio575839_ErrorToast implements Runnable
{
	
    final Audio575839 activity;
    
	Audio575839_ErrorToast(Audio575839 activity) {
		
    	this.activity = activity;
    	
    }

	/** @see java.lang.Runnable#run() */
    @Override
    public final void run() {
    	
    	// The progress dialog is dismissed before the toast, as in the other track-info handlers.
    	activity.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
		
    	// The screen itself is the toast's Context.
    	Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	
    }

}
