/*
 * Runnable posted by AudioActivity.onPrepareDialog when an asset item's file cannot be opened. It
 * clears the activity's task and pending item through Audio575846's static helpers, so
 * onSaveInstanceState no longer saves the request. It then shows the track info dialog, which
 * onPrepareDialog fills from the fields set here.
 */
package com.TalleLor.djmananaoffline;

final class Audio575846_ResetTask implements Runnable {

	final Audio575846 activity;
	final AudioItem audioItem;

	Audio575846_ResetTask(Audio575846 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		// Same flow as the track info callback, but only title and description are filled. Other
		// fields are cleared.
		this.activity.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
		Audio575846.clearTrackInfoTask(this.activity);
		Audio575846.clearPendingInfoItem(this.activity);
		this.activity.trackInfoTitle = this.audioItem.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.audioItem.description;
		Audio575846.resetTrackInfoScroll(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(AudioActivity.DIALOG_TRACK_INFO);
	}
}
