/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action:
 * loading goes through loadPlaylist and a Playlist.PlaylistLoader, expansion builds a new playlist
 * from four string-array resources with a Playlist.PlaylistExpander, and saving goes through
 * savePlaylist. Status is assigned only in setStatus, which writes both a volatile field and
 * SharedPreferences, so other components can query it through the static readStatus helpers. The
 * static currentPlaylist is replaced by a successful load or expansion and is read by expansion
 * and save. A cancel intent is acted on in onStartCommand, which flags the loader and expander
 * while queued work is running.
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

public class Audio575840_PlaylistManager extends IntentService {
    /**
     * SharedPreferences file that holds only the STATUS key, opened in private mode by both
     * readStatus and setStatus.
     */
    private static final String PREFS = "com.TalleLor.djmananaoffline.Audio575840.PlaylistManager";
    private static final String STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Set to true only by a cancel intent and never reset, so it stays true for the rest of this
     * service instance's life. It is volatile because the main thread writes it while the worker
     * thread reads it.
     */
    private volatile boolean cancelled;
    /**
     * Last value written by setStatus; broadcastError and the not-loaded broadcast read it to tell
     * receivers which outcome occurred.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save; onStartCommand and onDestroy reach it from the main
     * thread while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it is shared with getCurrentPlaylist and setCurrentPlaylist callers and outlives
     * a single service instance.
     */
    private static Playlist currentPlaylist;

    public Audio575840_PlaylistManager() {
        super("Audio575840_PlaylistManager");
    }

    private static final String ACTION_PREFIX = "com.TalleLor.djmananaoffline.Audio575840.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_PREFIX = "com.TalleLor.djmananaoffline.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Zero or less accepts a playlist of any age; when the extra is absent, onHandleIntent uses
     * one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    // These are the resources.getStringArray() resource IDs for the four arrays used to construct the Playlist.
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Sent with LocalBroadcastManager, so only receivers registered in this process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";


    //////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Intent builders.
    //
    //////////////////////////////////////////////////////////////////////////////////////////////////////

    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent naming this service, with ACTION_LOAD so onHandleIntent takes the load
        // branch.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio575840_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Load regardless of age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Try to load the playlist.
    //
    //////////////////////////////////////////////////////////////////////////////////////////////////////

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns a playlist only when the load neither failed nor was cancelled and the file is
        // fresh enough. Otherwise it returns null with status set to ERROR_LOADING, STALE or
        // NOT_FOUND; a cancelled load leaves the status as it was.
        Playlist playlist = null;
        // Stored in the field before loading starts so a cancel intent can mark this loader
        // cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus failStatus;
            try {
                // Taken before loading, so age is measured from when the request started rather
                // than when reading finished.
                final long startLoadTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader can report failure through hasFailed without throwing, so both checks
                // are needed.
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed())
                    return null;

                // Example: a file modified two hours before the start gives 7,200,000 ms, which is
                // within a one-day maximum of 86,400,000 and is accepted. A negative age is
                // treated as stale unless the maximum is zero or less.
                long ageMillisecs = startLoadTime - loader.lastModified;
                // A maximum age of zero or less accepts a playlist of any age.
                if (((maxAgeMillisecs <= 0L)) || ((ageMillisecs >= 0L) && (ageMillisecs <= maxAgeMillisecs))) {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before the caller publishes the playlist as
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                else {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // its subclass.
                failStatus = PlaylistStatus.NOT_FOUND;

            } catch (IOException e) {
                e.printStackTrace();
                failStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Reached only after an exception, because every path through the try block returns.
            setStatus(failStatus);
        }

        return playlist;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Static read and write methods.
    //
    //////////////////////////////////////////////////////////////////////////////////////////////////////

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN until setStatus has written once. valueOf needs the stored string to be a
     * constant name, which setStatus provides by writing name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS)))
            playlistStatus = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes synchronously, so a receiver of the broadcast that follows sees the new
        // status through readStatus.
        final SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio575840_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * These queries read the persisted value, so they work from any component without a reference
     * to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Playlist manager service lifecycle methods.
    //
    //////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate() {
        // Automatically creates a worker thread.
        super.onCreate();
        // Every broadcast path uses this manager, so onCreate must run before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a cancel takes effect at once instead of
        // waiting behind the intent being handled.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stopping leads to onDestroy, which also cancels any running loader or expander.
            stopSelf();
        }
        // The cancel intent is still queued by super; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so a save in progress can finish; loads and
        // expansions are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && ((loader.isLoading() || loader.isSaving())))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && ((expander.isRunning() || expander.isPending())))
            expander.cancel();

        super.onDestroy();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onHandleIntent(Intent intent) {
        // The system can deliver a null intent when it restarts the service.
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Load the playlist from a file.

            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // A missing or empty filename is reported as ERROR_LOADING without touching the file
            // system.
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else {
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after loading, so a load that finished as a cancel arrived is reported
                // as CANCELLED_LOADING and currentPlaylist is not replaced, although AudioService
                // has already been given the playlist.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    if (playlist != null) {                     // Load succeeded (and not stale).
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only here in the load branch, after a fresh,
                            // uncancelled load.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {                                      // Either load failed or it's stale.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
        }
        else if (ACTION_EXPAND.equals(action)) {

            // Expects the current playlist in order to get the playlist ID.

            setStatus(PlaylistStatus.EXPANDING);

            // A local copy keeps the rest of the branch working on one playlist even if the static
            // field changes.
            final Playlist originalPlaylist = currentPlaylist;
            if (originalPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String originalPlaylistId = originalPlaylist.id;
            Playlist expandedPlaylist = null;

            String[] trackFiles = null;
            String[] trackTitles = null;
            String[] trackDescriptions = null;
            String[] trackTypes = null;

            // Each id defaults to zero, so callers must supply all four resource ids.
            final int expandFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int expandTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int expandDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int expandTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test; savePlaylist then rejects it and reports
            // ERROR_SAVING.
            final boolean saveExpandedPlaylist = (!"".equals(filename) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

            Resources resources = null;
            // Cancellation is checked before any resources are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylist.id);
                return;
            }
            else {
                resources = getResources();
            }

            if (resources != null) {                                // Start expanding the track files.

                // Stored in the field so a cancel intent can call cancel() on it while tracks are
                // being added.
                expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                if (expander != null) {

                    trackFiles = resources.getStringArray(expandFilesId);
                    trackTitles = resources.getStringArray(expandTitlesId);
                    trackDescriptions = resources.getStringArray(expandDescriptionsId);
                    trackTypes = resources.getStringArray(expandTrackTypesId);

                    // The expanded playlist takes its metadata from the original rather than from
                    // the intent.
                    expander.description = originalPlaylist.description;
                    expander.creator = originalPlaylist.creator;
                    expander.path = originalPlaylist.folder;
                    expander.image = originalPlaylist.image;
                    expandedPlaylist = expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                }
            }

            // Checked first, so a cancelled expansion is not published even if build returned a
            // playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistId);
            }
            else if (expandedPlaylist != null) {                        // Expansion succeeded.

                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist, before currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Saving follows the broadcast, moving the status from EXPANDED to SAVING and then
                // to SAVED or ERROR_SAVING.
                if (saveExpandedPlaylist) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else {                                          // Expansion failed.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // Save the current playlist.
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds when this intent is handled; a null playlist
            // ends as ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand().
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips saving and falls through to the error
        // report below.
        if ((playlist != null) && (filename != null) && (!("").equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wraps the playlist; it replaces any earlier load loader in the field.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here skips the error report that follows.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when the inputs are rejected or the save throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error broadcast carries the status set just before, so receivers can tell which step
        // failed and why.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
