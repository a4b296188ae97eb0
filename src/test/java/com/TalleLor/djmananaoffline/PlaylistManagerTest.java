/*
 * Runs the same scenarios against every playlist manager IntentService in MANAGERS. The scenarios
 * are loading missing, unreadable, fresh and stale files; expanding and saving a list from the
 * screen's resource arrays; and cancelling a queued job. Each manager's action and broadcast names
 * share a prefix built from its class name, and listen registers one receiver for every manager's
 * result broadcasts. Tests queue intents and idle, then read the received actions with their
 * STATUS extras through received, which also clears them. They also compare the STATUS string each
 * manager stores in its own SharedPreferences file.
 */
package com.TalleLor.djmananaoffline;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The ten playlist managers, each driven by the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the extras, the same for all managers, unlike their action and broadcast names.
     */
    private static final String EXTRA = "com.TalleLor.djmananaoffline.PlaylistManager.extra.";
    /**
     * Asset folder given to the seeded lists; a loaded list must come back with it.
     */
    private static final String FOLDER = "Audio575837/playlist_1016404_417767_575837";

    /**
     * Ties a manager class to its static current-playlist accessors so one loop can drive all of
     * them.
     */
    private static final class Manager {
        final Class<? extends IntentService> cls;
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> getPlaylist;
        final String base;

        Manager(Class<? extends IntentService> cls, Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist) {
            this.cls = cls;
            this.setPlaylist = setPlaylist;
            this.getPlaylist = getPlaylist;
            // For example Audio575837_PlaylistManager gives
            // com.TalleLor.djmananaoffline.Audio575837.PlaylistManager., the prefix of its action
            // and broadcast names.
            base = "com.TalleLor.djmananaoffline." + cls.getSimpleName().replace("_", ".") + ".";
        }
    }

    private static final Manager[] MANAGERS = {
        new Manager(Audio575837_PlaylistManager.class, Audio575837_PlaylistManager::setCurrentPlaylist, Audio575837_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio575838_PlaylistManager.class, Audio575838_PlaylistManager::setCurrentPlaylist, Audio575838_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio575839_PlaylistManager.class, Audio575839_PlaylistManager::setCurrentPlaylist, Audio575839_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio575840_PlaylistManager.class, Audio575840_PlaylistManager::setCurrentPlaylist, Audio575840_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio575841_PlaylistManager.class, Audio575841_PlaylistManager::setCurrentPlaylist, Audio575841_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio575844_PlaylistManager.class, Audio575844_PlaylistManager::setCurrentPlaylist, Audio575844_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio575845_PlaylistManager.class, Audio575845_PlaylistManager::setCurrentPlaylist, Audio575845_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio575846_PlaylistManager.class, Audio575846_PlaylistManager::setCurrentPlaylist, Audio575846_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio575847_PlaylistManager.class, Audio575847_PlaylistManager::setCurrentPlaylist, Audio575847_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio575848_PlaylistManager.class, Audio575848_PlaylistManager::setCurrentPlaylist, Audio575848_PlaylistManager::getCurrentPlaylist),
    };

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Intents that carry the default category still match, since a filter must hold every
        // category an intent has.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Manager m : MANAGERS) {
            // The five result broadcasts any manager may send.
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(m.base + "broadcast." + b);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Kept whole so received can read both the action and the STATUS extra.
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        AndroidHost.stopServices();
    }

    private Intent intent(Manager m, String action) {
        return new Intent(m.base + "action." + action, null, app, m.cls);
    }

    private Intent expand(Manager m, String filename) {
        // Seeds the manager with an empty list that has only a folder and an id, then asks it to
        // fill that list from the first screen's arrays and save it under filename.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.path = FOLDER;
        seed.id = "Screen." + m.cls.getSimpleName();
        m.setPlaylist.accept(seed.build());
        return intent(m, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio575837_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio575837_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio575837_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio575837_track_types)
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The actions of the broadcasts received since the last call, without the manager's prefix. */
    private List<String> received(Manager m) {
        List<String> actions = new ArrayList<>();
        for (Intent b : broadcasts) {
            // Gives for example PLAYLIST_NOT_LOADED NOT_FOUND, or PLAYLIST_LOADED null when no
            // STATUS extra was sent.
            actions.add(b.getAction().replace(m.base + "broadcast.", "") + " " + b.getStringExtra(EXTRA + "STATUS"));
        }
        // Cleared so the next call sees only later broadcasts; all managers share this list, which
        // works because each loop pass handles one manager.
        broadcasts.clear();
        return actions;
    }

    private String storedStatus(Manager m) {
        // The preferences file is named by the prefix without its trailing dot.
        return app.getSharedPreferences(m.base.substring(0, m.base.length() - 1), Context.MODE_PRIVATE)
                .getString("STATUS", null);
    }

    @Test
    public void loadOfAMissingOrUnreadableFileIsNotLoaded() throws IOException {
        // A file that exists but holds no playlist, so loading it reaches the error path rather
        // than not-found.
        Files.write(app.getFileStreamPath("unreadable.json").toPath(), "no playlist".getBytes("UTF-8"));
        for (Manager m : MANAGERS) {
            AndroidHost.startService(intent(m, "LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
            AndroidHost.startService(intent(m, "LOAD").putExtra(EXTRA + "FILENAME", "unreadable.json"));
            AndroidHost.idle();
            // Missing gives NOT_FOUND and unreadable gives ERROR_LOADING, and the stored status is
            // the later of the two.
            assertEquals(m.cls.getSimpleName(), Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND",
                    "PLAYLIST_NOT_LOADED ERROR_LOADING"), received(m));
            assertEquals(m.cls.getSimpleName(), "ERROR_LOADING", storedStatus(m));
        }
    }

    @Test
    public void expandedAndSavedPlaylistIsLoadedBackFreshAndRefusedWhenStale() {
        for (Manager m : MANAGERS) {
            String filename = m.cls.getSimpleName() + ".json";
            AndroidHost.startService(expand(m, filename));
            AndroidHost.idle();
            // Clears the current list so everything checked below can only come from the saved
            // file.
            m.setPlaylist.accept(null);
            AndroidHost.startService(intent(m, "LOAD").putExtra(EXTRA + "FILENAME", filename));
            AndroidHost.idle();

            String name = m.cls.getSimpleName();
            assertEquals(name, Arrays.asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null", "PLAYLIST_LOADED null"), received(m));
            // FRESH, because the file was written moments ago.
            assertEquals(name, "FRESH", storedStatus(m));
            Playlist loaded = m.getPlaylist.get();
            assertEquals(name, "Screen." + name, loaded.id);
            assertEquals(name, FOLDER, loaded.folder);
            assertEquals(name, 2, loaded.size());
            assertEquals(name, "Low Tide", loaded.getItem(1).title);
            // The uri stays the bare file name; the folder is kept apart on the list.
            assertEquals(name, "track02.wav", loaded.getItem(1).uri);

            // A day and an hour later the same file is too old for the default age limit of a day.
            app.getFileStreamPath(filename).setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
            AndroidHost.startService(intent(m, "LOAD").putExtra(EXTRA + "FILENAME", filename));
            AndroidHost.idle();
            // Only the stale refusal is broadcast, with no loaded list.
            assertEquals(name, Arrays.asList("PLAYLIST_NOT_LOADED STALE"), received(m));
        }
    }

    @Test
    public void cancelOverridesTheResultOfAQueuedLoadOrExpand() {
        for (Manager m : MANAGERS) {
            // LOAD and CANCEL are both queued before idling, so the cancel is already pending when
            // the load is handled; only the cancel's ERROR is expected, not the load's NOT_FOUND.
            AndroidHost.startService(intent(m, "LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
            AndroidHost.startService(intent(m, "CANCEL"));
            AndroidHost.idle();
            assertEquals(m.cls.getSimpleName(), Arrays.asList("ERROR CANCELLED_LOADING"), received(m));
            assertEquals(m.cls.getSimpleName(), "CANCELLED_LOADING", storedStatus(m));

            // Same for expanding: neither PLAYLIST_EXPANDED nor PLAYLIST_SAVED may be broadcast
            // once the cancel is queued.
            AndroidHost.startService(expand(m, "expanded.json"));
            AndroidHost.startService(intent(m, "CANCEL"));
            AndroidHost.idle();
            assertEquals(m.cls.getSimpleName(), Arrays.asList("ERROR CANCELLED_EXPANDING"), received(m));
            assertEquals(m.cls.getSimpleName(), "CANCELLED_EXPANDING", storedStatus(m));
        }
    }
}
