package com.TalleLor.djmananaoffline;

import android.widget.Toast;

/** Reports that the track info could not be obtained. */
final class Audio575839_ErrorToast implements Runnable
{
	
    final Audio575839 this$0;
    
	Audio575839_ErrorToast(Audio575839 audio575839) {
		
    	this.this$0 = audio575839;
    	
    }

	/** @see java.lang.Runnable#run() */
    @Override
    public final void run() {
    	
    	// Dialog 3 is dismissed before the toast, as in the other track-info handlers.
    	this$0.removeDialog(3);
		
    	Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	
    }

}
