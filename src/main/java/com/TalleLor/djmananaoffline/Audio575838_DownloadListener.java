/*
 * Binds a MetadataFetchTask to an Audio575838 screen and one list item. Fetched metadata is passed
 * with that item to Audio575838.showTrackInfo, and a failure with code -3 or -1 stores the URL in
 * the screen's lastBadHtml.
 */
package com.TalleLor.djmananaoffline;

/** Receives the result of downloading stream metadata for a list item. */
final class Audio575838_DownloadListener implements MetadataFetchTask.DownloadListener
{
    final Audio575838 activity;
	final AudioItem item;
	
	Audio575838_DownloadListener(Audio575838 activity, AudioItem audioitem) {
		
    	this.activity = activity;
    	this.item = audioitem;
    	
    }

    @Override
    public final void onMetadata(TrackResult streamMetaData) {
    	
    	// The item captured at construction is used, not whichever item the screen holds when the
    	// download ends.
    	Audio575838.showTrackInfo(activity, item, streamMetaData);
    	
    }

	/** Remembers the URL whose download failed with response code -3 or -1. */
    @Override
    public final void onError(String url, int responseCode) {
    	
    	// Codes -3 and -1 share one branch. Any other code leaves lastBadHtml unchanged.
    	switch (responseCode) {
    		
    		case -3:
    		case -1:
        		activity.lastBadHtml = url;
        		
        		break;
    		
    	} // switch (responseCode)
    	
    }

}
