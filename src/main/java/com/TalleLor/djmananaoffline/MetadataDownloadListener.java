package com.TalleLor.djmananaoffline;

/**
 * Forwards metadata download events for one item to the activity.
 */
final class MetadataDownloadListener implements MetadataFetchTask.DownloadListener {

            final Audio575847 activity;
            final AudioItem item;

            MetadataDownloadListener(Audio575847 audio2575847, AudioItem audioitem) {
                activity = audio2575847;
                item = audioitem;
            }

            @Override
            public final void onError(String s, int i) {
                // Only codes -3 and -1 store the text in lastHtml. Other codes leave it unchanged.
                if(i == -3 || i == -1)
                    activity.lastHtml = s;
            }

            @Override
            public final void onMetadata(TrackResult streammetadata) {
                Audio575847.showTrackInfo(activity, item, streammetadata);
            }
        }
