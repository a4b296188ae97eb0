/*
 * Receives the file metadata lookup result for one Audio575848 item and turns it into that
 * screen's track info dialog. The progress dialog is removed, and the activity's task and pending
 * item are cleared through Audio575848's static helpers. The activity then receives the result's
 * artist, album and year, the item's title and description, an empty stream field and a zero
 * scroll offset. The dialog is shown only after all of these are set.
 */
package com.TalleLor.djmananaoffline;

final class Audio575848_TrackInfoCallback implements TrackInfoCallback {

    final Audio575848 owner;

    final AudioItem item;

    Audio575848_TrackInfoCallback(final Audio575848 audioPlayer,
                                   final AudioItem audioItem) {
        super();
        owner = audioPlayer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // The progress dialog is removed before the fields are filled and the track info dialog shown.
        owner.removeDialog(Audio575848.DIALOG_ID_GETTING_TRACK_INFO);
        Audio575848.clearTrackInfoTask(owner);

        owner.trackInfoTitle = item.title;

        // A null result clears artist, album and year so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        // Runs after every field is assigned, so the views show this item only.
        Audio575848.resetTrackInfoScroll(owner);

        owner.showingTrackInfo = true;

        Audio575848.clearPendingInfoItem(owner);

        owner.showDialog(Audio575848.DIALOG_ID_TRACK_INFO);
    }
}
