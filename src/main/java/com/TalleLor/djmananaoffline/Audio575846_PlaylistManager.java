/*
 * Loads, expands and saves one playlist held in the static currentPlaylist. LOAD reads a file
 * through a PlaylistLoader and stores the result. EXPAND builds a new playlist from that one plus
 * four string-array resources. SAVE writes currentPlaylist out through another loader, so EXPAND
 * and SAVE fail unless a playlist was loaded, expanded or set first. AudioService is told of each
 * loaded or expanded playlist before currentPlaylist changes. CANCEL acts in onStartCommand on the
 * main thread by flagging the cancelled field, the loader and the expander, and the worker checks
 * these flags after each step.
 */
package com.TalleLor.djmananaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. Every status change
 * is written to shared preferences, so the static readStatus helpers can read it without a service
 * instance. Each result is sent as a local broadcast.
 */
public class Audio575846_PlaylistManager extends IntentService {
    /**
     * Actions are matched by exact string equality in onHandleIntent and onStartCommand; all four
     * start with ACTION_PREFIX, which getActionPrefix exposes.
     */
    private static final String ACTION_BASE = "com.TalleLor.djmananaoffline.Audio575846.";
    private static final String ACTION_LOAD = ACTION_BASE + "PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + "PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + "PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_BASE + "PlaylistManager.action.CANCEL";
    private static final String ACTION_PREFIX = ACTION_BASE + "PlaylistManager.";
    /**
     * Drops the trailing dot from the action prefix, giving
     * "com.TalleLor.djmananaoffline.Audio575846.PlaylistManager".
     */
    private static final String PLAYLIST_PREF_NAME = ACTION_PREFIX.replaceAll("\\.$", "");
    private static final String STATUS_PREF_KEY = "STATUS";
    /**
     * Extra keys use a shorter base without the Audio575846 segment, so receivers must use these
     * exact strings rather than build keys from the action prefix.
     */
    private static final String EXTRA_BASE = "com.TalleLor.djmananaoffline.";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = EXTRA_BASE + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_BASE + "PlaylistManager.extra.STATUS";
    /**
     * Broadcast actions share the action base; every broadcast sent here also adds
     * CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_BASE = "com.TalleLor.djmananaoffline.Audio575846.";
    private static final String BROADCAST_LOADED = BROADCAST_BASE + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = BROADCAST_BASE + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = BROADCAST_BASE + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = BROADCAST_BASE + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "PlaylistManager.broadcast.ERROR";
    /**
     * Written on the worker thread by setStatus and read on the main thread by onDestroy; volatile
     * so that read sees the latest value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand on the main thread and checked by LOAD and EXPAND
     * on the worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Each LOAD or SAVE replaces the loader and each EXPAND replaces the expander; both stay set
     * after the job ends, so cancel and onDestroy reach whichever one was last in use.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; EXPAND and SAVE read it, and LOAD and EXPAND replace it on success.
     */
    private static Playlist currentPlaylist;

    public Audio575846_PlaylistManager() {
        super("Audio575846_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a file
     * however old; an intent without the extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio575846_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent != null) {
            String action = workIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // Worked example: with the default of 86,400,000 ms, a file last modified 36 hours
                // ago has an age of 129,600,000 ms and is rejected as STALE.
                long maxAge = workIntent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                // An empty or missing filename fails before any loader is created, so loader and
                // expander keep their previous values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loadPlaylist returns, so a playlist already read in full is still
                // dropped if a cancel arrived meanwhile; an expander kept from an earlier EXPAND
                // is checked as well.
                if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_LOADED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored only when not cancelled; AudioService was already told inside
                    // loadPlaylist.
                    currentPlaylist = playlist;
                    intent.putExtra(EXTRA_FILENAME, filename);
                    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(intent);
                } else {
                    // The status extra tells receivers why loading failed: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_NOT_LOADED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_STATUS, this.status.name());
                    intent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(intent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist expanded = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so the rest of this job works on one playlist even if
                // currentPlaylist is reassigned; the expanded result replaces it only at the end.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = sourcePlaylist.id;
                // Each id names a string array resource; the four arrays are read together and
                // handed to addTracks, and 0 is used when an extra is absent.
                int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a filename that is not empty; a null filename
                // passes this test and is then rejected by savePlaylist with ERROR_SAVING.
                boolean shouldSaveAfterExpanding = !"".equals(filename) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Only the flag set by a CANCEL intent is checked before building; a cancel of the
                // expander itself is caught after the build below.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new expander takes the source id and title, and the lines below copy
                        // folder, description, image and creator so the expanded playlist keeps
                        // them.
                        this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descResId);
                            String[] trackTypes = resources.getStringArray(typesResId);
                            expander.path = sourcePlaylist.folder;
                            expander.description = sourcePlaylist.description;
                            expander.image = sourcePlaylist.image;
                            expander.creator = sourcePlaylist.creator;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after the build because onStartCommand or onDestroy can cancel the
                // expander from the main thread while addTracks is running.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                if (expanded != null) {
                    // Status becomes EXPANDED before the broadcast; when saving follows, it moves
                    // on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded result, which replaces currentPlaylist just below.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_EXPANDED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        this.broadcastManager.sendBroadcast(intent);
                    }
                    // The save runs after BROADCAST_EXPANDED is sent, so receivers get the
                    // expanded event before the saved or error event.
                    if (shouldSaveAfterExpanding) {
                        savePlaylist(expanded, filename);
                        return;
                    }
                    return;
                }
                // Reached when getResources returned null or build returned null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again or ERROR_SAVING itself; it saves whatever
                // currentPlaylist holds, whether from LOAD, EXPAND or setCurrentPlaylist.
                setStatus(PlaylistStatus.SAVING);
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Returns the playlist only when it loads, is not cancelled and is fresh enough; every other
     * path returns null and sets STALE, NOT_FOUND or ERROR_LOADING, except a plain cancel, which
     * leaves LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader == null) {
            return null;
        }
        try {
            // Taken before load so time spent reading does not add to the file's age.
            long nowTime = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // A negative age means lastModified is later than nowTime, which also counts as stale
            // when a max age is set.
            long fileAge = nowTime - this.loader.lastModified;
            // A non-positive max age accepts a playlist of any age
            if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // AudioService is notified here, before the caller checks for cancellation.
            playlist = this.loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
    }

    /**
     * A new loader built from the playlist does the writing; keeping it in the loader field lets a
     * CANCEL reach it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            // BROADCAST_SAVED with the filename is sent only on success; an IOException gives
            // ERROR_SAVING and an error broadcast instead.
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus internalStatus = PlaylistStatus.UNKNOWN;
        // Reads the same preference file and key that setStatus writes, so any ContextWrapper in
        // the app sees the worker's last status; with nothing stored the answer is UNKNOWN.
        SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs == null || !prefs.contains(STATUS_PREF_KEY)) {
            return internalStatus;
        }
        return PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * commit writes synchronously, so the new status is stored before any broadcast that follows.
     * A receiver calling readStatus then sees it.
     */
    private void setStatus(PlaylistStatus value) {
        this.status = value;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the status field, so each caller sets the status first; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before the first intent is handled; every broadcast here goes through it, so
        // receivers must register with LocalBroadcastManager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Runs on the main thread, possibly while the worker is still busy. savePlaylist sets
        // SAVING before it creates its loader, so a save under way is not marked CANCELLED, but a
        // load is.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread when the intent arrives, ahead of the queue, so the job now
            // running sees the flags; super still queues the CANCEL intent, which then reaches the
            // empty branch in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Ends with a dot; PLAYLIST_PREF_NAME is this value without it.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers go through readStatus, so they work without a service instance and reflect the
     * last stored status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus theStatus = readStatus(ctx);
        return theStatus == PlaylistStatus.LOADING || theStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus theStatus = readStatus(ctx);
        return theStatus == PlaylistStatus.SAVING || theStatus == PlaylistStatus.EXPANDING;
    }
}
