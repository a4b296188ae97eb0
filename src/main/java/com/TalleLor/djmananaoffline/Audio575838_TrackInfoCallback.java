/*
 * Turns the TrackInfo read for one Audio575838 item into the screen's track info dialog. The
 * progress dialog and the task reference go first. Title and description then come from the item,
 * artist, album and year come from the result, and the pending item is cleared just before the
 * dialog opens.
 */
package com.TalleLor.djmananaoffline;

/** Shows the track info dialog once the track info of a list item has been read. */
final class Audio575838_TrackInfoCallback implements TrackInfoCallback
{
    final Audio575838 activity;
	final AudioItem item;
	
	Audio575838_TrackInfoCallback(Audio575838 activity, AudioItem audioitem) {
		
    	this.activity = activity;
    	this.item = audioitem;
    	
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
    	
    	activity.removeDialog(Audio575838.DIALOG_GETTING_TRACK_INFO);
    	
    	// The task has finished, so the screen's reference to it is dropped before the fields are
    	// filled.
    	Audio575838.clearTrackInfoTask(activity);
    	
    	activity.trackInfoTitle = item.title;
    	
    	// A null track info still opens the dialog, with artist, album and year set to empty
    	// strings rather than null.
    	if (trackinfo != null) {
    		
    		activity.trackInfoArtist = trackinfo.artist;
    		activity.trackInfoAlbum = trackinfo.album;
    		activity.trackInfoYear = trackinfo.year;
    		
    	} else {
    		
    		activity.trackInfoArtist = "";
    		activity.trackInfoAlbum = "";
    		activity.trackInfoYear = "";
    		
    	} // if (trackinfo != null) else
    	
		activity.trackInfoShoutcast = "";
		// Description comes from the item, never from the track info.
		activity.trackInfoDescription = item.description;
		
		Audio575838.resetTrackInfoScroll(activity);
		// The flag is set after every track field is filled, including trackInfoShoutcast, which is
		// always cleared.
		activity.showingTrackInfo = true;
		Audio575838.clearPendingInfoItem(activity);
		
		// The track info dialog is shown only after all fields and showingTrackInfo are set.
		activity.showDialog(Audio575838.DIALOG_TRACK_INFO);
    	
    }

}
