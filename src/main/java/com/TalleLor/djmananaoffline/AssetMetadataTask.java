/*
 * Reads the tags of one asset descriptor in the background through FileTrackInfoTask.read and
 * delivers the resulting TrackInfo to the callback given at construction.
 */
package com.TalleLor.djmananaoffline;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of a bundled asset and hands them to the callback on the main thread.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Needs at least one descriptor; only the first is read and any others are ignored.
        return FileTrackInfoTask.read(descriptors[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
