package com.TalleLor.djmananaoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Arrays;
import java.util.List;

/** What every playlist screen does the same way, each through its own code. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {"Audio575837", "Playlist 1", "Morning Hush", "Low Tide"},
            {"Audio575838", "Playlist 2", "Still Room", "Night Drive"},
            {"Audio575844", "Playlist 6", "Blue Hour", "Paper Boats"},
        });
    }

    private final Class<? extends Activity> screen;
    private final String title;
    private final String[] tracks;

    public ScreenTest(String screen, String title, String firstTrack, String secondTrack) throws ClassNotFoundException {
        this.screen = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
        this.title = title;
        this.tracks = new String[] {firstTrack, secondTrack};
    }

    @Before
    public void setUp() {
        AndroidHost.everySourcePlayable(60000);
    }

    @After
    public void tearDown() {
        AndroidHost.stopServices();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsTracksAndPlaysATappedOne() {
        Activity activity = AndroidHost.startScreen(screen, null).get();
        RecyclerView list = activity.findViewById(R.id.recycler);

        assertEquals(title, activity.getTitle().toString());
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
        assertEquals("1:00", text(activity, R.id.time_total));
    }
}
