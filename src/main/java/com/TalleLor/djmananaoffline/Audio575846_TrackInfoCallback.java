/*
 * Receives the asset or file metadata lookup for one Audio575846 item. createTrackInfoCallback
 * builds it when onPrepareDialog starts an AssetMetadataTask or FileTrackInfoTask. It writes the
 * dialog fields that onPrepareDialog reads and shows DIALOG_TRACK_INFO last. Clearing infoTask and
 * pendingInfoItem ends the request, so neither a recreated activity nor a manager broadcast starts
 * it again.
 */
package com.TalleLor.djmananaoffline;

final class Audio575846_TrackInfoCallback implements TrackInfoCallback {

	final Audio575846 activity;
	final AudioItem item;

	Audio575846_TrackInfoCallback(Audio575846 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Closes the progress dialog, then fills the info fields before showing the track info dialog.
		this.activity.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
		Audio575846.clearTrackInfoTask(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		// A null trackInfo clears artist, album and year, so values from an earlier item are not
		// shown.
		if(trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}

		// Empty, so onPrepareDialog hides the stream section for file metadata.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio575846.resetTrackInfoScroll(this.activity);
		this.activity.showingTrackInfo = true;
		Audio575846.clearPendingInfoItem(this.activity);
		this.activity.showDialog(AudioActivity.DIALOG_TRACK_INFO);
	}
}
