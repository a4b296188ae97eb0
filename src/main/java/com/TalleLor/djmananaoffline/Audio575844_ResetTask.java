/*
 * Runnable that closes an Audio575844 progress dialog and opens its message dialog for one item.
 * The activity's task and pending item are cleared first through its static helpers, so the
 * finished request is not kept. The dialog fields, a zero scroll offset and the showingTrackInfo
 * flag are then set before showDialog is called.
 */
package com.TalleLor.djmananaoffline;

/**
 * Used when no track info comes back. It fills the same fields as the callback, with artist, album
 * and year left empty.
 */
final class Audio575844_ResetTask implements Runnable {
    Audio575844_ResetTask(Audio575844 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }


    @Override
    public final void run() {
        this.activity.removeDialog(Audio575844.DIALOG_PROGRESS);
        Audio575844.clearTrackInfoTask(this.activity);

        Audio575844.clearPendingInfoItem(this.activity);
        // Show track information dialog
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio575844.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio575844.DIALOG_MESSAGE);
    }

    private final AudioItem item;
    private final Audio575844 activity;
}
