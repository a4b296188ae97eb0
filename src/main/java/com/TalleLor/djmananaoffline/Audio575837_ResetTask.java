/*
 * Runnable that opens the Audio575837 track info dialog for an item without looking anything up.
 * It clears the progress dialog, the task and the pending item, then shows the item's title and
 * description with artist, album, year and shoutcast blank.
 */
package com.TalleLor.djmananaoffline;

final class Audio575837_ResetTask implements Runnable {
    final Audio575837 audio;
    final AudioItem item;

    Audio575837_ResetTask(Audio575837 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio575837.Dialogs.GETTING_TRACK_INFO);
        Audio575837.clearTrackInfoTask(this.audio);
        Audio575837.clearPendingInfoItem(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio575837.resetTrackInfoScroll(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio575837.Dialogs.TRACK_INFO);
    }
}
