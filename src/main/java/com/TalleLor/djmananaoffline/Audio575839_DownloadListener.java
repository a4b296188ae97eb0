/*
 * Binds a MetadataFetchTask to an Audio575839 screen and one list item. It forwards fetched
 * metadata to Audio575839.showTrackInfo with that item and keeps the URL of a -3 or -1 failure in
 * lastBadHtml.
 */
package com.TalleLor.djmananaoffline;

/** Receives the result of downloading stream metadata for a list item. */
final class Audio575839_DownloadListener implements MetadataFetchTask.DownloadListener
{
    /**
     * This is the same listener as in Audio575838, bound to an Audio575839 instance.
     */
    final Audio575839 activity;
	final AudioItem item;
	
	Audio575839_DownloadListener(Audio575839 activity, AudioItem audioitem) {
		
    	this.activity = activity;
    	this.item = audioitem;
    	
    }

    @Override
    public final void onMetadata(TrackResult streamMetaData) {
    	
    	// Goes through the static forwarder, which calls the screen's own showTrackInfo with the
    	// captured item.
    	Audio575839.showTrackInfo(activity, item, streamMetaData);
    	
    }

	/** Remembers the URL whose download failed with response code -3 or -1. */
    @Override
    public final void onError(String url, int responseCode) {
    	
    	// Only codes -3 and -1 store the URL. A later failure overwrites the earlier URL.
    	switch (responseCode) {
    		
    		case -3:
    		case -1:
        		activity.lastBadHtml = url;
        		
        		break;
    		
    	} // switch (responseCode)
    	
    }

}
