/*
 * Runs playlist load, expand and save requests one at a time on IntentService's worker thread and
 * reports each outcome through local broadcasts. Every step stores a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static helpers can query progress from any
 * ContextWrapper. A static current playlist links the actions: a load or setCurrentPlaylist fills
 * it, an expand builds a new playlist from it and replaces it, and a save writes it to a file. A
 * cancel intent is caught in onStartCommand on the main thread, which sets a flag and cancels the
 * running loader or expander. The worker thread checks these before it reports a result.
 */
package com.TalleLor.djmananaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio575837_PlaylistManager extends IntentService {
    public static final String ACTION_CANCEL = "com.TalleLor.djmananaoffline.Audio575837.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.TalleLor.djmananaoffline.Audio575837.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.TalleLor.djmananaoffline.Audio575837.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.TalleLor.djmananaoffline.Audio575837.PlaylistManager.action.SAVE";
    /**
     * Doubles as the SharedPreferences file name for the status and as the prefix returned by
     * getActionPrefix.
     */
    private static final String BASE_NAME = "com.TalleLor.djmananaoffline.Audio575837.PlaylistManager";
    public static final String BROADCAST_ERROR = "com.TalleLor.djmananaoffline.Audio575837.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.TalleLor.djmananaoffline.Audio575837.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.TalleLor.djmananaoffline.Audio575837.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.TalleLor.djmananaoffline.Audio575837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.TalleLor.djmananaoffline.Audio575837.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so getActionPrefix does not
     * match them.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TalleLor.djmananaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.TalleLor.djmananaoffline.PlaylistManager.extra.FILES_RES_ID";
    /**
     * When this extra is absent, a load uses one day; a value of 0 or less turns the age check
     * off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.TalleLor.djmananaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.TalleLor.djmananaoffline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.TalleLor.djmananaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.TalleLor.djmananaoffline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.TalleLor.djmananaoffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.TalleLor.djmananaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final long MILLISECONDS_IN_DAY = 86400000; // 24 * 60 * 60 * 1000 ms
    public static final String PLAYLIST_STATUS_KEY = "STATUS";
    /**
     * Static, so the playlist outlives a single service instance and can be read by
     * getCurrentPlaylist from elsewhere in the process.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread; the code shown sets it only to true.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio575837_PlaylistManager() {
        super("Audio575837_PlaylistManager");
    }

    /**
     * Passes a max age of 0, so loadPlaylist accepts the file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio575837_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on every failure, leaving the reason in status; only a successful load sets
     * FRESH and notifies AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel this returns null without changing the status, so it stays LOADING
                // until onHandleIntent sets CANCELLED_LOADING. Content that is no playlist gives
                // ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: maxAge of one day (86400000) and a file last modified two days earlier
                // gives an age of 172800000, which is over the limit, so the result is STALE. A
                // negative age, from a modification time in the future, is also STALE.
                long age = currentTime - loader.lastModified;
                if (maxAge > 0) {
                    if (age < 0 || age > maxAge) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                Playlist result = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears about the playlist before onHandleIntent stores it as current
                // and broadcasts.
                AudioService.onPlaylistLoaded(result);
                return result;
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the persisted status and returns UNKNOWN when the key was never written. A stored name
     * that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_STATUS_KEY))
            result = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    public static String getActionPrefix() {
        return BASE_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save, and so does an IOException. All
     * of these end in ERROR_SAVING and an error broadcast; only a completed save broadcasts
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a readStatus right after this call sees the new value; the
     * field feeds the EXTRA_STATUS of broadcasts.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name so receivers can tell which failure or cancellation happened;
     * the filename and id are attached only when given.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work without a service
     * instance. A value written earlier stays until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * An active loader is cancelled unless a save is under way, so a save in progress is left to
     * finish; a running or pending expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles one queued intent per call. Load, expand and save each set a starting status, do
     * their work, and then end with either a success broadcast or an error broadcast carrying the
     * final status.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Resources res;
        Playlist playlistSource, playlistExpanded;
        int filesResId, titlesResId, descResId, trackTypesResId;
        String filename;
        boolean saveAfterExpand;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents built without the extra get the one-day default, unlike
                // createLoadIntent, which passes 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_IN_DAY);
                if (filename != null && !"".equals(filename)) {
                    Playlist result = loadPlaylist(filename, maxAge);
                    // A load counts as cancelled if the flag is set or the loader or expander
                    // reports it. The expander may remain from an earlier expand handled by this
                    // same instance.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (result != null) {
                            if (result != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced only after a successful,
                                // uncancelled load.
                                currentPlaylist = result;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Overrides whatever status loadPlaylist left, so receivers see
                        // CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlistSource = currentPlaylist;
                if (playlistSource != null) {
                    String sourcePlaylistId = playlistSource.id;
                    // All four array ids must be given: a missing extra yields 0, which is not a
                    // valid resource id, so getStringArray would throw
                    // Resources.NotFoundException.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    saveAfterExpand = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    playlistExpanded = null;
                    // A cancel that arrived before this intent stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistSource.id);
                        return;
                    } else if (playlistSource != null) {
                        res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlistSource.id, playlistSource.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // carry the source playlist's details over to the expanded playlist
                                expander.description = playlistSource.description;
                                expander.image = playlistSource.image;
                                expander.creator = playlistSource.creator;
                                expander.path = playlistSource.folder;
                                playlistExpanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build so that a cancel arriving during addTracks wins over a
                    // built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (playlistExpanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before it becomes current and
                        // before the broadcast is sent.
                        AudioService.onPlaylistExpanded(playlistExpanded);
                        if (playlistExpanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlistExpanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // A save here changes the status from EXPANDED to SAVED or ERROR_SAVING,
                        // so readers of the stored status no longer see EXPANDED.
                        if (saveAfterExpand) {
                            savePlaylist(playlistExpanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at this moment; if none is, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach work in progress
     * on the worker thread. The cancel intent is still passed to super, where onHandleIntent
     * ignores it. stopSelf() then leads to onDestroy, which repeats the cancellation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // The loader is cancelled by setting its state directly, and both loadPlaylist and
                // onHandleIntent read this through isCancelled.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
