/*
 * Resolves the app's own launcher activities through the package manager and picks one. It starts
 * that activity with the same AndroidHost helpers the tests use. The window is then laid out at a
 * fixed 480 by 800 pixels, so the printed texts and the saved image come from a real layout rather
 * than an unsized window.
 */
package com.TalleLor.djmananaoffline;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Starts the app under Robolectric through a launcher entry, the first one or the one named by
 * -Dscreen=..., prints the screen's texts and saves it as target/<screen>.png:
 * mvn -q test -Dtest=StartApp [-Dscreen=Audio575838]. Not a test: the normal run does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // An empty value means no particular screen was asked for, so the first launcher entry is
        // taken.
        String wanted = System.getProperty("screen", "");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        String screen = null;
        for (ResolveInfo entry : entries) {
            String name = entry.activityInfo.name;
            // The screen == null check keeps the first match, so later entries never replace it;
            // matching on "." plus the name stops a class that only ends with the same letters,
            // such as XAudio575838 for Audio575838, from being picked.
            if (screen == null && (wanted.isEmpty() || name.endsWith("." + wanted)))
                screen = name;
        }
        // With no -Dscreen and no launcher entry at all, the message ends in an empty name.
        if (screen == null)
            throw new AssertionError("no launcher entry " + wanted);
        AndroidHost.everySourcePlayable(60000);
        // Copying the launcher intent keeps ACTION_MAIN and CATEGORY_LAUNCHER, and setClassName
        // makes it explicit for the chosen activity.
        Activity activity = AndroidHost.startScreen(Class.forName(screen).asSubclass(Activity.class),
                new Intent(launcher).setClassName(RuntimeEnvironment.getApplication(), screen)).get();

        View root = activity.getWindow().getDecorView().getRootView();
        // EXACTLY specs force the root to exactly the bitmap's 480 by 800 size, so drawing covers
        // the whole image.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("Screen " + screen.substring(screen.lastIndexOf('.') + 1) + ": " + activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out are children, so tracks beyond the 800-pixel
        // height are not printed.
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("  track: " + ((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText());
        System.out.print("  controls:");
        printControls(activity.findViewById(R.id.music_controls));
        System.out.println();

        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target/
        // does not exist there.
        String file = "target/" + screen.substring(screen.lastIndexOf('.') + 1) + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file);
        AndroidHost.stopServices();
    }

    /** The texts of the shown controls: a text view's text, a button's description. */
    private static void printControls(View view) throws IOException {
        // Returning here also skips every child, so nothing inside a hidden group is printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Button extends TextView, so a button with text prints its text in brackets; only views
        // that show no text fall back to their content description.
        if (view instanceof TextView)
            System.out.print(" [" + ((TextView) view).getText() + "]");
        else if (view.getContentDescription() != null)
            System.out.print(" (" + view.getContentDescription() + ")");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printControls(((ViewGroup) view).getChildAt(i));
    }
}
