/*
 * Receives the metadata lookup result for one Audio575844 item. It removes the progress dialog and
 * clears the activity's task through a static helper. Title and description come from the item;
 * artist, album and year come from the result, or are empty strings when the result is null. The
 * scroll offset is reset, the pending item is cleared and the message dialog is shown last.
 */
package com.TalleLor.djmananaoffline;

final class Audio575844_TrackInfoCallback implements TrackInfoCallback {
    Audio575844_TrackInfoCallback(Audio575844 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }


    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The progress dialog is removed before the track info dialog shows the new track fields.
        this.activity.removeDialog(Audio575844.DIALOG_PROGRESS);
        Audio575844.clearTrackInfoTask(this.activity);

        this.activity.trackInfoTitle = this.item.title;
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The stream section is always emptied on this path.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio575844.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;

        Audio575844.clearPendingInfoItem(this.activity);
        this.activity.showDialog(Audio575844.DIALOG_MESSAGE);
    }

    private final AudioItem item;
    private final Audio575844 activity;
}
