/*
 * Starts Audio575838 the way its notification does, with track index 1 and the fromNotification
 * flag, and expects "Night Drive" to be playing both in AudioService and in the screen's title.
 */
package com.TalleLor.djmananaoffline;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The second screen's own path beyond what every screen shares (ScreenTest). */
@RunWith(RobolectricTestRunner.class)
public class Audio575838Test {
    @After
    public void tearDown() {
        AndroidHost.stopServices();
    }

    @Test
    public void openedFromTheNotificationItPlaysTheGivenTrack() {
        // Every source must be playable before the screen starts, or the auto-play would fail.
        AndroidHost.everySourcePlayable(60000);
        Intent fromNotification = new Intent(RuntimeEnvironment.getApplication(), Audio575838.class)
                .putExtra("AutoPlayTrack", 1).putExtra("fromNotification", true);

        Audio575838 screen = AndroidHost.startScreen(Audio575838.class, fromNotification).get();

        AudioService service = AndroidHost.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().playbackState);
        assertEquals("Night Drive", service.getNowPlayingText());
        assertEquals("Night Drive", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
