/*
 * Holds the listener counts, bitrate and song title parsed from a stream's statistics page, with
 * one shared instance standing for no data.
 */
package com.TalleLor.djmananaoffline;

/**
 * The seven values of a Shoutcast server's 7.html page. {@link #empty()} stands for "no statistics".
 */
final class TrackResult {
    /**
     * Every caller of empty() gets this same object, so its fields must be left unchanged.
     */
    private static final TrackResult EMPTY = new TrackResult();

    int currentListeners;
    int online;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String songTitle = "";

    static TrackResult empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
