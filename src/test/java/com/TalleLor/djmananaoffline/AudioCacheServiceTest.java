/*
 * Exercises AudioCacheService against a local HTTP server. /song.mp3 sends half its audio, then
 * waits on a latch before sending the rest, so a download can be seen in progress. /page.mp3
 * answers with HTML, to check that a reply that is not audio is refused. Commands go through
 * app.startService and reach the service only when AndroidHost.runUntil or settle delivers them.
 * tearDown unregisters the receiver, ends the services, clears both in-memory cache tables and
 * releases the latch before stopping the server, so no handler stays blocked.
 */
package com.TalleLor.djmananaoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action, extra and broadcast name used here.
     */
    private static final String P = "com.TalleLor.djmananaoffline.";
    /**
     * Filled with i cast to a byte, so a truncated or reordered copy fails the byte comparison.
     */
    private final byte[] audio = new byte[64000];
    private final CountDownLatch secondHalf = new CountDownLatch(1);   // the server sends the rest of the audio once released
    /**
     * File names reported by SAVED broadcasts, in order of arrival.
     */
    private final List<String> saved = new ArrayList<>();
    private final BroadcastReceiver savedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            saved.add(intent.getStringExtra(P + "extra.FILENAME"));
        }
    };
    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < audio.length; i++)
            audio[i] = (byte) i;
        // Port 0 lets the system choose a free port, and base is built from the chosen one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached thread pool lets other requests proceed while a /song.mp3 handler is blocked on
        // the latch.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first half is flushed, so the progress the service reports lies between 1
                // and 32000 bytes.
                out.write(audio, 0, audio.length / 2);
                out.flush();
                // Waits at most 10 s, then sends the rest even if the latch was never released.
                secondHalf.await(10, TimeUnit.SECONDS);
                out.write(audio, audio.length / 2, audio.length - audio.length / 2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.createContext("/page.mp3", exchange -> {
            byte[] page = "<html><body>Not found</body></html>".getBytes("UTF-8");
            // Status 200 with an HTML content type, so refusing the reply depends on its type, not
            // on its status.
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.SAVED");
        // A filter matches only when it contains every category of the broadcast, so DEFAULT is
        // added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(savedReceiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(savedReceiver);
        AndroidHost.stopServices();
        // Clears the static in-memory tables, so the next test starts without them.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio575838_cache.dat", null);
        // Releases a handler still waiting on the latch, so server.stop does not wait for it.
        secondHalf.countDown();
        server.stop(0);
    }

    private Intent command(String action, String url) {
        return new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", url);
    }

    private AudioCacheService download(String url) {
        // The instance is created first so the test can hold it; startService only queues the
        // intent until AndroidHost delivers it.
        AudioCacheService service = AndroidHost.service(AudioCacheService.class);
        app.startService(command("DOWNLOAD", url));
        return service;
    }

    @Test
    public void downloadShowsProgressAndEndsWithTheFileInTheTable() throws Exception {
        String url = base + "/song.mp3";
        AudioCacheService service = download(url);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Waits until the download notification shows progress above zero.
        AndroidHost.runUntil(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        assertEquals(audio.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The server holds back the second half, so progress can be at most 32000 of 64000.
        assertTrue(shown.extras.getInt(Notification.EXTRA_PROGRESS) <= audio.length / 2);
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getItemInfo(url).state);

        secondHalf.countDown();
        // Releasing the latch lets the transfer finish, and the item must end as DOWNLOADED with
        // identical bytes.
        AndroidHost.runUntil(() -> service.getItemInfo(url).state == CacheItem.CacheState.DOWNLOADED);
        assertTrue(service.isInCache(url));
        File file = new File(service.getCachePath(url));
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        // the activities ask for the path by the item's file name
        assertEquals(file.getPath(), service.getCachePath(service.getItemInfo(url).fileName));
    }

    @Test
    public void aReplyThatIsNotAudioIsRefused() {
        String url = base + "/page.mp3";
        AudioCacheService service = download(url);
        // The item ends in ERROR, and neither the final file nor its ".part" file may remain.
        AndroidHost.runUntil(() -> service.getItemInfo(url).state == CacheItem.CacheState.ERROR);
        assertFalse(service.isInCache(url));
        assertFalse(new File(service.getCachePath(url)).exists());
        assertFalse(new File(service.getCachePath(url) + ".part").exists());
    }

    @Test
    public void deleteRemovesTheFileAndTheEntry() {
        // Released at once, so the download completes without waiting.
        secondHalf.countDown();
        String url = base + "/song.mp3";
        AudioCacheService service = download(url);
        AndroidHost.runUntil(() -> service.isInCache(url));
        File file = new File(service.getCachePath(url));

        app.startService(command("DELETE", url));
        AndroidHost.runUntil(() -> !service.isInCache(url));
        assertFalse(file.exists());
        // After the delete the entry stays known, but it is back in READY.
        assertEquals(CacheItem.CacheState.READY, service.getItemInfo(url).state);
    }

    @Test
    public void aRequestThatDownloadsNothingLeavesNoDownloadNotification() {
        secondHalf.countDown();
        String url = base + "/song.mp3";
        AudioCacheService service = download(url);
        AndroidHost.runUntil(() -> service.isInCache(url));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // A URL already in the cache and an empty URL both start no transfer, so neither may post
        // a notification.
        app.startService(command("DOWNLOAD", url));     // already in the cache
        app.startService(command("DOWNLOAD", ""));
        AndroidHost.settle();
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    /* One run of the app: a table with one downloaded url, saved under the file name. */
    private void saveTable(String fileName, String url) {
        AudioCacheService service = AndroidHost.service(AudioCacheService.class);
        // Marks the URL available and downloaded directly, without a transfer, then asks the
        // service to save the table under fileName.
        service.setItemAvailable(url, true);
        service.setItemStatus(url, CacheItem.CacheState.DOWNLOADED);
        app.startService(new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action.SAVE_CACHE")
                .putExtra(P + "extra.FILENAME", fileName));
        AndroidHost.runUntil(() -> saved.contains(fileName));
        // Ending the services and clearing the in-memory table makes the next call behave like a
        // fresh run that must read the file.
        AndroidHost.stopServices();
        AudioCacheService.putCacheMap(fileName, null);  // the next run starts with no table in memory
    }

    @Test
    public void aSavedTableLoadsBackAndMergingKeepsBoth() {
        saveTable("Audio575838_cache.dat", base + "/a.mp3");
        saveTable("audio_cache.dat", base + "/b.mp3");

        AudioCacheService service = AndroidHost.service(AudioCacheService.class);
        // Switching to the saved file loads its table, so the b.mp3 entry comes back as
        // DOWNLOADED.
        service.switchCurrentFile("audio_cache.dat");
        AndroidHost.runUntil(() -> service.isInCache(base + "/b.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItemInfo(base + "/b.mp3").state);

        service.loadAndMerge("Audio575838_cache.dat");
        // The merge adds the a.mp3 entry and removes the merged file, while the b.mp3 entry stays.
        AndroidHost.runUntil(() -> service.isInCache(base + "/a.mp3") && !app.getFileStreamPath("Audio575838_cache.dat").exists());
        assertTrue(service.isInCache(base + "/b.mp3"));
    }

    @Test
    public void aTableThatIsNotCurrentLoadsAgainOnRequest() {
        saveTable("Audio575838_cache.dat", base + "/a.mp3");
        List<String> loaded = new ArrayList<>();
        BroadcastReceiver loader = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaded.add(intent.getStringExtra(P + "extra.FILENAME"));
            }
        };
        IntentFilter filter = new IntentFilter(P + "AudioCacheLoader.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(loader, filter);

        AndroidHost.service(AudioCacheService.class).switchCurrentFile("audio_cache.dat");
        Intent load = new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action.LOAD_CACHE")
                .putExtra(P + "extra.FILENAME", "Audio575838_cache.dat");
        app.startService(load);
        // The first load broadcasts LOADED once; a second request for the same table that is not
        // current must load and broadcast again, making two in all.
        AndroidHost.runUntil(() -> loaded.size() == 1);
        app.startService(load);
        AndroidHost.settle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(loader);
        assertEquals(2, loaded.size());
    }

    @Test
    public void audioServicePlaysADownloadedItemFromItsFile() {
        secondHalf.countDown();
        String url = base + "/song.mp3";
        AudioCacheService cache = AndroidHost.service(AudioCacheService.class);
        cache.switchCurrentFile("audio_cache.dat");     // what a screen's cache connection does (no screen binds it today)
        app.startService(command("DOWNLOAD", url));
        AndroidHost.runUntil(() -> cache.isInCache(url));
        // The cache file is registered as playable for 1000 ms only after it exists, since its
        // path is known only then.
        AndroidHost.playableFile(cache.getCachePath(url), 1000);

        AudioService player = AndroidHost.service(AudioService.class);
        // A one-track playlist whose single source is the downloaded URL.
        player.setPlaylist(new Playlist.PlaylistExpander("Audio575838", "Test")
                .addTracks(new String[] {url}, new String[] {"Song"}, new String[0], new String[] {"url"}).build());
        app.startService(new Intent(app, AudioService.class).setAction(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
        AndroidHost.runUntil(() -> player.isPlaying());
        // The player plays the cached file instead of streaming the URL.
        assertFalse(player.isStreaming());
    }
}
