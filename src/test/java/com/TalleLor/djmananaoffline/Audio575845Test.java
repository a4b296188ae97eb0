/*
 * Serves a local feed and a statistics page on the fixed address that Audio575845's resources
 * name, then checks how the screen uses them. The feed's two episodes must appear as rows after
 * the live stream, the stream's track info must show the seven values of its 7.html page, and an
 * asset's track info requested before a rotation must still appear on the recreated screen. The
 * server starts in setUp and stops in tearDown, after the services have ended.
 */
package com.TalleLor.djmananaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.Configuration;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Audio575845's live stream and podcast feed, served by the test where its arrays point (127.0.0.1:8000). */
@RunWith(RobolectricTestRunner.class)
public class Audio575845Test {
    /**
     * Two items whose titles and enclosure URLs must become rows 3 and 4.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Station</title>"
            + "<item><title>Episode One</title><description>The first</description>"
            + "<enclosure url=\"http://127.0.0.1:8000/one.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode Two</title><description>The second</description>"
            + "<enclosure url=\"http://127.0.0.1:8000/two.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";
    private HttpServer server;

    /** The station where Audio575845's arrays point: its feed and its stream's 7.html page. */
    static HttpServer station() throws IOException {
        // The port is fixed because the app's resources point at it, so a second station cannot
        // run at the same time.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);  // taken: the test fails
        serve(server, "/feed.xml", FEED);
        // The seven comma-separated values are 4 current listeners, status 1, peak 9, maximum 50,
        // unique 3, bitrate 128, and the song title; the dialog assertion below reads them back in
        // that form.
        serve(server, "/7.html", "<html><body>4,1,9,50,3,128,Night Songs - Blue Hour</body></html>");
        server.start();
        return server;
    }

    private static void serve(HttpServer server, String path, String page) {
        // Every request gets the same page with an exact content length, and the exchange is then
        // closed.
        server.createContext(path, exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @Before
    public void setUp() throws IOException {
        server = station();
    }

    @After
    public void tearDown() {
        AndroidHost.stopServices();
        server.stop(0);
    }

    private static String row(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void itsPodcastFeedIsExpandedThroughItsManagerIntoEpisodes() {
        Audio575845 screen = AndroidHost.startScreen(Audio575845.class, null).get();
        RecyclerView list = screen.findViewById(R.id.recycler);

        // Five rows: two before the live stream at row 2, then the two episodes from the feed.
        assertEquals(5, list.getChildCount());
        assertEquals("Station Live", row(list, 2));
        assertEquals("Episode One", row(list, 3));
        assertEquals("Episode Two", row(list, 4));
        assertEquals("http://127.0.0.1:8000/two.mp3", ((PlaylistAdapter) list.getAdapter()).getItem(4).uri);
    }

    @Test
    public void theLiveStreamsTrackInfoShowsTheValuesOfIts7HtmlPage() {
        Audio575845 screen = AndroidHost.startScreen(Audio575845.class, null).get();
        RecyclerView list = screen.findViewById(R.id.recycler);

        AndroidHost.chooseFromContextMenu(screen, list.getChildAt(2), "Track info");
        // Waits for the statistics text, which appears only after the page has been fetched.
        AndroidHost.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String line = System.lineSeparator();
        // The title text holds the stream name and the song title, separated by one blank line.
        assertEquals("Station Live" + line + line + "Night Songs - Blue Hour",
                ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The stream is online." + line + "Listeners: 4 (3 unique)" + line + "Peak listeners: 9" + line
                + "Maximum listeners: 50" + line + "Bitrate: 128 kbps",
                ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString());
    }

    @Test
    public void rotationWhileAnAssetsTrackInfoLoadsShowsItOnceTheListIsBack() {
        AndroidHost.assetTags("Audio575845/playlist_1016404_417767_575845/track01.wav", "The Band", "First Album", "2019");
        ActivityController<Audio575845> controller = AndroidHost.startScreen(Audio575845.class, null);
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        AndroidHost.chooseFromContextMenu(controller.get(), list.getChildAt(0), "Track info");

        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);  // before the lookup reports: the new list loads again
        // Waits on the recreated screen until the dialog shows the artist, once the reloaded list
        // and the tag lookup have both finished.
        AndroidHost.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Row 0 of this screen's list is "Open Window".
        assertEquals("Open Window", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Band", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    }
}
