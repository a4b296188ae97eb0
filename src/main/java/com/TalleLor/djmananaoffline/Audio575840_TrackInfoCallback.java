package com.TalleLor.djmananaoffline;

/**
 * Fills the tag fields from fetched track info and then opens dialog 2 for editing.
 */
final class Audio575840_TrackInfoCallback implements TrackInfoCallback {
    final Audio575840 activity;
    final AudioItem item;

    Audio575840_TrackInfoCallback(final Audio575840 audio575840,
                                  final AudioItem audioItem) {
        this.activity = audio575840;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio575840.cancelTrackInfoRequest(this.activity);
        this.activity.tagTitle = this.item.title;

        if (trackInfo != null) {
            this.activity.tagArtist =
                    trackInfo.artist;
            this.activity.tagAlbum =
                    trackInfo.album;
            this.activity.tagGenre =
                    trackInfo.year;
        } else {
            // Null info clears artist, album and genre, so values from an earlier item are not
            // carried over.
            this.activity.tagArtist = "";
            this.activity.tagAlbum = "";
            this.activity.tagGenre = "";
        }

        // The comment always starts empty, whatever the track info holds.
        this.activity.tagComment = "";
        this.activity.tagFileName = this.item.description;

        Audio575840.updateTagFields(this.activity);

        this.activity.editingTags = true;
        Audio575840.prepareTagDialog(this.activity);

        this.activity.showDialog(2);
    }
}
