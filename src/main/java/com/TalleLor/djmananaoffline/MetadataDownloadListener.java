/*
 * Passes the results of a metadata fetch for one AudioItem to the Audio575847 activity: fetched
 * metadata goes to showTrackInfo, and some errors record the failing url on the activity.
 */
package com.TalleLor.djmananaoffline;

final class MetadataDownloadListener implements MetadataFetchTask.DownloadListener {

            final Audio575847 activity;
            final AudioItem item;

            MetadataDownloadListener(Audio575847 activity, AudioItem item) {
                this.activity = activity;
                this.item = item;
            }

            @Override
            public final void onError(String url, int code) {
                // Only codes BAD_HTML and NOT_HTTP store the url in lastBadHtml. Other codes leave it unchanged.
                if(code == MetadataFetchTask.BAD_HTML || code == MetadataFetchTask.NOT_HTTP)
                    activity.lastBadHtml = url;
            }

            /**
             * The item given at construction goes along with the result, so each listener stays
             * tied to the one item it was made for.
             */
            @Override
            public final void onMetadata(TrackResult streammetadata) {
                Audio575847.showTrackInfo(activity, item, streammetadata);
            }
        }
