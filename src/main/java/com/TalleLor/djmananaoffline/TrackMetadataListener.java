/*
 * Carries one item's metadata fetch result back to its Audio575848 owner. Fetched metadata is
 * passed to showTrackInfo together with the item the listener was made for, while an error only
 * changes the owner's lastBadHtml and opens no dialog.
 */
package com.TalleLor.djmananaoffline;

final class TrackMetadataListener implements MetadataFetchTask.DownloadListener {

    final Audio575848 owner;

    final AudioItem item;

    TrackMetadataListener(final Audio575848 audioPlayer,
                                 final AudioItem audioItem) {
        super();
        owner = audioPlayer;
        item = audioItem;
    }

    @Override
    public final void onMetadata(final TrackResult metadata) {
        Audio575848.showTrackInfo(owner, item, metadata);
    }

    @Override
    public final void onError(final String url,
                                final int code) {
        // Only the BAD_HTML and NOT_HTTP result codes keep the url.
        if (code == MetadataFetchTask.BAD_HTML ||
                code == MetadataFetchTask.NOT_HTTP)

            owner.lastBadHtml = url;
    }
}
