package com.TalleLor.djmananaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Audio575845's live stream and podcast feed, served by the test where its arrays point (127.0.0.1:8000). */
@RunWith(RobolectricTestRunner.class)
public class Audio575845Test {
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Station</title>"
            + "<item><title>Episode One</title><description>The first</description>"
            + "<enclosure url=\"http://127.0.0.1:8000/one.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode Two</title><description>The second</description>"
            + "<enclosure url=\"http://127.0.0.1:8000/two.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";
    private HttpServer server;

    @Before
    public void serveTheStation() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);  // taken: the test fails
        serve("/feed.xml", FEED);
        serve("/7.html", "<html><body>4,1,9,50,3,128,Night Songs - Blue Hour</body></html>");
        server.start();
    }

    private void serve(String path, String page) {
        server.createContext(path, exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @After
    public void tearDown() {
        AndroidHost.stopServices();
        server.stop(0);
    }

    private Audio575845 open() {
        AndroidHost.everySourcePlayable(1000);
        AndroidHost.bindable(AudioService.class);
        Audio575845 screen = Robolectric.buildActivity(Audio575845.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        AndroidHost.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        return screen;
    }

    @Test
    public void itsPodcastFeedIsExpandedThroughItsManagerIntoEpisodes() {
        Audio575845 screen = open();
        PlaylistAdapter shown = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        assertEquals("Station Live", shown.getItem(2).title);
        assertEquals("Episode One", shown.getItem(3).title);
        assertEquals("http://127.0.0.1:8000/two.mp3", shown.getItem(4).uri);
    }

    @Test
    public void theLiveStreamsTrackInfoShowsTheValuesOfIts7HtmlPage() {
        Audio575845 screen = open();
        RoboMenuItem trackInfo = new RoboMenuItem(2);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        AndroidHost.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String sep = System.lineSeparator();
        assertEquals("Station Live" + sep + sep + "Night Songs - Blue Hour",
                ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The stream is online." + sep + "Listeners: 4 (3 unique)" + sep + "Peak listeners: 9" + sep
                + "Maximum listeners: 50" + sep + "Bitrate: 128 kbps",
                ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString());
    }
}
