/*
 * Runnable that handles a track with no fetched metadata: it closes the getting-info dialog,
 * clears the owner's pending task and item, fills the title and description from the item itself,
 * blanks artist, album, year and Shoutcast fields, resets scrolling, then opens the info dialog.
 */
package com.TalleLor.djmananaoffline;

/**
 * Shows an item's own title and description with empty fetched fields, following the same order as
 * Audio575848_TrackInfoCallback.
 */
final class ShowTrackInfoTask implements Runnable {

    final Audio575848 owner;

    final AudioItem item;

    ShowTrackInfoTask(final Audio575848 audioPlayer,
                             final AudioItem audioItem) {
        super();
        owner = audioPlayer;
        item = audioItem;
    }

    @Override
    public final void run() {
        // The progress dialog goes before any field changes, so it is never shown together with
        // the info dialog.
        owner.removeDialog(Audio575848.DIALOG_ID_GETTING_TRACK_INFO);
        Audio575848.clearTrackInfoTask(owner);

        Audio575848.clearPendingInfoItem(owner);

        owner.trackInfoTitle = item.title;

        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        Audio575848.resetTrackInfoScroll(owner);

        owner.showingTrackInfo = true;
        owner.showDialog(Audio575848.DIALOG_ID_TRACK_INFO);
    }
}
