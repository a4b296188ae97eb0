/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, driven by ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE intents, and reports each outcome
 * through local broadcasts. Every step passes its result through setStatus, which keeps the status
 * in a volatile field and in SharedPreferences for the static readStatus helpers. The static
 * currentPlaylist links the steps: a successful load or expand stores its playlist there, and the
 * next expand or save reads it. ACTION_CANCEL works in onStartCommand on the main thread by
 * flagging the volatile cancelled, fileTask and expander fields that the worker thread checks.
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
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * The status is kept both in a volatile field and in SharedPreferences, so readStatus can read it
 * from any Context without binding to the service.
 */
public class Audio575847_PlaylistManager extends IntentService {

    /**
     * SharedPreferences file holding the name of the last status written by setStatus; stored
     * values outlive the service, so readStatus returns the last written status even after the
     * service has stopped.
     */
    private static final String PREF_NAME = "com.TalleLor.djmananaoffline.Audio575847.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String ACTION_PREFIX = "com.TalleLor.djmananaoffline.Audio575847.PlaylistManager.";

    /**
     * This intent action accepts the Audio575847_PlaylistManager.EXTRA_FILENAME and
     * Audio575847_PlaylistManager.EXTRA_MAX_AGE_MILLISECS extras.
     */
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * This intent action accepts the Audio575847_PlaylistManager.EXTRA_FILES_RES_ID,
     * Audio575847_PlaylistManager.EXTRA_TITLES_RES_ID,
     * Audio575847_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID and
     * Audio575847_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID extras, and optionally the
     * Audio575847_PlaylistManager.EXTRA_FILENAME and
     * Audio575847_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING extras.
     */
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * This intent action accepts and requires the Audio575847_PlaylistManager
     * .EXTRA_FILENAME extra.
     */
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Handled in onStartCommand on the main thread, so it acts while another intent is still being
     * handled on the worker thread.
     */
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID of the loaded playlist.
     */
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /**
     * Carries EXTRA_STATUS naming the reason and EXTRA_FILENAME.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Carries EXTRA_PLAYLIST_ID of the expanded playlist.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Carries EXTRA_FILENAME of the saved file.
     */
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Sent by broadcastError with EXTRA_STATUS, plus the filename or playlist id when the caller
     * has one.
     */
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    static final String EXTRA_FILENAME = "com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME";

    /**
     * Absent from an intent, it defaults to one day; zero or less turns the staleness check in
     * loadPlaylist off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.TalleLor.djmananaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String EXTRA_STATUS = "com.TalleLor.djmananaoffline.PlaylistManager.extra.STATUS";

    static final String EXTRA_PLAYLIST_ID = "com.TalleLor.djmananaoffline.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_TITLES_RES_ID = "com.TalleLor.djmananaoffline.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TalleLor.djmananaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_FILES_RES_ID = "com.TalleLor.djmananaoffline.PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = "com.TalleLor.djmananaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.TalleLor.djmananaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcastManager;

    /**
     * Loader for the current load or save; volatile because the main thread marks it cancelled in
     * onStartCommand and onDestroy while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader fileTask;

    /**
     * Expander for the current ACTION_EXPAND, kept in a field so a cancel from the main thread can
     * reach it during addTracks.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by ACTION_CANCEL and checked by the load and expand branches after their work.
     */
    private volatile boolean cancelled;

    /**
     * Last value passed to setStatus; broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance and is shared with other classes through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Reads the stored status, not the instance field, so it works from any Context whether or not
     * the service is running; with nothing stored it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusName = prefs.getString(PREF_STATUS, status.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * A max age of 0 disables the staleness check, so a load started this way accepts a file of
     * any age.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        Intent loadIntent =
                new Intent(Audio575847_PlaylistManager.ACTION_LOAD, null, context, Audio575847_PlaylistManager.class);
        loadIntent.putExtra(Audio575847_PlaylistManager.EXTRA_FILENAME, filename);
        loadIntent.putExtra(Audio575847_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that the next ACTION_EXPAND expands and ACTION_SAVE writes.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio575847_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    public Audio575847_PlaylistManager() {
        super("Audio575847_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every branch of onHandleIntent may send a
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless the status is SAVING, a loader still loading or saving is marked CANCELLED, which
        // loadPlaylist sees through isCancelled.
        if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isLoading() ||
                fileTask.isSaving()))

            fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // The expand branch then sees isCancelled and reports CANCELLED_EXPANDING.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        // Runs on the main thread for each start request before IntentService queues the intent,
        // so a cancel reaches the running task without waiting behind it; the cancel intent is
        // still queued and onHandleIntent ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileTask != null)

                    fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Does the actual work of loading, expanding and saving playlists.
     * 
     * @param intent Incoming Intent with information about the playlist to load, expand or save.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before reading the extras, so isLoadingOrExpanding returns true for the
                // whole branch.
                setStatus(PlaylistStatus.LOADING);
                String filename =
                        intent.getStringExtra(Audio575847_PlaylistManager.EXTRA_FILENAME);
                // Example: with no extra the limit is 86,400,000 ms; a file last modified 25 hours
                // ago has age 90,000,000 ms, so loadPlaylist sets STALE and returns null, and a
                // NOT_LOADED broadcast with status STALE follows.
                long max_age_milliseconds =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null filename means the intent had no filename extra; both cases end with
                // ERROR_LOADING and an error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, max_age_milliseconds);
                    // Checked before the null test because a cancelled load also returns null;
                    // loadPlaylist leaves the status at LOADING then, and this replaces it with
                    // CANCELLED_LOADING.
                    if (cancelled || fileTask != null && fileTask.isCancelled() ||
                            expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sending, so a receiver calling getCurrentPlaylist
                            // gets the playlist named in the broadcast.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(Audio575847_PlaylistManager.EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // playlist is null here. The status extra says why: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_STATUS, status.name());
                        errorIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveFlag = false;
                String filename = "";
                Playlist playlist = null;
                // Read once into a local, so a setCurrentPlaylist call during expansion does not
                // change the input.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String unexpandedPlaylistId = unexpandedPlaylist.id;
                    // All four resource ids are read with a default of 0, which names no resource,
                    // so callers must supply each of them for getStringArray to succeed.
                    int filesId =
                            intent.getIntExtra(Audio575847_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(Audio575847_PlaylistManager.EXTRA_FILENAME);
                    // A missing filename extra gives null, which passes this test; savePlaylist
                    // then rejects the null name with ERROR_SAVING and an error broadcast.
                    if (!"".equals(filename))
                        saveFlag = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The early return skips the status logic below, which would otherwise report
                    // ERROR_EXPANDING because playlist is still null.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before addTracks so onStartCommand or onDestroy
                            // can cancel it while tracks are being added.
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (expander != null) {
                                String[] locations = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);
                                // Copies the unexpanded playlist's description, image, folder and
                                // creator so the built playlist keeps them.
                                expander.description =
                                        unexpandedPlaylist.description;
                                expander.image =
                                        unexpandedPlaylist.image;
                                expander.path =
                                        unexpandedPlaylist.folder;
                                expander.creator =
                                        unexpandedPlaylist.creator;
                                playlist = expander.addTracks(locations, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // Cancellation wins over a built playlist, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build returned a value.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    } else if (playlist != null) {

                        // Set before any save; savePlaylist then moves the status to SAVING and to
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving comes after the broadcast, so receivers learn of the expansion
                        // without waiting for the file write.
                        if (saveFlag)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static currentPlaylist; if none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename =
                        intent.getStringExtra(Audio575847_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the file is
     * fresh; otherwise returns null with the status naming the reason, except after cancellation,
     * which leaves LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long max_age_milliseconds) {
        Playlist playlist = null;
        // Stored in the field before loading so a cancel from the main thread can mark it.
        fileTask = new Playlist.PlaylistLoader();

        try {
            if (fileTask != null) {
                // Taken before the load, so time spent reading the file does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                fileTask.load(this, filename);
                if (fileTask.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
                    // A negative age means lastModified lies after now; with the check on, such a
                    // file is treated as stale.
                    long age = now - fileTask.lastModified;

                    // A max age of zero or less disables the staleness check.
                    if (max_age_milliseconds > 0 &&
                            (age < 0L || age > max_age_milliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileTask.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Success returns early after the SAVED broadcast; invalid arguments and an IOException from
     * save both fall through to the ERROR_SAVING report at the end.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces fileTask, so onStartCommand and onDestroy act on this save rather than on
            // an earlier load.
            fileTask = new Playlist.PlaylistLoader(playlist);
            if (fileTask == null)
                return;

            try {
                fileTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(Audio575847_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Reads the status field for EXTRA_STATUS, so every caller sets the new status first.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(Audio575847_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * commit writes synchronously, so a readStatus call made right after this sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        // The volatile field serves this instance's broadcasts; the stored copy serves readStatus
        // from other components.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }
}
