package com.TalleLor.djmananaoffline;

/** Shows the track info dialog once the track info of a list item has been read. */
final class Audio575838_TrackInfoCallback implements TrackInfoCallback
{
    final Audio575838 this$0;
	final AudioItem item;
	
	Audio575838_TrackInfoCallback(Audio575838 audio575838, AudioItem audioitem) {
		
    	this.this$0 = audio575838;
    	this.item = audioitem;
    	
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
    	
    	this$0.removeDialog(3);
    	
    	Audio575838.clearTrackInfoTask(this$0);
    	
    	this$0.trackInfoTitle = item.title;
    	
    	// A null track info still opens the dialog, with artist, album and year set to empty
    	// strings rather than null.
    	if (trackinfo != null) {
    		
    		this$0.trackInfoArtist = trackinfo.artist;
    		this$0.trackInfoAlbum = trackinfo.album;
    		this$0.trackInfoYear = trackinfo.year;
    		
    	} else {
    		
    		this$0.trackInfoArtist = "";
    		this$0.trackInfoAlbum = "";
    		this$0.trackInfoYear = "";
    		
    	} // if (trackinfo != null) else
    	
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		
		Audio575838.resetTrackInfoScroll(this$0);
		// The flag is set after every track field is filled, including trackInfoShoutcast, which is
		// always cleared.
		this$0.showingTrackInfo = true;
		Audio575838.clearPendingInfoItem(this$0);
		
		// Dialog 2 is shown only after all fields and showingTrackInfo are set.
		this$0.showDialog(2);
    	
    }

}
