/*
 * Checks that SetRingtoneService refuses a live stream and a missing asset. Each request is
 * started as a service intent, and the test waits for the service's local broadcast before the
 * next request. The broadcasts are collected in order by the receiver that setUp registers.
 */
package com.TalleLor.djmananaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The same folder that ScreenTest derives for Audio575837.
     */
    private static final String FOLDER = "Audio575837/playlist_1016404_417767_575837";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        AndroidHost.installMediaStore();
        // Both actions are collected, so a success would show up in broadcasts as
        // BROADCAST_RINGTONE_SET and break the equality below.
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        AndroidHost.stopServices();
    }

    @Test
    public void liveStreamOrMissingFileIsAnError() throws Exception {
        // The stream's source can be read, so only its being live refuses it.
        File stream = File.createTempFile("stream", ".mp3");
        setSound(new AudioItem(stream.toURI().toString(), "Radio", "", AudioItem.Type.STREAM),
                RingtoneManager.TYPE_ALARM);
        setSound(new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET),
                RingtoneManager.TYPE_ALARM);

        assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_ERROR, SetRingtoneService.BROADCAST_ERROR),
                broadcasts);
        // A null default alarm shows that neither refused request changed the setting.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    private void setSound(AudioItem item, int type) throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER);
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // Counting first makes each call wait for its own broadcast; without it the second call
        // would return at once, because the list already holds the first one.
        int before = broadcasts.size();
        app.startService(intent);
        AndroidHost.runUntil(() -> broadcasts.size() > before);
    }
}
