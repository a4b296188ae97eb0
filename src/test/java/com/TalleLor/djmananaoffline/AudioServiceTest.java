/*
 * Drives AudioService under Robolectric by sending it play, pause, next and previous intents, then
 * checks the playback states it broadcasts, the playlist index and the foreground notification.
 * Before each test, setUp makes every source playable for TRACK_MS and records every STATE_CHANGED
 * broadcast into states in arrival order. It also hands the service the first screen's two-track
 * list, built the way the screen builds it. send starts the service with an optional track index
 * and then idles, and playFor moves the main looper's clock forward so tracks run and reach their
 * end.
 */
package com.TalleLor.djmananaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the service's action, extra and broadcast names; the tests build those
     * names by appending to it, so it has to match the strings the service uses.
     */
    private static final String P = "com.TalleLor.djmananaoffline.";
    /**
     * Length every source reports; playFor(TRACK_MS) runs a playing track from its start to its
     * end.
     */
    private static final int TRACK_MS = 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * STATE extras of every state broadcast in order; assertions compare the whole list, so one
     * extra or missing broadcast fails a test.
     */
    private final List<String> states = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every source the service prepares then reports TRACK_MS, which getDuration is checked
        // against.
        AndroidHost.everySourcePlayable(TRACK_MS);
        // Registered before any intent is sent, so the first Preparing broadcast is captured too.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }, new IntentFilter(P + "broadcast.STATE_CHANGED"));
        service = AndroidHost.service(AudioService.class);
        playlist = screenPlaylist();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        AndroidHost.stopServices();
    }

    /** The first screen's two asset tracks, as the screen builds its list. */
    private Playlist screenPlaylist() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.path = "Audio575837/playlist_1016404_417767_575837";
        builder = builder.addTracks(app, R.array.Audio575837_track_files, R.array.Audio575837_track_titles,
                R.array.Audio575837_track_descriptions, R.array.Audio575837_track_types);
        builder.id = "com.TalleLor.djmananaoffline.Audio575837";
        return builder.build();
    }

    /**
     * A negative trackIndex leaves TRACK_INDEX out, as pause, next and previous are sent.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        AndroidHost.startService(intent);
        AndroidHost.idle();
    }

    private void playFor(int ms) {
        // Advances simulated time by ms milliseconds, running any playback callbacks that fall due
        // in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsAnAssetTrackAndShowsTheOwnerScreenInItsNotification() {
        // Index 1 is the second track, whose title is Low Tide.
        send(service.getPlayAction(), 1);

        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Low Tide", service.getNowPlayingText());
        assertEquals(TRACK_MS, service.getDuration());
        // The notification's content intent has to open the screen class named by the playlist id
        // and ask it to autoplay the same index.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(playlist.id, open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("AutoPlayTrack", -1));
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void playAfterPauseResumesTheSameTrackAlsoInAReloadedList() {
        send(service.getPlayAction(), 0);
        playFor(400);
        send(service.getPauseAction(), -1);
        // Read right after pausing; the resumed track must continue from exactly this position.
        int pausedAt = service.getCurrentPosition();
        service.setPlaylist(screenPlaylist());  // the screen hands over its list reloaded from file
        // Same id and same tracks, so play resumes instead of preparing again, which is why no
        // second Preparing is expected.
        send(service.getPlayAction(), 0);

        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states);
        assertTrue(pausedAt >= 400);
        assertEquals(pausedAt, service.getCurrentPosition());

        Playlist other = screenPlaylist();
        other.id = "com.TalleLor.djmananaoffline.Audio575838";  // another screen's track of the same file name
        service.setPlaylist(other);
        send(service.getPlayAction(), 0);
        // A different id counts as a different list even with identical file names, so play
        // prepares afresh.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing"), states);
    }

    @Test
    public void pauseWhileATrackPreparesKeepsItPausedUntilPlay() {
        // Started without send's idle, so the pause arrives while the track is still preparing.
        AndroidHost.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 0));  // not yet prepared
        send(service.getPauseAction(), -1);
        // No Playing may come between these: the pause has to win over the preparation finishing.
        assertEquals(Arrays.asList("Preparing", "Paused"), states);

        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void nextPreviousAndTheEndOfATrackMoveThroughTheList() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals("Low Tide", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());

        // With no repeat mode set, the end of the first track moves to the second and keeps
        // playing, and the end of the last track stops playback.
        playFor(TRACK_MS);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        playFor(TRACK_MS);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        // ONE_TRACK restarts the finished track at the same index.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        playFor(TRACK_MS);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        // Changed while playing; the next end of track 1, the last one, wraps to index 0 under
        // ALL_TRACKS.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playFor(TRACK_MS);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void aFinishedDownloadLoadsItsPlaylistAndPlaysTheTrack() throws Exception {
        // The list is saved and then dropped from the service, so PLAY can only get it through the
        // load intent it carries.
        new Playlist.PlaylistLoader(playlist).save(app, "Audio575837_playlist.json");
        service.setPlaylist(null);
        Intent load = Audio575837_PlaylistManager.createLoadIntent(app, "Audio575837_playlist.json");
        // PLAY carries the playlist id and a PendingIntent for the manager's LOAD of the saved
        // file; the test expects the service to send that load when it holds no list.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        AndroidHost.startService(play);
        AndroidHost.deliverStartedServices();   // the load that PLAY sent
        // Idling lets the load finish and playback of track 1 start from the loaded list.
        AndroidHost.idle();

        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals("Low Tide", service.getNowPlayingText());
    }
}
