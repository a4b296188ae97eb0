/*
 * Reads artist, album and year with MediaMetadataRetriever, either as a task for one URI string or
 * through the static read() for a path, URL or asset descriptor. The task does the read in the
 * background and hands the result, or null when the source cannot be read, to the callback on the
 * main thread. read() always frees the retriever and closes a descriptor source, whether reading
 * succeeds or fails.
 */
package com.TalleLor.djmananaoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file path or an http(s) URL and hands them to the callback on the main thread.
 */
final class FileTrackInfoTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    FileTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        // Only the first argument is read.
        return read(uris[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Receives null whenever read() failed, so the callback must handle it.
        callback.onTrackInfo(info);
    }

    /** Tags of a path, an http(s) URL or an AssetFileDescriptor (which is closed); null if unreadable. */
    static TrackInfo read(Object source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source instanceof AssetFileDescriptor) {
                AssetFileDescriptor descriptor = (AssetFileDescriptor) source;
                // Offset and length limit reading to the asset's own bytes inside the file the
                // descriptor points into.
                retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
            } else if (AudioItem.isHttp((String) source)) {
                // Remote URLs go through the overload that takes request headers, here an empty
                // map.
                retriever.setDataSource((String) source, new HashMap<String, String>());
            } else {
                retriever.setDataSource((String) source);
            }
            // Each field is null when the source has no such tag.
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // The descriptor is closed here on every path, so callers must not use it after
                // read().
                if (source instanceof AssetFileDescriptor) {
                    ((AssetFileDescriptor) source).close();
                }
            } catch (IOException e) {
                // already closed
            }
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }
}
