/*
 * A serializable cache-table record holding a track's download state, whether its local file may
 * be played, that file's name and the download percentage.
 */
package com.TalleLor.djmananaoffline;

import java.io.Serializable;

/*
 * One record of a cache table: the state of a track's download and the name of its local file.
 * Records are written to the table files with Java serialization.
 */
public class CacheItem implements Serializable {
    /**
     * A fixed version id lets table files written before a compatible field change still
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
                             PLAYING, STREAMING, STOPPED, PAUSED }

    public CacheState state = CacheState.NONE;
    public boolean available;   // the local file is there and may be played
    public String fileName = "";    // name of the local file inside the cache directory
    public int progress;    // download progress in percent

    public static CacheItem empty() {
        return new CacheItem();
    }
}
