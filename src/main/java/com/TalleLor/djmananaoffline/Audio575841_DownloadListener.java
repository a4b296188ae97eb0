/*
 * Links a MetadataFetchTask to an Audio575841 screen for one item. Metadata is passed to the
 * screen's showTrackInfo with that item, and on a -1 or -3 error the text passed as originalHtml
 * is kept in lastBadHtml.
 */
package com.TalleLor.djmananaoffline;

/**
 * Keeps the item it was created for, so showTrackInfo gets that item rather than whatever is
 * current when the download finishes.
 */
final class Audio575841_DownloadListener implements MetadataFetchTask.DownloadListener
{

    final Audio575841 owner;

    Audio575841_DownloadListener(Audio575841 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackResult metadata)
    {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String originalHtml, int responseCode)
    {
        // Only these response codes keep the returned HTML.
        switch(responseCode)
        {
        default:
            // Any other code returns before the assignment, leaving lastBadHtml as it was.
            return;

        case -1:
        case -3: 
            break;
        }
        // A later -1 or -3 error overwrites the previously kept HTML.
        owner.lastBadHtml = originalHtml;
    }

    final AudioItem item;
}
