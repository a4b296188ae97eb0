/*
 * Runnable that shows the Audio575841 track info dialog for an item without fetched details,
 * clearing the owner's task and pending item before the fields are filled.
 */
package com.TalleLor.djmananaoffline;

final class Audio575841_ResetTask implements Runnable
{

    final Audio575841 owner;


    Audio575841_ResetTask(Audio575841 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows the item's own title and description with every other field empty, replacing
        // the progress dialog with the track info dialog.
        owner.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
        owner.clearTrackInfoTask();
        owner.clearPendingInfoItem();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The owner's scroll position is reset to 0 and showingTrackInfo is set before the dialog
        // opens.
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    }

    final AudioItem item;
}
