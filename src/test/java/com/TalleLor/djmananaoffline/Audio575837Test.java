/*
 * Drives the Audio575837 screen through AndroidHost: setUp makes every source playable for 60 s
 * and starts the screen, and tearDown ends the screens and services. The helpers tap list rows or
 * menu items and then settle, so the services finish reacting before the assertions run. The cases
 * cover shuffle and repeat modes surviving a full restart, the row mark after another screen takes
 * over playback, a source that cannot be opened, sharing, scrolling to the current track, setting
 * a notification sound through the media store, and a track-info dialog surviving rotation.
 */
package com.TalleLor.djmananaoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The first screen's own jobs beyond those every screen shares (ScreenTest). */
@RunWith(RobolectricTestRunner.class)
public class Audio575837Test {
    /**
     * JUnit creates a new instance for each test, so this is that test's application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio575837> controller;
    private Audio575837 screen;

    @Before
    public void setUp() {
        // Registered before the screen starts, so the player can open any source from the very
        // start.
        AndroidHost.everySourcePlayable(60000);
        start();
    }

    @After
    public void tearDown() {
        AndroidHost.stopServices();
    }

    private void start() {
        controller = AndroidHost.startScreen(Audio575837.class, null);
        screen = controller.get();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private void tapTrack(int position) {
        // getChildAt counts laid-out children, so a child index equals the adapter position only
        // while the list is scrolled to its top.
        list().getChildAt(position).performClick();
        AndroidHost.settle();
    }

    private void chooseMenu(int id) {
        // clickMenuItem passes the item with this id to the activity's options-menu handler.
        shadowOf(screen).clickMenuItem(id);
        AndroidHost.settle();
    }

    private ImageView indicator(int id) {
        return screen.findViewById(id);
    }

    @Test
    public void shuffleAndRepeatFromTheMenuShowAndPersistIntoANewStart() {
        // Captured before any change, as the colour filter for shuffle off.
        ColorFilter shuffleOff = indicator(R.id.indicator_shuffle).getColorFilter();

        chooseMenu(R.id.shuffle_mode_on);
        chooseMenu(R.id.repeat_mode_single);

        assertNotEquals(shuffleOff, indicator(R.id.indicator_shuffle).getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(indicator(R.id.indicator_repeat).getDrawable()).getCreatedFromResId());

        // The screen is destroyed and every service ended before the new start, so the modes shown
        // next must come from what the app stored, not from any live object.
        controller.pause().stop().destroy();
        AndroidHost.stopServices();
        start();
        assertNotEquals(shuffleOff, indicator(R.id.indicator_shuffle).getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(indicator(R.id.indicator_repeat).getDrawable()).getCreatedFromResId());
        // Tapping a track hands the screen's playlist to AudioService, which must carry both
        // restored modes.
        tapTrack(0);
        Playlist playing = AndroidHost.service(AudioService.class).getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playing.repeatMode);
    }

    @Test
    public void aListAnotherScreenTookOverShowsItsTrackStopped() {
        // Row 0 plays here; then this screen stops while Audio575840 plays its second row, so
        // AudioService now holds the other screen's list.
        tapTrack(0);
        controller.pause().stop();
        RecyclerView other = AndroidHost.startScreen(Audio575840.class, null).get().findViewById(R.id.recycler);
        other.getChildAt(1).performClick();
        AndroidHost.settle();

        // Restarting and resuming the first screen must still mark its row 0, but dimmed, because
        // that track is no longer playing.
        controller.restart().resume();
        AndroidHost.settle();

        ImageView mark = list().getChildAt(0).findViewById(android.R.id.icon);
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertEquals(0.4f, mark.getAlpha(), 0.01f);  // dimmed, as a stopped current track
    }

    @Test
    public void aTrackThePlayerCannotOpenShowsUnableToPlay() {
        // A provider that returns null makes every source unknown to the player, replacing the
        // provider set in setUp.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);  // no source can be opened
        tapTrack(0);

        // Row 0's title is "Morning Hush", so the failure text names it, and the service is left
        // stopped.
        assertEquals("Unable to play Morning Hush", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(AudioService.PlaybackState.Stopped, AndroidHost.service(AudioService.class).getPlaybackState());
    }

    @Test
    public void shareSendsTheListeningToText() {
        // Row 1 is "Low Tide", which the share text must name.
        tapTrack(1);
        chooseMenu(R.id.share);

        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Low Tide", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(qualifiers = "w480dp-h200dp")  // room for one row only
    public void goToCurrentTrackScrollsToThePlayingTrack() {
        // After "next" the current track is row 1, but the list stays at its top; with room for
        // one row only, the menu item must scroll row 1 into first place.
        tapTrack(0);
        screen.findViewById(R.id.next).performClick();
        AndroidHost.settle();
        assertEquals("Low Tide", AndroidHost.service(AudioService.class).getNowPlayingText());
        LinearLayoutManager rows = (LinearLayoutManager) list().getLayoutManager();
        assertEquals(0, rows.findFirstVisibleItemPosition());

        chooseMenu(R.id.goto_current_track);

        assertEquals(1, rows.findFirstVisibleItemPosition());
    }

    @Test
    public void aTrackBecomesTheNotificationSound() throws Exception {
        // The media store, mounted storage and write permission are all in place before the menu
        // item is chosen.
        AndroidHost.installMediaStore();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        AndroidHost.chooseFromContextMenu(screen, list().getChildAt(0), "Set as notification sound");
        AndroidHost.settle();

        // The notification setting must point to a media-store row whose type and bytes match the
        // first track's asset.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("audio/x-wav", app.getContentResolver().getType(sound));
        assertArrayEquals(app.getAssets().open("Audio575837/playlist_1016404_417767_575837/track01.wav").readAllBytes(),
                app.getContentResolver().openInputStream(sound).readAllBytes());
        // Only the notification sound changes; the ringtone stays unset.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void rotationKeepsAnOpenTrackInfoDialog() {
        // The tags are registered before the menu item is chosen, so the dialog's lookup of this
        // asset finds them.
        AndroidHost.assetTags("Audio575837/playlist_1016404_417767_575837/track01.wav", "The Band", "First Album", "2019");
        AndroidHost.chooseFromContextMenu(screen, list().getChildAt(0), "Track info");
        // Waits until the latest dialog shows its content, since the lookup reports later.
        AndroidHost.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);

        Dialog before = ShadowDialog.getLatestDialog();
        Configuration landscape = new Configuration(screen.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change recreates the activity, so its managed dialog must be saved and
        // shown again on the new instance.
        controller.configurationChange(landscape);
        AndroidHost.settle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotSame(before, dialog);  // the new instance's own dialog
        assertTrue(dialog.isShowing());
        assertEquals("Morning Hush", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Band", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    }
}
