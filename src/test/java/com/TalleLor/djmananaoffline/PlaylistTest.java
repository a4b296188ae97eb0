/*
 * Tests Playlist on its own. It builds lists through PlaylistExpander from screen resource arrays
 * or plain string arrays, saves and loads them with PlaylistLoader, and expands a podcast feed
 * served by a local HTTP server. It also moves through tracks under the repeat and shuffle modes.
 * The assets helper builds an asset-only list in the first screen's folder, which several tests
 * use as their starting point.
 */
package com.TalleLor.djmananaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each file name doubles as its title, there are no descriptions, and every type is asset.
     */
    private static Playlist assets(String... files) {
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "asset");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio575837", "Test");
        expander.path = "Audio575837/playlist_1016404_417767_575837";
        return expander.addTracks(files, files, new String[0], types).build();
    }

    @Test
    public void screenArraysGiveAssetTracksThatOpenFromTheirFolder() throws Exception {
        // The first screen's arrays don't count as expandable, while the Audio575845 screen's
        // arrays do.
        assertFalse(Playlist.isExpandable(context, R.array.Audio575837_track_types, R.array.Audio575837_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio575845_track_types, R.array.Audio575845_track_files));

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.path = "Audio575837/playlist_1016404_417767_575837";
        Playlist playlist = builder.addTracks(context, R.array.Audio575837_track_files, R.array.Audio575837_track_titles,
                R.array.Audio575837_track_descriptions, R.array.Audio575837_track_types).build();

        assertEquals(2, playlist.size());
        assertEquals(0, playlist.getCurrentIndex());
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            assertTrue(item.isAsset() && !item.isRemote() && !item.type.isLiveStream());
            // An asset item is opened by joining the list's folder and the item's uri, which must
            // name a non-empty asset.
            try (android.content.res.AssetFileDescriptor asset = context.getAssets().openFd(playlist.folder + "/" + item.uri)) {
                assertTrue(asset.getLength() > 0);
            }
        }
    }

    @Test
    public void savedPlaylistLoadsBackWithItsFileTime() throws Exception {
        Playlist playlist = assets("a.wav", "b.wav", "c.wav");
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // A repeat mode and a current index other than the defaults, so the load has to restore
        // both.
        playlist.setCurrentIndex(2);
        new Playlist.PlaylistLoader(playlist).save(context, "Audio575837_playlist.json");
        // 25 hours in milliseconds before now.
        long dayAndHourAgo = System.currentTimeMillis() - 25 * 3600 * 1000L;
        assertTrue(context.getFileStreamPath("Audio575837_playlist.json").setLastModified(dayAndHourAgo));

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Audio575837_playlist.json");
        Playlist loaded = loader.toPlaylist(context);

        // Compared in whole seconds, since a file system may round the stored modification time.
        assertEquals(dayAndHourAgo / 1000, loader.lastModified / 1000);
        assertTrue(loaded.isSamePlaylist(playlist) && !loaded.matches(playlist));
        assertEquals(playlist.folder, loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(3, loaded.size());
        assertEquals(2, loaded.getCurrentIndex());
        assertTrue(AudioItem.areSame(playlist.getCurrentItem(), loaded.getCurrentItem()));
        assertEquals("c.wav", loaded.getCurrentItem().title);
        assertTrue(loaded.getItem(0).isAsset());
    }

    @Test
    public void missingFileThrowsAndBrokenFileFails() throws Exception {
        try {
            // A missing file throws FileNotFoundException instead of only marking the loader as
            // failed.
            new Playlist.PlaylistLoader().load(context, "none.json");
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), "broken.json"))) {
            // Truncated JSON: load does not throw, and the failure shows through hasFailed.
            out.write("{\"items\": [".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "broken.json");
        assertTrue(loader.hasFailed());
    }

    @Test
    public void podcastFeedExpandsIntoItsEpisodes() throws Exception {
        // Three items, the middle one without an enclosure.
        final byte[] feed = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Station</title>"
                + "<item><title>One</title><description>First</description><pubDate>Mon, 06 Jan 2025 10:00:00 GMT</pubDate>"
                + "<enclosure url=\"http://127.0.0.1/one.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>No audio</title></item>"
                + "<item><title>Two</title><enclosure url=\"http://127.0.0.1/two.mp3\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>").getBytes("UTF-8");
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist playlist = new Playlist.PlaylistExpander("Audio575845", null)
                    .addTracks(new String[] {"track01.wav", base + "/feed.xml"}, new String[] {"Intro", "Feed"},
                            new String[] {"", ""}, new String[] {"asset", "podcast"}).build();

            // The asset intro plus the two episodes; the item without audio is skipped.
            assertEquals(3, playlist.size());
            AudioItem one = playlist.getItem(1);
            assertEquals("http://127.0.0.1/one.mp3", one.uri);
            assertEquals("One", one.title);
            assertEquals("First", one.description);
            // The album comes from the channel title, and the year from the episode's pubDate.
            assertEquals("Station", one.album);
            assertEquals("2025", one.year);
            assertTrue(one.isDownloadable() && !one.type.isLiveStream());
            assertEquals("Two", playlist.getItem(2).title);

            // A path with no context on the server fails to fetch, and then build returns null.
            assertNull(new Playlist.PlaylistExpander("Audio575845", null).addTracks(new String[] {base + "/gone.xml"},
                    new String[] {"Feed"}, new String[] {""}, new String[] {"podcast"}).build());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void advanceAndPreviousFollowTheModes() {
        Playlist playlist = assets("a.wav", "b.wav", "c.wav");
        // At index 0 previous fails; at the last index with no repeat, a manual advance fails and
        // the index stays at 2.
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        // Under ONE_TRACK a completed track keeps the same index.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(2, playlist.getCurrentIndex());

        // Under ALL_TRACKS moving wraps both ways: advance goes from 2 to 0, and previous goes
        // from 0 back to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        // A shuffled round plays each track once; the next round does not start with the last one.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        AudioItem current = playlist.getCurrentItem();
        // Shuffling keeps the current item but moves it to index 0.
        playlist.shuffle();
        assertTrue(playlist.getCurrentItem() == current && playlist.getCurrentIndex() == 0);
        Set<String> played = new HashSet<String>();
        // Three completed advances over three tracks visit each track once, all returning true
        // under ALL_TRACKS, and then begin a new round at index 0.
        for (int i = 0; i < 3; i++) {
            current = playlist.getCurrentItem();
            played.add(current.uri);
            assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        }
        assertEquals(3, played.size());
        assertEquals(0, playlist.getCurrentIndex());
        // current is the last track of the round, and the new round's first track must differ from
        // it.
        assertNotSame(current, playlist.getCurrentItem());
    }
}
