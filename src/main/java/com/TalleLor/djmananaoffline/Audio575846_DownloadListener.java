/*
 * Forwards a stream metadata lookup for one Audio575846 item to the activity's track info dialog.
 * For error codes -3 and -1 it records the failing text in the activity's lastBadHtml, which
 * isTrackChanged then checks.
 */
package com.TalleLor.djmananaoffline;

final class Audio575846_DownloadListener implements MetadataFetchTask.DownloadListener {

	final Audio575846 activity;
	final AudioItem item;
	
	Audio575846_DownloadListener(Audio575846 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackResult result) {
		Audio575846.showTrackInfo(this.activity, this.item, result);
	}

	@Override
	public final void onError(String text, int code) {
		// Codes -3 and -1 both store text in lastBadHtml. All other codes are ignored.
		switch(code) {
		case -3:
		case -1:
			this.activity.lastBadHtml = text;
		default:
		}
	}
}
