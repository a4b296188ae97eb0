/*
 * Keeps the cache state of remote tracks in memory, keyed by url, in a concurrent map. The loader,
 * saver and updater services use it from their worker threads while the player reads it. Reads
 * never add entries: getItem answers with CacheItem.empty() and getPath treats an unknown key as a
 * file name. Every setter goes through record, which creates the entry on first use. Only bare
 * file names are stored, and full paths are rebuilt under one fixed directory on external storage.
 */
package com.TalleLor.djmananaoffline;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/*
 * A cache table: the url of each track maps to its CacheItem. Setting any value of an untracked url
 * starts tracking it.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    public CacheCallback.StatusListener statusListener;
    public DeleteListener deleteListener;

    // read and written whole by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
    final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /*
     * Copies the entries of the other table into this one; they replace entries of the same url.
     */
    public void mergeFrom(AudioCacheMap other) {
        // CacheItem objects are shared, not copied, so a later change to an item through either
        // table shows in both.
        items.putAll(other.items);
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Creates and stores a default CacheItem the first time a url is set, so any setter is enough
     * to track it.
     */
    private CacheItem record(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public boolean isInCache(String key) {
        CacheItem item = items.get(key);
        return item != null && item.available;
    }

    /*
     * The full path of a tracked url's file ("" when it has none). Any other string is taken as a file
     * name inside the cache directory.
     */
    public String getPath(String key) {
        CacheItem item = items.get(key);
        // An untracked key is used as the file name itself, e.g. "a.mp3" gives "<cache
        // dir>/a.mp3".
        if (item == null)
            return new File(getDirectory(), key).getPath();
        // A tracked entry with no file name gives an empty string rather than the bare directory.
        if (item.fileName.length() == 0)
            return "";
        return new File(getDirectory(), item.fileName).getPath();
    }

    public void setPath(String key, String localPath) {
        // Only the last part is kept, e.g. "/x/y/1a_b.mp3" stores "1a_b.mp3", and getPath later
        // joins it to getDirectory(). A file saved elsewhere is therefore looked up in the cache
        // directory.
        record(key).fileName = new File(localPath).getName();
    }

    public void setAvailable(String key, boolean available) {
        record(key).available = available;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        record(key).state = status;
        // Only status changes reach the listener; path, availability and progress changes are
        // silent.
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public void setProgress(String key, int percent) {
        record(key).progress = percent;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.TalleLor.djmananaoffline/files/audio_cache").getPath();
    }

    /*
     * Local path for a url: a hash of the url keeps names apart, and the url's last segment keeps
     * them readable, e.g. ".../audio_cache/2f1d46c0_My_Song.mp3".
     */
    public String makeLocalPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null)
            name = "";
        // toHexString prints a negative hash as eight digits of its two's complement, so the
        // prefix never has a minus sign. Characters outside letters, digits, dot, underscore and
        // dash become "_", e.g. "My Song.mp3" gives "My_Song.mp3".
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_")).getPath();
    }
}
