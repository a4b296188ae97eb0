package com.TalleLor.djmananaoffline;

/**
 * Opens the info dialog with only title and description set. clearPendingInfoItem runs here
 * before the fields are set, whereas the track-info callback calls it after them.
 */
final class Audio575840_ResetTask implements Runnable {
    final Audio575840 activity;
    final AudioItem item;

    Audio575840_ResetTask(final Audio575840 activity,
                          final AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
        Audio575840.clearTrackInfoTask(this.activity);
        Audio575840.clearPendingInfoItem(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;

        Audio575840.resetTrackInfoScroll(this.activity);

        this.activity.showingTrackInfo = true;
        this.activity.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    }
}
