package com.TalleLor.djmananaoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does under Robolectric the part of Android's work that Robolectric leaves to the host. It holds none
 * of the app's logic. An IntentService's worker runs its queued intents only in idle() (and runUntil),
 * so a test can queue intents as they queue while the worker is busy.
 */
final class AndroidHost {
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private static Application application;
    private static int startId;

    private AndroidHost() {
    }

    /** The media framework finds these tags in the file at path. */
    static void fileTags(String path, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** The media framework finds these tags in the app's asset at path, opened by openFd. */
    static void assetTags(String path, String artist, String album, String year) {
        // Android tells descriptors apart by the file they are open on; Robolectric by the object.
        DataSource.setFileDescriptorTransform(AndroidHost::openedFile);
        try (AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd(path)) {
            fileTags(openedFile(asset.getFileDescriptor(), asset.getStartOffset()), artist, album, year);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static String openedFile(FileDescriptor descriptor, long offset) {
        try {
            int fd = ReflectionHelpers.getField(descriptor, "fd");
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + fd)) + "@" + offset;
        } catch (IOException e) {
            return descriptor + "@" + offset;
        }
    }

    /** The media framework cannot read the file at path. */
    static void unreadableFile(String path) {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path),
                new IllegalArgumentException("cannot read " + path));
    }

    /** The player can open the file at path, which lasts durationMs; other sources stay unknown to it. */
    static void playableFile(String path, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** The player can open every source (asset descriptors and URLs alike), each lasting durationMs. */
    static void everySourcePlayable(int durationMs) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> info);
    }

    /** The running instance of a service, created the way the system creates it on its first start. */
    static <T extends Service> T service(Class<T> serviceClass) {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();  // a new test: the last one's services are gone
            running.clear();
        }
        ServiceController<? extends Service> controller = running.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            running.put(serviceClass, controller);
            if (controller.get() instanceof IntentService)
                shadowOf(worker(controller.get())).pause();
        }
        return serviceClass.cast(controller.get());
    }

    private static Looper worker(Service intentService) {
        return ReflectionHelpers.getField(intentService, "mServiceLooper");
    }

    /** bindService hands its callers the binder that the running instance's onBind returns. */
    static void bindable(Class<? extends Service> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                service(serviceClass).onBind(new Intent(app, serviceClass)));
    }

    /** One startService: the intent goes to onStartCommand of its service's running instance. */
    static void startService(Intent intent) {
        try {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            service.onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands every intent passed to startService or startForegroundService to its service's onStartCommand. */
    static void deliverStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            startService(intent);
    }

    /** Runs the IntentService workers and the main looper until neither has work due. */
    static void idle() {
        boolean busy = true;
        while (busy) {
            busy = false;
            for (ServiceController<? extends Service> controller : running.values()) {
                if (controller.get() instanceof IntentService && !shadowOf(worker(controller.get())).isIdle()) {
                    shadowOf(worker(controller.get())).idle();
                    busy = true;
                }
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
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
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Starts a screen as the launcher does (intent null) or with the given intent: AudioService is bound
     * through its real binder, and the services the screen starts get their intents, until all is idle.
     */
    static <T extends Activity> ActivityController<T> startScreen(Class<T> screen, Intent intent) {
        bindable(AudioService.class);
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller;
    }

    /** Delivers the services' started intents and runs the loopers until neither has work left. */
    static void settle() {
        do {
            deliverStartedServices();
            idle();
        } while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
    }

    /**
     * A long press on view: Android builds its context menu and hands the item with this title to the
     * activity's onContextItemSelected.
     */
    static void chooseFromContextMenu(Activity activity, View view, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(item.getTitle().toString())) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no context menu item " + title);
    }

    /** Destroys every service created here, as the system does when the app's process ends. */
    static void stopServices() {
        for (ServiceController<? extends Service> controller : running.values())
            controller.destroy();
        running.clear();
    }

    /**
     * Installs Android's media store as far as the app uses it: a row added by insert, its MIME type
     * and its file. Android resolves its URIs with and without the user id ("0@media").
     */
    static void installMediaStore() {
        MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowContentResolver.registerProviderInternal("0@" + MediaStore.AUTHORITY, provider);
    }

    public static class MediaStoreProvider extends ContentProvider {
        private final Map<String, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row.getLastPathSegment(), values);
            return row;
        }

        @Override
        public String getType(Uri uri) {
            ContentValues row = rows.get(uri.getLastPathSegment());
            return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            if (!rows.containsKey(uri.getLastPathSegment()))
                throw new FileNotFoundException(uri.toString());
            File file = new File(getContext().getCacheDir(), "media-" + uri.getLastPathSegment());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
