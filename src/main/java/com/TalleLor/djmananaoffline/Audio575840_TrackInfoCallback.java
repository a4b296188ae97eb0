package com.TalleLor.djmananaoffline;

/**
 * Fills the track info fields from fetched track info and then opens the track info dialog.
 */
final class Audio575840_TrackInfoCallback implements TrackInfoCallback {
    final Audio575840 activity;
    final AudioItem item;

    Audio575840_TrackInfoCallback(final Audio575840 activity,
                                  final AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
        Audio575840.clearTrackInfoTask(this.activity);
        this.activity.trackInfoTitle = this.item.title;

        if (trackInfo != null) {
            this.activity.trackInfoArtist =
                    trackInfo.artist;
            this.activity.trackInfoAlbum =
                    trackInfo.album;
            this.activity.trackInfoYear =
                    trackInfo.year;
        } else {
            // Null info clears artist, album and year, so values from an earlier item are not
            // carried over.
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        // The shoutcast text always starts empty, whatever the track info holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;

        Audio575840.resetTrackInfoScroll(this.activity);

        this.activity.showingTrackInfo = true;
        Audio575840.clearPendingInfoItem(this.activity);

        this.activity.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    }
}
