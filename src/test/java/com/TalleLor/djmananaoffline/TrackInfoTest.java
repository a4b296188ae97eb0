/*
 * Tests two background tasks: MetadataFetchTask, which turns a stream server's status page into a
 * TrackResult or an error code, and FileTrackInfoTask, which reads a file's tags. A loopback
 * HttpServer on a free port answers only paths under /7.html, with whatever the page field holds.
 * Because of that, a fetch of a /;stream.mp3 address can only succeed by reaching that page. fetch
 * and readTags run a task, block on get(), then idle the main looper, so callbacks posted to the
 * main thread have reached the listener before the assertions run.
 */
package com.TalleLor.djmananaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    /**
     * Written by the test thread and read on the server's thread, hence volatile.
     */
    private volatile String page;

    static final class Listener implements MetadataFetchTask.DownloadListener {
        /**
         * Starts non-null, so the later assertNull(listener.result) proves that onMetadata was
         * called with null; url stays null and code 0 unless onError runs.
         */
        TrackResult result = TrackResult.empty();
        String url;
        int code;

        @Override
        public void onMetadata(TrackResult result) {
            this.result = result;
        }

        @Override
        public void onError(String url, int code) {
            this.url = url;
            this.code = code;
        }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress(); a backlog of 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static Listener fetch(String uri) throws Exception {
        Listener listener = new Listener();
        MetadataFetchTask task = new MetadataFetchTask(listener);
        task.execute(new String[] {uri});
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return listener;
    }

    private static TrackInfo[] readTags(String path) throws Exception {
        // A one-element array lets the lambda store the result; it starts as a new TrackInfo, so a
        // null afterwards shows the callback delivered null.
        final TrackInfo[] received = {new TrackInfo()};
        FileTrackInfoTask task = new FileTrackInfoTask(info -> received[0] = info);
        task.execute(new String[] {path});
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return received;
    }

    @Test
    public void aSevenHtmlLineOfTheStreamsServerBecomesATrackResult() throws Exception {
        // The first six comma-separated fields become the numbers, in order; the title itself
        // holds commas, and the assertion shows that everything after the sixth comma is kept as
        // the title.
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "3,1,5,32,2,128,Artist - Song, Part 2, live</body></html>";
        Listener listener = fetch("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");

        TrackResult result = listener.result;
        assertEquals(3, result.currentListeners);
        assertEquals(1, result.online);
        assertEquals(5, result.peakListeners);
        assertEquals(32, result.maxListeners);
        assertEquals(2, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist - Song, Part 2, live", result.getSongTitle());
        assertNull(listener.url);
    }

    @Test
    public void aPageThatIsNotSevenHtmlReportsMinus3AndAReplyThatIsNotHttpMinus1() throws Exception {
        page = "<html><body>Stream is up, 3 listeners</body></html>";
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        Listener listener = fetch(uri);
        // The error reports the address that was passed in, not the status page derived from it.
        assertEquals(uri, listener.url);
        assertEquals(MetadataFetchTask.BAD_HTML, listener.code);
        assertNull(listener.result);

        // Port 0 with a backlog of 5 on loopback: the thread reads one request of up to 4096 bytes
        // per connection and answers with a line that is not an HTTP status line.
        try (ServerSocket garbage = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Thread answerer = new Thread(() -> {
                try {
                    while (true) {
                        try (Socket socket = garbage.accept()) {
                            socket.getInputStream().read(new byte[4096]);
                            OutputStream out = socket.getOutputStream();
                            out.write("NOTHING LIKE HTTP\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        }
                    }
                } catch (Exception closed) {
                    // the test is over
                }
            });
            // A daemon thread does not keep the JVM alive; its accept loop ends when the try block
            // closes the socket and accept throws.
            answerer.setDaemon(true);
            answerer.start();
            uri = "http://127.0.0.1:" + garbage.getLocalPort() + "/;stream.mp3";
            listener = fetch(uri);
        }
        assertEquals(uri, listener.url);
        assertEquals(MetadataFetchTask.NOT_HTTP, listener.code);
    }

    @Test
    public void aFilesTagsComeBackAsTrackInfoAndAnUnreadableFileAsNull() throws Exception {
        AndroidHost.fileTags("/sdcard/Music/song.mp3", "Artist", "Album", "2015");
        TrackInfo info = readTags("/sdcard/Music/song.mp3")[0];
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("2015", info.year);

        AndroidHost.unreadableFile("/sdcard/Music/broken.mp3");
        assertNull(readTags("/sdcard/Music/broken.mp3")[0]);
    }
}
