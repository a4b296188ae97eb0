/*
 * Receives metadata-fetch callbacks for one audio item on behalf of an Audio575840 activity.
 * Metadata goes to showTrackInfo together with the item, and the message from some error codes is
 * kept in the activity's lastBadHtml field.
 */
package com.TalleLor.djmananaoffline;

final class Audio575840_DownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio575840 activity;
    final AudioItem item;

    Audio575840_DownloadListener(final Audio575840 activity,
                                 final AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(final TrackResult trackResult) {
        Audio575840.showTrackInfo(this.activity, this.item, trackResult);
    }

    @Override
    public final void onError(final String error,
                              final int code) {
        // Only codes -3 and -1 keep the message.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = error;
        }
    }
}
