/*
 * Receives a MetadataFetchTask outcome for one Audio575844 item. Metadata goes, with the item, to
 * the activity's static showTrackInfo helper. An error with status -3 or -1 stores the url in the
 * activity's lastBadHtml, and any other status changes nothing.
 */
package com.TalleLor.djmananaoffline;

/**
 * Bound to one activity and one item. Resolved metadata goes back to the activity together with
 * that item.
 */
final class Audio575844_DownloadListener implements MetadataFetchTask.DownloadListener {
    Audio575844_DownloadListener(Audio575844 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }


    @Override
    public final void onMetadata(TrackResult song) {
        Audio575844.showTrackInfo(activity, this.item, song);
    }

    // Only the status codes -3 and -1 remember the path
    @Override
    public final void onError(String url, int status) {
        switch (status) {
        case -3:
            /* no break */
        case -1:
            this.activity.lastBadHtml = url;
            /* no break */
        }
    }

    private final AudioItem item;
    private final Audio575844 activity;
}
