/*
 * Runnable that replaces the Audio575838 progress dialog with the track info dialog when no
 * details are fetched, using only the item's title and description.
 */
package com.TalleLor.djmananaoffline;

/** Shows the track info dialog of a list item without track details. */
final class Audio575838_ResetTask implements Runnable
{
    final Audio575838 activity;
	final AudioItem item;
	
	Audio575838_ResetTask(Audio575838 activity, AudioItem audioitem) {
		
    	this.activity = activity;
    	this.item = audioitem;
    	
    }

	/** @see java.lang.Runnable#run() */
    @Override
    public final void run() {
    	
    	activity.removeDialog(Audio575838.DIALOG_GETTING_TRACK_INFO);
    	
    	// Both the task reference and the pending item are cleared here before any field is set,
    	// whereas the callback path clears the pending item last.
    	Audio575838.clearTrackInfoTask(activity);

		Audio575838.clearPendingInfoItem(activity);

		// This fills the same fields as the track-info callback, but artist, album, year and
		// shoutcast are always empty.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		Audio575838.resetTrackInfoScroll(activity);
		// showingTrackInfo is set before the track info dialog is shown, as in the callback path.
		activity.showingTrackInfo = true;
		activity.showDialog(Audio575838.DIALOG_TRACK_INFO);
    	
    }

}
