/*
 * Connects a MetadataFetchTask to an Audio575837 screen for one list item. Metadata is forwarded
 * to Audio575837.showTrackInfo along with that item, and failures with selected codes record the
 * failing URL in the screen's lastFailedUrl.
 */
package com.TalleLor.djmananaoffline;

/**
 * Passes a fetched result on together with the item this listener was created for.
 */
final class Audio575837_DownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio575837 audio;
    final AudioItem item;

    Audio575837_DownloadListener(Audio575837 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackResult trackResult) {
        Audio575837.showTrackInfo(this.audio, this.item, trackResult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the URL, and other codes leave lastFailedUrl unchanged.
        if (code == -3 || code == -1) {
            this.audio.lastFailedUrl = url;
        }
    }
}
