/*
 * Turns the TrackInfo read for one Audio575841 item into the owner's track info dialog, taking
 * title and description from the item and artist, album and year from the result.
 */
package com.TalleLor.djmananaoffline;

final class Audio575841_TrackInfoCallback implements TrackInfoCallback
{

    final Audio575841 owner;

    Audio575841_TrackInfoCallback(Audio575841 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // The progress dialog is removed and the owner's track info state is cleared first, so
        // fields from a previous track do not carry over into the track info dialog.
        owner.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
        owner.clearTrackInfoTask();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // There is no shoutcast data on this path, so the field is always blanked.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        // The pending item is cleared only after every field is set, just before the dialog opens.
        owner.clearPendingInfoItem();
        owner.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    }

    final AudioItem item;
}
