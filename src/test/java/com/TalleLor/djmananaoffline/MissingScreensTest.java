package com.TalleLor.djmananaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/** The four screens written on AudioActivity, each with its own tracks, manager and track-info helpers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MissingScreensTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {Audio575839.class, "Soft Focus", "Half Asleep", "Everything at half speed"},
            {Audio575840.class, "Passing Fields", "Rain on Glass", "Green for miles"},
            {Audio575841.class, "Empty Streets", "Three A.M.", "The city holds its breath"},
            {Audio575846.class, "Golden Edge", "Long Shadows", "The sun on its way down"},
        });
    }

    private final Class<? extends AudioActivity> screen;
    private final String firstTitle;
    private final String secondTitle;
    private final String firstDescription;

    public MissingScreensTest(Class<? extends AudioActivity> screen, String firstTitle, String secondTitle,
                              String firstDescription) {
        this.screen = screen;
        this.firstTitle = firstTitle;
        this.secondTitle = secondTitle;
        this.firstDescription = firstDescription;
    }

    private AudioActivity open() {
        AndroidHost.everySourcePlayable(1000);
        AndroidHost.bindable(AudioService.class);
        AudioActivity activity = Robolectric.buildActivity(screen).setup().get();
        AndroidHost.idle();
        return activity;
    }

    @Test
    public void opensWithItsOwnTracksAndPlaysATappedOne() {
        AudioActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getAdapter().getItemCount());
        TextView secondRow = list.findViewHolderForAdapterPosition(1).itemView.findViewById(android.R.id.text1);
        assertEquals(secondTitle, secondRow.getText().toString());

        ((View) secondRow.getParent()).performClick();
        AndroidHost.deliverStartedServices();
        AndroidHost.idle();

        AudioService service = AndroidHost.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(secondTitle, service.getCurrentItem().title);
        assertEquals(activity.getAssetFolder(), service.getPlaylist().folder);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void showsTheTrackInfoOfAnAssetTrackThroughItsOwnHelpers() throws Exception {
        AudioActivity activity = open();
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        activity.onContextItemSelected(trackInfo);
        activity.infoTask.get();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(firstTitle, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(firstDescription, ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }
}
