/*
 * Describes one track and carries it between components as a Parcelable. A track's identity is its
 * uri alone: isSameAs ignores title, type and tags. An empty uri never matches, so the empty
 * placeholder equals no track. Being remote depends only on an http or https prefix of the uri,
 * checked without regard to case, and not on the type.
 */
package com.TalleLor.djmananaoffline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. For an asset track the uri is the file name inside the playlist's asset
 * folder; for every other kind it is a full http(s) URL, which also serves as the track's cache key.
 */
public class AudioItem implements Parcelable {
    /**
     * Track kinds, named in the screens' track_types arrays by their lower-case strings.
     */
    public enum Type {
        ASSET,
        URL,     // a remote audio file
        STREAM,  // live radio
        PODCAST; // an RSS feed, expanded into its episodes

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * An unknown or empty type string falls back on the file: http(s) is a remote file,
         * anything else an asset.
         */
        static Type fromString(String type, String file) {
            // Names are compared ignoring case, so "Podcast" gives PODCAST. A null type matches
            // nothing, because equalsIgnoreCase(null) is false.
            for (Type t : values()) {
                if (t.name().equalsIgnoreCase(type)) {
                    return t;
                }
            }
            return isHttp(file) ? URL : ASSET;
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    /**
     * These tags are set after construction, as the creator does, and may stay null; writeString
     * accepts null.
     */
    public String album;
    public String artist;
    public String year;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Placeholder that matches no real track.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same through ==, while a null and a non-null item never are.
        return a == b || (a != null && a.isSameAs(b));
    }

    /**
     * Tracks are the same when their uris are, so a track of a playlist reloaded from its file
     * still matches the one the service plays.
     */
    public boolean isSameAs(AudioItem other) {
        // An empty uri fails even against itself, although areSame(a, a) still answers true
        // through ==.
        return other != null && !TextUtils.isEmpty(uri) && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        return isHttp(uri);
    }

    public boolean isDownloadable() {
        // This follows the uri alone, so an http STREAM or PODCAST item also answers true.
        return isRemote();
    }

    static boolean isHttp(String uri) {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the reads in createFromParcel field by field.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type goes by name and comes back through Type.valueOf, so type must not be null
        // here.
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads fill uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
