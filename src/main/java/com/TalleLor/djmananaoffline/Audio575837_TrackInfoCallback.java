/*
 * Receives the TrackInfo read for one Audio575837 item and turns it into the screen's track info
 * dialog by filling the trackInfo fields, resetting the scroll and opening Dialogs.TRACK_INFO.
 */
package com.TalleLor.djmananaoffline;

final class Audio575837_TrackInfoCallback implements TrackInfoCallback {
    final Audio575837 audio;
    final AudioItem item;

    Audio575837_TrackInfoCallback(Audio575837 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is dismissed before the track info dialog is shown.
        this.audio.removeDialog(Audio575837.Dialogs.GETTING_TRACK_INFO);
        // The task has delivered its result, so the screen's reference to it is dropped.
        Audio575837.clearTrackInfoTask(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // A null result clears artist, album and year to empty strings. Title and description
        // always come from the item.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // This path never has shoutcast data, so that field is always blanked, clearing any value
        // left from an earlier stream.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio575837.resetTrackInfoScroll(this.audio);
        // The flag is set before the track info dialog is shown.
        this.audio.showingTrackInfo = true;
        // The pending item is cleared only after the fields are set, right before the dialog
        // opens.
        Audio575837.clearPendingInfoItem(this.audio);
        this.audio.showDialog(Audio575837.Dialogs.TRACK_INFO);
    }
}
