package com.TalleLor.djmananaoffline;

/**
 * Opens the tag dialog with only title and file name filled in. prepareTagDialog runs here before
 * the fields are set, whereas the track-info callback calls it after them.
 */
final class Audio575840_ResetTask implements Runnable {
    final Audio575840 activity;
    final AudioItem item;

    Audio575840_ResetTask(final Audio575840 audio575840,
                          final AudioItem audioItem) {
        this.activity = audio575840;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio575840.cancelTrackInfoRequest(this.activity);
        Audio575840.prepareTagDialog(this.activity);
        this.activity.tagTitle = this.item.title;
        this.activity.tagArtist = "";
        this.activity.tagAlbum = "";
        this.activity.tagGenre = "";
        this.activity.tagComment = "";
        this.activity.tagFileName = this.item.description;

        Audio575840.updateTagFields(this.activity);

        this.activity.editingTags = true;
        this.activity.showDialog(2);
    }
}
