package com.TalleLor.djmananaoffline;

import android.widget.Toast;

/** Reports that the track info could not be obtained. */
final class Audio575838_ErrorToast implements Runnable
{
	
    final Audio575838 this$0;
    
	Audio575838_ErrorToast(Audio575838 audio575838) {
		
    	this.this$0 = audio575838;
    	
    }

	/** @see java.lang.Runnable#run() */
    @Override
    public final void run() {
    	
    	// Dialog 3 is dismissed before the toast, as in the other track-info handlers.
    	this$0.removeDialog(3);
		
    	Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	
    }

}
