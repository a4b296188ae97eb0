/*
 * Runnable that opens the Audio575839 track info dialog with only the item's title and
 * description, after closing the progress dialog and clearing infoTask and pendingInfoItem.
 */
package com.TalleLor.djmananaoffline;

/** Shows the track info dialog of a list item without track details. */
final class Audio575839_ResetTask implements Runnable
{
    final Audio575839 activity;
	final AudioItem item;
	
	Audio575839_ResetTask(Audio575839 activity, AudioItem audioitem) {
		
    	this.activity = activity;
    	this.item = audioitem;
    	
    }

	/** @see java.lang.Runnable#run() */
    @Override
    public final void run() {
    	
    	activity.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
    	
    	// infoTask and pendingInfoItem are set to null before the fields are filled; the callback
    	// path clears pendingInfoItem last instead.
    	Audio575839.clearTrackInfoTask(activity);

		Audio575839.clearPendingInfoItem(activity);

		// This fills the same fields as the track-info callback, but artist, album, year and
		// shoutcast are always empty.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		// Description is taken from the item, as is the title.
		activity.trackInfoDescription = item.description;
		
		Audio575839.resetTrackInfoScroll(activity);
		// showingTrackInfo is set before the track info dialog is shown, as in the callback path.
		activity.showingTrackInfo = true;
		activity.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    	
    }

}
