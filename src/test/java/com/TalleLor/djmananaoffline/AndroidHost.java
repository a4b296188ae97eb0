package com.TalleLor.djmananaoffline;

import android.media.MediaMetadataRetriever;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Does under Robolectric the part of Android's work that Robolectric leaves to the host. It holds none
 * of the app's logic.
 */
final class AndroidHost {
    private AndroidHost() {
    }

    /** The media framework finds these tags in the file at path. */
    static void fileTags(String path, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** The media framework cannot read the file at path. */
    static void unreadableFile(String path) {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path),
                new IllegalArgumentException("cannot read " + path));
    }
}
