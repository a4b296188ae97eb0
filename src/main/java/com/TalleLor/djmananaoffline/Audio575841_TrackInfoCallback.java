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
        // Dialog 3 is removed and the owner's track info state is cleared first, so fields from a
        // previous track do not carry over into dialog 2.
        owner.removeDialog(3);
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
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.clearPendingInfoItem();
        owner.showDialog(2);
    }

    final AudioItem item;
}
