/*
 * Holds one screen's tracks and its current position, and moves that position with previous and
 * advance according to the shuffle and repeat modes. PlaylistExpander builds a Playlist from a
 * screen's index-aligned string arrays. Any podcast feed among them is fetched and its items are
 * turned into one remote track each. Callers must call addTracks before build, and build returns
 * null if any feed failed. PlaylistLoader writes a Playlist, including its current index, as JSON
 * to a private file and parses it back. Both nested classes fill the playlist's private items list
 * directly. Each checks a volatile state, so a cancel from another thread stops its loop between
 * steps and is never overwritten.
 */
package com.TalleLor.djmananaoffline;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one screen, in play order, with the current track and the modes that move it.
 * Shuffling reorders the tracks themselves, so the list shows the order they play in.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK repeats a track only when it completes, never on a manual next; ALL_TRACKS wraps
     * in both directions.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpansionMode { AUTOMATIC }

    /**
     * MANUAL is the next button; COMPLETED is the end of the current track.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Shared by shuffle, advance and the expander's build, so every reordering draws from one
     * generator.
     */
    private static final Random random = new Random();

    public String id;   // class name of the screen that owns the playlist
    public String title;
    public String folder;   // asset folder that asset tracks' uris are relative to
    public String description;
    public String image;
    public String creator;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Playlist never changes this itself; PlaylistAdapter reads it to draw the current track's
     * mark.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Reordered in place by shuffle and advance, and filled directly by the expander and loader.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Either -1 or a valid index. setCurrentIndex enforces that, and previous and advance only
     * store values they have already brought into range.
     */
    private int currentIndex = -1;

    /**
     * True when one of the tracks is a podcast feed, which is expanded into its episodes on the
     * playlist manager's thread.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Loops over files, not types: a types array shorter than files gives null types, and
        // fromString then decides from the file alone.
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.Type.fromString(at(types, i), files[i]) == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    private static String at(String[] array, int i) {
        // Lets the optional arrays be shorter than files or null: with two titles for three files,
        // the third track gets a null title.
        return array != null && i < array.length ? array[i] : null;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * -1 when there is no current track.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, say 5 in a three-track list, clears the current track instead of
        // clamping to the last one.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The range check keeps -1 from ever counting as current, even when currentIndex is -1.
        return index == currentIndex && isValidIndex(index);
    }

    public int indexOf(AudioItem item) {
        // Finds the item through the list's indexOf, so the match follows AudioItem's equals.
        return items.indexOf(item);
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, so the result is -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Same screen's playlist, though maybe another object (reloaded or expanded).
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids never count as the same.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The very same object.
     */
    public boolean matches(Object other) {
        return this == other;
    }

    /**
     * Puts the tracks in a random order, the current track first so it stays current.
     */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        if (current != null) {
            // Moving the current track to the front shifts the others back by one. Without a
            // current track the random order stays as it is and the index stays -1.
            items.remove(current);
            items.add(0, current);
            currentIndex = 0;
        }
    }

    /**
     * Moves back one track; before the first only ALL_TRACKS wraps to the last. Returns false
     * when the current track stays.
     */
    public boolean previous() {
        // With no current track the index becomes -2, so only ALL_TRACKS with a non-empty list
        // moves, to the last track. For example, with three tracks and index 0, ALL_TRACKS gives
        // 2.
        int index = currentIndex - 1;
        if (index < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            index = items.size() - 1;
        }
        currentIndex = index;
        return true;
    }

    /**
     * Moves on one track. A completed track plays again under ONE_TRACK. After the last track only
     * ALL_TRACKS goes on, from the first, with a new order when shuffling. Returns false when
     * there is no next track.
     */
    public boolean advance(AdvanceReason reason) {
        // Returns true with the index unchanged, so the caller plays the same track again. A
        // MANUAL reason skips this and moves on even under ONE_TRACK.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // From -1, with no current track, this yields 0, so advancing starts at the first track.
        int index = currentIndex + 1;
        if (index >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The new round does not start with the track that just ended.
                AudioItem last = getCurrentItem();
                Collections.shuffle(items, random);
                // Swapping the ended track to the end keeps it from playing twice in a row. For
                // example, if C just ended and the shuffle gives [C, A, B], the list becomes [B,
                // A, C]. A single track cannot avoid repeating.
                if (items.size() > 1 && items.get(0) == last) {
                    Collections.swap(items, 0, items.size() - 1);
                }
            }
            index = 0;
        }
        currentIndex = index;
        return true;
    }

    /**
     * Builds a playlist from a screen's four track arrays, expanding podcast feeds into their
     * episodes. Expanding reads the network, so the playlist manager does it on its worker thread
     * and may cancel it from the main thread.
     */
    public static class PlaylistExpander {
        /**
         * Moves from PENDING to RUNNING to FINISHED. setState never leaves CANCELLED.
         */
        private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Takes the first run of exactly four digits between word boundaries, so two-digit day
         * numbers and times are never taken as the year.
         */
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

        public String id;
        public String title;
        public String path;   // becomes the playlist's asset folder
        public String description;
        public String image;
        public String creator;
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private boolean failed;
        /**
         * Volatile so the worker's loop sees a cancel made on the main thread without taking the
         * lock.
         */
        private volatile State state = State.PENDING;

        /**
         * The screens' form; the screen sets the id and folder and adds its tracks.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                                          int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /**
         * The arrays are index-aligned, one entry per track.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            // setState does not undo an earlier cancel, so a cancelled expander stays cancelled
            // through both calls.
            setState(State.RUNNING);
            // Cancellation is checked before each track. Tracks already added stay in items, but
            // build still makes a playlist from them.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.fromString(at(types, i), files[i]);
                if (type == AudioItem.Type.PODCAST) {
                    try {
                        addEpisodes(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        // A failed feed does not stop the loop: the other tracks are still read,
                        // but build then returns null.
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    // Missing titles or descriptions become null through at.
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                }
            }
            setState(State.FINISHED);
            return this;
        }

        /**
         * Adds one remote track per feed item that has an enclosure.
         */
        private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Each wait is capped at 15 seconds, so a stalled feed throws SocketTimeoutException,
            // an IOException, and marks the expansion failed.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any status other than 200, including a redirect the connection did not follow,
                // counts as a failed feed.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(feedUrl + ": HTTP " + connection.getResponseCode());
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the document itself.
                parser.setInput(connection.getInputStream(), null);
                String channelTitle = null, channelAuthor = null;
                String itemTitle = null, itemDescription = null, itemAuthor = null, itemDate = null;
                String enclosure = null;
                boolean inItem = false;
                // Cancellation is also checked between parse events. Episodes already read stay in
                // items.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT
                        && !isCancelled(); event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        if ("item".equals(name)) {
                            inItem = true;
                            // Clears the previous item's values, so a field missing from this item
                            // stays null instead of carrying over.
                            itemTitle = itemDescription = itemAuthor = itemDate = enclosure = null;
                        } else if ("enclosure".equals(name)) {
                            // If an item has several enclosures, the last one's url wins.
                            enclosure = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(name)) {
                            String text = parser.nextText();
                            if (inItem) {
                                itemTitle = text;
                            } else if (channelTitle == null) {
                                channelTitle = text;
                            }
                        } else if ("description".equals(name) && inItem) {
                            itemDescription = parser.nextText();
                        } else if ("itunes:author".equals(name)) {
                            String text = parser.nextText();
                            if (inItem) {
                                itemAuthor = text;
                            } else {
                                channelAuthor = text;
                            }
                        } else if ("pubDate".equals(name) && inItem) {
                            itemDate = parser.nextText();
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        inItem = false;
                        if (enclosure != null) {
                            AudioItem item = new AudioItem(enclosure, itemTitle, itemDescription,
                                    AudioItem.Type.URL);
                            item.album = channelTitle;
                            item.artist = itemAuthor != null ? itemAuthor : channelAuthor;
                            // The year is null when the item has no pubDate or no four-digit run
                            // in it.
                            Matcher year = YEAR.matcher(itemDate != null ? itemDate : "");
                            item.year = year.find() ? year.group(1) : null;
                            items.add(item);
                        }
                    }
                }
            } finally {
                // Runs whether parsing completes, throws or stops on a cancel.
                connection.disconnect();
            }
        }

        /**
         * Null when a feed could not be read. A new list starts at its first track.
         */
        public Playlist build() {
            // One unreadable feed drops the whole playlist, including the tracks that were read.
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.folder = path;
            playlist.description = description;
            playlist.image = image;
            playlist.creator = creator;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The list is copied, but the item objects are shared with the expander.
            playlist.items.addAll(items);
            // Shuffling happens once, here, so index 0 below is a random track. In an empty list
            // setCurrentIndex turns 0 into -1.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                Collections.shuffle(playlist.items, random);
            }
            playlist.setCurrentIndex(0);
            return playlist;
        }

        private synchronized void setState(State newState) {
            if (state != State.CANCELLED) {
                state = newState;
            }
        }

        public synchronized void cancel() {
            // Sets the state without the guard in setState, so a cancel wins at any point.
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as JSON in a file of the app's private files folder.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, LOADING, SAVING, FINISHED, FAILED, CANCELLED }

        /**
         * Set to CANCELLED from other threads; loading and saving never overwrite that.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Set even when the load is then cancelled. It is 0 if the file vanished after reading.
         */
        public long lastModified;   // of the loaded file, in ms since the epoch
        /**
         * Comes from the constructor for saving, or is replaced by a successful load.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file. Content that is no playlist
         * leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            setState(LoaderState.LOADING);
            StringBuilder text = new StringBuilder();
            // openFileInput throws FileNotFoundException before any reading starts. The state is
            // left at LOADING in that case.
            InputStream in = context.openFileInput(filename);
            try {
                Reader reader = new InputStreamReader(in, "UTF-8");
                char[] buffer = new char[4096];
                // read returns -1 at the end, and the > 0 test also ends the loop then. A cancel
                // stops reading part-way.
                for (int n; !isCancelled() && (n = reader.read(buffer)) > 0; ) {
                    text.append(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            lastModified = context.getFileStreamPath(filename).lastModified();
            // A cancelled load keeps the earlier playlist and the CANCELLED state.
            if (isCancelled()) {
                return;
            }
            try {
                playlist = fromJson(new JSONObject(text.toString()));
                setState(LoaderState.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                setState(LoaderState.FAILED);
            }
        }

        public Playlist toPlaylist(Context context) {
            // Null until a playlist is passed in or a load succeeds.
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.SAVING);
            byte[] data;
            try {
                // Serialising before openFileOutput matters because that call truncates the file;
                // a JSON error then leaves the old file intact. The error is wrapped so callers
                // handle only IOException.
                data = toJson(playlist).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            // Reached only if writing and closing succeed. An exception leaves the state at
            // SAVING.
            setState(LoaderState.FINISHED);
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                // org.json's put with a null value stores no key, so null fields are left out and
                // come back as null through optString's default.
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name())
                        .put("album", item.album).put("artist", item.artist).put("year", item.year));
            }
            return new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("folder", playlist.folder).put("description", playlist.description)
                    .put("image", playlist.image).put("creator", playlist.creator)
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.folder = json.optString("folder", null);
            playlist.description = json.optString("description", null);
            playlist.image = json.optString("image", null);
            playlist.creator = json.optString("creator", null);
            // An unknown name throws IllegalArgumentException, which load catches as a failure.
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", "SEQUENTIAL"));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", "OFF"));
            // items and each item's uri are required: getJSONArray and getString throw when they
            // are missing.
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                String uri = o.getString("uri");
                AudioItem item = new AudioItem(uri, o.optString("title", null),
                        o.optString("description", null),
                        AudioItem.Type.fromString(o.optString("type", null), uri));
                item.album = o.optString("album", null);
                item.artist = o.optString("artist", null);
                item.year = o.optString("year", null);
                playlist.items.add(item);
            }
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        private synchronized void setState(LoaderState newState) {
            // Keeps a cancel from another thread from being overwritten by a later step of load or
            // save.
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }
    }
}
