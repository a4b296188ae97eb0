package com.TalleLor.djmananaoffline;

final class Audio575844_TrackInfoCallback implements TrackInfoCallback {
    Audio575844_TrackInfoCallback(Audio575844 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }


    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown with the new track fields.
        this.activity.removeDialog(3);
        Audio575844.clearTrackInfoTask(this.activity);

        this.activity.trackInfoTitle = this.item.title;
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio575844.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;

        Audio575844.clearPendingInfoItem(this.activity);
        this.activity.showDialog(2);
    }

    private final AudioItem item;
    private final Audio575844 activity;
}
