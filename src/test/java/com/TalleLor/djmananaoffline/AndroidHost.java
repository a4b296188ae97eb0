package com.TalleLor.djmananaoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does under Robolectric the part of Android's work that Robolectric leaves to the host. It holds none
 * of the app's logic.
 */
final class AndroidHost {
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private static int startId;

    private AndroidHost() {
    }

    /** The media framework finds these tags in the file at path. */
    static void fileTags(String path, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** The media framework cannot read the file at path. */
    static void unreadableFile(String path) {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path),
                new IllegalArgumentException("cannot read " + path));
    }

    /** The running instance of a service, created the way the system creates it on its first start. */
    static <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            running.put(serviceClass, controller);
        }
        return serviceClass.cast(controller.get());
    }

    /** Hands every intent passed to startService or startForegroundService to its service's onStartCommand. */
    static void deliverStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                service.onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper and delivers started services until the condition holds (at most 10 s). */
    static void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Destroys every service created here, as the system does when the app's process ends. */
    static void stopServices() {
        for (ServiceController<? extends Service> controller : running.values())
            controller.destroy();
        running.clear();
    }
}
