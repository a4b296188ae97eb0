package com.TalleLor.djmananaoffline;

/** Shows the track info dialog of a list item without track details. */
final class Audio575838_ResetTask implements Runnable
{
    final Audio575838 this$0;
	final AudioItem item;
	
	Audio575838_ResetTask(Audio575838 audio575838, AudioItem audioitem) {
		
    	this.this$0 = audio575838;
    	this.item = audioitem;
    	
    }

	/** @see java.lang.Runnable#run() */
    @Override
    public final void run() {
    	
    	this$0.removeDialog(3);
    	
    	Audio575838.clearTrackInfoTask(this$0);

		Audio575838.clearPendingInfoItem(this$0);

		// This fills the same fields as the track-info callback, but artist, album, year and
		// shoutcast are always empty.
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		
		Audio575838.resetTrackInfoScroll(this$0);
		// showingTrackInfo is set before dialog 2 is shown, as in the callback path.
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
    	
    }

}
