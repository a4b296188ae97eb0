/*
 * A one-method listener that receives one TrackInfo result, which may be null.
 */
package com.TalleLor.djmananaoffline;

/**
 * Receives a file's tags on the main thread; null means the source could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
