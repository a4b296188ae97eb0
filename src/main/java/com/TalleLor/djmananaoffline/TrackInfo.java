/*
 * A plain holder whose three string tags are filled and read directly.
 */
package com.TalleLor.djmananaoffline;

/**
 * Tags read from a file, an asset or a URL; a tag the source does not hold is null.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
