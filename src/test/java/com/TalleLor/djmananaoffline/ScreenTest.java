/*
 * Runs the same checks against every playlist Activity, one run per row of screens(). The
 * constructor turns a row's name into the Activity class and derives that screen's asset folder.
 * setUp prepares the host helper and, for Audio575845 only, starts a local HTTP server, which
 * tearDown stops. Each test starts the screen through AndroidHost.startScreen, taps views, and
 * calls AndroidHost.settle before reading the views or the AudioService that AndroidHost.service
 * returns. The two rotation tests share rotate(), which reapplies the current configuration in
 * landscape through the same controller.
 */
package com.TalleLor.djmananaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** What every playlist screen does the same way, each through its own code. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Each row gives the Activity's simple class name, the title it must show and its track titles
     * in list order; the name pattern "{0}" labels each run with that class name.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {"Audio575837", "Playlist 1", new String[] {"Morning Hush", "Low Tide"}},
            {"Audio575838", "Playlist 2", new String[] {"Still Room", "Night Drive"}},
            {"Audio575839", "Playlist 3", new String[] {"Soft Focus", "Half Asleep"}},
            {"Audio575840", "Playlist 4", new String[] {"Passing Fields", "Rain on Glass"}},
            {"Audio575841", "Playlist 5", new String[] {"Empty Streets", "Three A.M."}},
            {"Audio575844", "Playlist 6", new String[] {"Blue Hour", "Paper Boats"}},
            {"Audio575846", "Playlist 8", new String[] {"Golden Edge", "Long Shadows"}},
            {"Audio575845", "Playlist 7", new String[] {"Open Window", "Slow Rain", "Station Live", "Episode One", "Episode Two"}},
            {"Audio575847", "Playlist 9", new String[] {"First Light", "Empty Square"}},
            {"Audio575848", "Playlist 10", new String[] {"Warm Static", "Last Train"}},
        });
    }

    /**
     * Used both to start the screen and, by identity, to pick the one screen that needs the
     * station.
     */
    private final Class<? extends Activity> screen;
    private final String title;
    private final String[] tracks;

    private final String assetFolder;

    /** Each screen's second track is a bundled asset, track02.wav in the screen's asset folder. */
    public ScreenTest(String screen, String title, String[] tracks) throws ClassNotFoundException {
        // Class.forName throws ClassNotFoundException for a row naming no class in this package,
        // and asSubclass throws ClassCastException for a class that is not an Activity, so a bad
        // row fails every test of that row.
        this.screen = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
        this.title = title;
        this.tracks = tracks;
        // For "Audio575837" this gives "Audio575837/playlist_1016404_417767_575837": the name, a
        // slash, the fixed prefix, then the name without its leading "Audio".
        this.assetFolder = screen + "/playlist_1016404_417767_" + screen.substring("Audio".length());
    }

    /**
     * JUnit builds a new instance for each test, so this stays null for every screen but
     * Audio575845, which tearDown relies on.
     */
    private HttpServer station;

    @Before
    public void setUp() throws IOException {
        // opensWithItsTracksAndPlaysATappedOne later expects time_total to read "1:00", which is
        // this 60000 taken as milliseconds.
        AndroidHost.everySourcePlayable(60000);
        if (screen == Audio575845.class)
            station = Audio575845Test.station();  // its list holds the station's stream and feed
    }

    @After
    public void tearDown() {
        AndroidHost.stopServices();
        // stop(0) closes the server at once, without waiting for open exchanges.
        if (station != null)
            station.stop(0);
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if no view
     * has the id.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsTracksAndPlaysATappedOne() {
        Activity activity = AndroidHost.startScreen(screen, null).get();
        RecyclerView list = activity.findViewById(R.id.recycler);

        assertEquals(title, activity.getTitle().toString());
        // A RecyclerView has children only for the rows it has laid out, so this count equals the
        // track count only while every row fits on the screen.
        assertEquals(tracks.length, list.getChildCount());
        assertEquals(tracks[1], ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        list.getChildAt(1).performClick();
        AndroidHost.settle();

        AudioService service = AndroidHost.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().playbackState);
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(tracks[1], text(activity, R.id.track_title));
        // The icon in the tapped row marks it as the track now playing.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(android.R.id.icon).getVisibility());
        assertEquals("1:00", text(activity, R.id.time_total));
    }

    @Test
    public void shuffleWhilePlayingRedrawsTheRowsInTheListsNewOrder() {
        Activity activity = AndroidHost.startScreen(screen, null).get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(1).performClick();
        AndroidHost.settle();

        activity.findViewById(R.id.indicator_shuffle).performClick();
        AndroidHost.settle();

        assertEquals(tracks[1], rowTitle(list, 0));  // the current track comes first
        // The row shown second after the shuffle must be the one that plays when tapped, so the
        // rows and the service follow the same new order, not the old one.
        String shown = rowTitle(list, 1);
        list.getChildAt(1).performClick();
        AndroidHost.settle();
        assertEquals(shown, AndroidHost.service(AudioService.class).getCurrentItem().title);
    }

    @Test
    public void rotationLeavesTheTrackPlayedSinceTheAutoPlayTrackAlone() {
        // AutoPlayTrack 0 makes the screen start on the first track, so after next the current
        // track is tracks[1]; the rotation must then not restart track 0.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("AutoPlayTrack", 0);
        ActivityController<? extends Activity> controller = AndroidHost.startScreen(screen, intent);
        controller.get().findViewById(R.id.next).performClick();
        AndroidHost.settle();
        AudioService service = AndroidHost.service(AudioService.class);
        assertEquals(tracks[1], service.getCurrentItem().title);

        rotate(controller);

        assertEquals(tracks[1], service.getCurrentItem().title);  // not the AutoPlayTrack again
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void afterARotationWhilePausedOnlyTheNewScreenBlinksTheTime() {
        ActivityController<? extends Activity> controller = AndroidHost.startScreen(screen, null);
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        list.getChildAt(1).performClick();
        AndroidHost.settle();
        controller.get().findViewById(R.id.pause).performClick();
        AndroidHost.settle();
        // The old view is kept so the destroyed screen's timer can still be watched after the
        // rotation.
        View oldTime = controller.get().findViewById(R.id.time_current);

        rotate(controller);

        View newTime = controller.get().findViewById(R.id.time_current);
        boolean oldBlinked = false;
        boolean newBlinked = false;
        // Two steps of 500 ms sample visibility only at 500 ms and 1000 ms after the rotation, so
        // a blink counts only if the view is hidden at one of those instants.
        for (int tick = 0; tick < 2; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            oldBlinked |= oldTime.getVisibility() != View.VISIBLE;
            newBlinked |= newTime.getVisibility() != View.VISIBLE;
        }
        assertFalse(oldBlinked);  // the destroyed screen's timer is stopped
        assertTrue(newBlinked);
    }

    private static void rotate(ActivityController<? extends Activity> controller) {
        // Copying the current configuration changes only the orientation; configurationChange
        // recreates the activity unless its manifest entry declares that it handles the change,
        // and controller.get() then returns the new activity.
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        AndroidHost.settle();
    }

    private static String rowTitle(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void showsTheTrackInfoOfAnAssetTrack() {
        // Tags the second row's bundled asset, whose path follows the folder rule in the
        // constructor.
        AndroidHost.assetTags(assetFolder + "/track02.wav", "The Band", "First Album", "2019");
        Activity activity = AndroidHost.startScreen(screen, null).get();
        RecyclerView list = activity.findViewById(R.id.recycler);

        AndroidHost.chooseFromContextMenu(activity, list.getChildAt(1), "Track info");
        // The dialog is not there right after the menu choice, so it is polled for; requiring
        // title_text as well waits until its content view is set.
        AndroidHost.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(tracks[1], text(dialog, R.id.title_text));
        assertEquals("The Band", text(dialog, R.id.artist_text));
        assertEquals("First Album", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
    }
}
