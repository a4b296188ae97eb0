package com.TalleLor.djmananaoffline;

/** Receives the result of downloading stream metadata for a list item. */
final class Audio575838_DownloadListener implements MetadataFetchTask.DownloadListener
{
    final Audio575838 this$0;
	final AudioItem item;
	
	Audio575838_DownloadListener(Audio575838 audio575838, AudioItem audioitem) {
		
    	this.this$0 = audio575838;
    	this.item = audioitem;
    	
    }

    @Override
    public final void onMetadata(TrackResult streamMetaData) {
    	
    	Audio575838.showTrackInfo(this$0, item, streamMetaData);
    	
    }

	/** Remembers the URL whose download failed with response code -3 or -1. */
    @Override
    public final void onError(String url, int responseCode) {
    	
    	// Codes -3 and -1 share one branch. Any other code leaves lastBadHtml unchanged.
    	switch (responseCode) {
    		
    		case -3:
    		case -1:
        		this$0.lastBadHtml = url;
        		
        		break;
    		
    	} // switch (responseCode)
    	
    }

}
