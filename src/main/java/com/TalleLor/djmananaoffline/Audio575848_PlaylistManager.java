/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * request at a time, chosen by the intent action. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static readStatus helpers can query progress from
 * any context. Results go out as local broadcasts carrying the filename, playlist id or status.
 * The last loaded or expanded playlist is kept in a static field shared with the static accessors.
 * A cancel request is seen in onStartCommand on the main thread, so it reaches a loader or
 * expander that is still busy on the worker thread.
 */
package com.TalleLor.djmananaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio575848_PlaylistManager extends IntentService {
    /**
     * SharedPreferences file holding the single "STATUS" key, written by setStatus and read by
     * readStatus.
     */
    private static final String PREFS_NAME = "com.TalleLor.djmananaoffline.Audio575848.PlaylistManager";

    private static final String ACTION_LOAD_PLAYLIST = "com.TalleLor.djmananaoffline.Audio575848.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.TalleLor.djmananaoffline.Audio575848.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.TalleLor.djmananaoffline.Audio575848.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_LOADING_PLAYLIST = "com.TalleLor.djmananaoffline.Audio575848.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.TalleLor.djmananaoffline.Audio575848.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.TalleLor.djmananaoffline.Audio575848.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.TalleLor.djmananaoffline.Audio575848.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.TalleLor.djmananaoffline.Audio575848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.TalleLor.djmananaoffline.Audio575848.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.TalleLor.djmananaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.TalleLor.djmananaoffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.TalleLor.djmananaoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.TalleLor.djmananaoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.TalleLor.djmananaoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TalleLor.djmananaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.TalleLor.djmananaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.TalleLor.djmananaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives the service instance and is read by getCurrentPlaylist and by the
     * next EXPAND or SAVE request.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These are volatile because onStartCommand and onDestroy write or read them on the main
     * thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio575848_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist (it needs maxAge > 0), so intents
        // built here never yield STALE; the one-day default in onHandleIntent applies only when
        // this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            PlaylistStatus errorCode;
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // load and not from its end.
                final long loadingEpoch = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // check the file age
                    long age = loadingEpoch - loader.lastModified;
                    // Example with maxAge = 86400000 (one day): a file modified two days before
                    // loading has age 172800000, which exceeds maxAge, so the status becomes STALE
                    // and null is returned.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // file is older than maxAge or dated in the future
                        setStatus(PlaylistStatus.STALE);
                        errorCode = null;
                    } else {
                        // Only this branch returns a non-null playlist; AudioService is notified
                        // here, before onHandleIntent stores it in currentPlaylist and broadcasts
                        // it.
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        errorCode = null;
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    // A cancelled load sets no status here. onHandleIntent checks
                    // loader.isCancelled() afterwards and reports CANCELLED_LOADING. A failed one
                    // gives ERROR_LOADING.
                    errorCode = loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : null;
                }
            } catch (FileNotFoundException e) {
                // This catch has to come before the IOException one, because FileNotFoundException
                // is a subclass and the reverse order would not compile.
                errorCode = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorCode = PlaylistStatus.ERROR_LOADING;
            }
            // The STALE and FRESH branches have already set their status, so only an error code is
            // written here.
            if (errorCode != null) {
                setStatus(errorCode);
            }
        }
        return playlist;
    }

    public Audio575848_PlaylistManager() {
        super("Audio575848_PlaylistManager");
    }

    /**
     * Reads the persisted value rather than the field, so it works from any context. With no
     * stored key it gives UNKNOWN; valueOf throws if the stored text is not an enum constant name,
     * but setStatus only ever stores name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    public static String getActionPrefix() {
        // Every action and broadcast string above starts with this prefix. The EXTRA keys do not,
        // because they lack the Audio575848 segment.
        return "com.TalleLor.djmananaoffline.Audio575848.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and falls through to
     * ERROR_SAVING with an error broadcast. The same happens after an IOException, while success
     * returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader means a later cancel in onStartCommand or onDestroy acts on this
            // saving loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds the status extras of broadcasts. commit() writes synchronously, so
     * readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field, so callers must call setStatus first; every caller
     * here does.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This helper and the two below read only the persisted status, not the live field of a
     * running instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Overriden methods of Service
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, which exists once onCreate has run, before
        // any start command or handled intent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status field is SAVING the loader is left alone. Otherwise a loader that is
        // still loading or saving is marked CANCELLED, and a pending or running expander is
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if ((loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is persisted before the filename is checked, so an empty request briefly
                // shows LOADING and then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of three cancel sources counts. The flag set by onStartCommand also
                    // covers a cancel that arrived before the loader existed. This overwrites
                    // whatever status loadPlaylist set, FRESH included, and the loaded playlist is
                    // not broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                localIntent.putExtra(EXTRA_FILENAME, filename);
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                        } else {
                            // Reached when loadPlaylist returned null without a cancel, for
                            // example with status STALE, NOT_FOUND or ERROR_LOADING, and that
                            // status travels as the extra.
                            final Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot of the shared static, so later reads in this request all see the same
                // playlist.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // A missing extra gives 0, which is not a valid resource id, so the
                    // getStringArray call for it would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set
                    // isAutoSave is true and savePlaylist then reports ERROR_SAVING for the null
                    // name.
                    final boolean isAutoSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    // A cancel that arrived before expansion began ends the request here without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else  if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the current playlist's id, title,
                            // description, folder, creator and image, and adds tracks from the
                            // four parallel resource arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.path = playlist.folder;
                                expander.creator = playlist.creator;
                                expander.image = playlist.image;
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander's cancel state wins over a built playlist, so a cancelled
                    // expansion is thrown away.
                    if (expander != null && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before currentPlaylist is
                        // replaced and before the broadcast.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            final Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status goes on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (isAutoSave) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                } else {
                    // With no current playlist there is no id to report, so both extras are left
                    // out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL_LOADING_PLAYLIST.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the loader
        // and expander while the worker is still busy with them.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_LOADING_PLAYLIST.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() with no start id asks the service to stop even if other start
                // requests are still queued.
                stopSelf();
            }
        }
        // The cancel intent is still queued to the worker, where onHandleIntent takes no further
        // action for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
