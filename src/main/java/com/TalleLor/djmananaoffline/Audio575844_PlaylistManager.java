/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports the outcomes through local broadcasts. Every step records a
 * PlaylistStatus through setStatus, which keeps it in a field and commits it to shared
 * preferences, so the static readStatus helpers can check progress from any component. The static
 * currentPlaylist links the actions: expand and save work on whatever the last load, expand or
 * setCurrentPlaylist left there. Cancel intents act in onStartCommand on the main thread, setting
 * a flag and cancelling the loader and expander the worker may be using.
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

public class Audio575844_PlaylistManager extends IntentService
{
    private static final String	ACTION_CANCEL =
        "com.TalleLor.djmananaoffline.Audio575844.PlaylistManager.action.CANCEL";
    private static final String	ACTION_LOAD =
        "com.TalleLor.djmananaoffline.Audio575844.PlaylistManager.action.LOAD";
    private static final String	ACTION_EXPAND =
        "com.TalleLor.djmananaoffline.Audio575844.PlaylistManager.action.EXPAND";
    private static final String	ACTION_SAVE =
        "com.TalleLor.djmananaoffline.Audio575844.PlaylistManager.action.SAVE";
    private static final String	EXTRA_FILENAME =
        "com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME";
    private static final String	EXTRA_MAX_AGE_MILLISECS =
        "com.TalleLor.djmananaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String	EXTRA_FILES_RES_ID =
        "com.TalleLor.djmananaoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String	EXTRA_TITLES_RES_ID =
        "com.TalleLor.djmananaoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String	EXTRA_DESCRIPTIONS_RES_ID =
        "com.TalleLor.djmananaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String	EXTRA_TRACK_TYPES_RES_ID =
        "com.TalleLor.djmananaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String	EXTRA_STATUS = "com.TalleLor.djmananaoffline.PlaylistManager.extra.STATUS";
    private static final String	EXTRA_SAVE_AFTER_EXPANDING = "com.TalleLor.djmananaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Preferences file shared by setStatus and readStatus; the status is stored under PREF_STATUS
     * as the enum constant's name.
     */
    private static final String	PREFS_NAME = "com.TalleLor.djmananaoffline.Audio575844.PlaylistManager";
    private static final String	PREF_STATUS = "STATUS";
    private static final String	BROADCAST_ACTION_ERROR =
        "com.TalleLor.djmananaoffline.Audio575844.PlaylistManager.broadcast.ERROR";
    private static final String	BROADCAST_ACTION_LOADED =
        "com.TalleLor.djmananaoffline.Audio575844.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String	BROADCAST_ACTION_NOT_LOADED =
        "com.TalleLor.djmananaoffline.Audio575844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String	BROADCAST_ACTION_SAVED =
        "com.TalleLor.djmananaoffline.Audio575844.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String	BROADCAST_ACTION_EXPANDED =
        "com.TalleLor.djmananaoffline.Audio575844.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String	EXTRA_PLAYLIST_ID = "com.TalleLor.djmananaoffline.PlaylistManager.extra.PLAYLIST_ID";

    // ////////////////////////////////////////////////////////////////////////
    // Member variables
    // ////////////////////////////////////////////////////////////////////////
    private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;
    /**
     * Loader and expander are volatile because onStartCommand and onDestroy run on the main thread
     * and cancel them while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader	fileHandler;
    private volatile Playlist.PlaylistExpander	expander;
    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty;
     * expand and save intents start from it.
     */
    private static Playlist		currentPlaylist;
    /**
     * Set once a cancel intent arrives; the load path checks it after loading and the expand path
     * before expanding, so work in progress is not interrupted by the flag itself.
     */
    private volatile boolean		cancelled;
    private LocalBroadcastManager	broadcastManager;

    public Audio575844_PlaylistManager()
    {
        super("Audio575844_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted; a load intent without this extra would get a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent returnValue = new Intent(ACTION_LOAD, null, context, Audio575844_PlaylistManager.class);
        returnValue.putExtra(EXTRA_FILENAME, filename);
        returnValue.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return returnValue;
    }

    /**
     * Returns the parsed playlist, or null when the load is cancelled, fails, finds no file or
     * finds the file stale; in each null case except cancellation it records why in the status,
     * which onHandleIntent copies into its broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist returnValue = null;
        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler == null)
        {
            return returnValue;
        }

        try
        {
            // Sampled before the load, so the age is measured from when loading began.
            long currentTimeMillis = System.currentTimeMillis();
            fileHandler.load(this, filename);
            // A cancelled load leaves the status at LOADING; onHandleIntent then sees the
            // cancelled loader and sets CANCELLED_LOADING.
            if (fileHandler.isCancelled() || fileHandler.hasFailed())
            {
                if (fileHandler.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return returnValue;
            }
            else
            {
                // Load the file. Make sure it isn't too stale.
                long age = currentTimeMillis - fileHandler.lastModified;
                // Example: with maxAgeMillis of one day (86,400,000) and a file modified two days
                // ago, age is 172,800,000 and the result is STALE; a lastModified in the future
                // gives a negative age and is STALE too, while maxAgeMillis of 0 or less skips the
                // check.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    returnValue = fileHandler.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent sends
                    // the LOADED broadcast.
                    AudioService.onPlaylistLoaded(returnValue);
                }
            }
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is caught before its superclass IOException, so a missing file
            // is reported as NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return returnValue;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            // Read the playlist manager status out of the preferences
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            returnValue = PlaylistStatus.valueOf(statusName);
        }
        return returnValue;
    }

    /**
     * Shared start of every ACTION_ and BROADCAST_ string here, so callers can match them by it;
     * the extra keys use a different prefix.
     */
    public static String getActionPrefix()
    {
        return "com.TalleLor.djmananaoffline.Audio575844.PlaylistManager.";
    }

    /**
     * Lets other code seed or replace the playlist that expand and save intents act on.
     */
    static void setCurrentPlaylist(Playlist value)
    {
        currentPlaylist = value;
    }

    /**
     * A null playlist, a null or empty filename and an IOException all fall through to
     * ERROR_SAVING plus an error broadcast; only a completed save returns early, with SAVED and a
     * SAVED broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if (fileHandler == null)
            {
                return;
            }
            try
            {
                // Save the file
                fileHandler.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast that the playlist was saved
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_ACTION_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the stored status already matches the field by the time any
     * broadcast that follows goes out.
     */
    private void setStatus(PlaylistStatus value)
    {
        // Write the playlist manager status to the preferences
        status = value;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers must set the failing status first; filename and
     * playlist id are added only when non-null, so receivers must cope with either being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers read preferences rather than the field, so they work without a reference to a
     * running service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every handler sends through this manager; onHandleIntent runs only after onCreate, so it
        // is set before any send.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel any loading/expanding still in progress
        if (status != PlaylistStatus.SAVING)
        {
            // A save in progress is left to finish; otherwise a loader still loading or saving is
            // marked cancelled.
            if (fileHandler != null && (fileHandler.isLoading() || fileHandler.isSaving()))
            {
                fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, whether it is running or only pending.
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Intents arrive here one at a time on the worker thread; a cancel intent has already done
        // its work in onStartCommand and falls through as a no-op.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Setting LOADING first makes isLoadingOrExpanding report true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; createLoadIntent always sends 0, which
                // disables the limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist loadedPlaylist = null;
                if (filename != null && !"".equals(filename))
                {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after loadPlaylist, so a cancel that arrives during the load overrides
                // even a successful result, which is then not stored in currentPlaylist; an
                // expander left cancelled by an earlier expand also counts.
                if (cancelled || (fileHandler != null && fileHandler.isCancelled())
                        || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    if (loadedPlaylist != null)
                    {
                        // Broadcast the loaded playlist
                        if (loadedPlaylist != null)
                        {
                            String playlistId = loadedPlaylist.id;
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers that call
                            // getCurrentPlaylist get this playlist.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Broadcast that we were unable to load the playlist
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Nothing to do here
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist left by the last load, expand or
                // setCurrentPlaylist.
                Playlist loadedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (loadedPlaylist != null)
                {
                    String playlistId = loadedPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent, so callers must
                    // supply all four array ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, which passes the empty-string test: with the
                    // flag set, savePlaylist is still called and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else if (loadedPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Expand the playlist
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
                                    loadedPlaylist.title);
                            if (expander != null)
                            {
                                // Track data comes from four string-array resources, while the
                                // playlist-level fields are copied from the source playlist, with
                                // its folder becoming the expander's path.
                                String[] itemFiles = resources.getStringArray(filesResId);
                                String[] itemTitles = resources.getStringArray(titlesResId);
                                String[] itemDescriptions = resources.getStringArray(descriptionsResId);
                                String[] itemTrackTypes = resources.getStringArray(trackTypesResId);
                                expander.creator = loadedPlaylist.creator;
                                expander.image = loadedPlaylist.image;
                                expander.description = loadedPlaylist.description;
                                expander.path = loadedPlaylist.folder;
                                expandedPlaylist = expander.addTracks(itemFiles, itemTitles, itemDescriptions,
                                        itemTrackTypes).build();
                            }
                        }
                    }

                    // Checked after build, so a cancel from onStartCommand or onDestroy during
                    // expansion discards the result and leaves currentPlaylist unchanged.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (expandedPlaylist != null)
                        {
                            // Broadcast the expanded playlist
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified and currentPlaylist replaced before the
                            // EXPANDED broadcast, so receivers see the expanded playlist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_ACTION_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // Saving runs after the EXPANDED broadcast and moves the status on
                            // from EXPANDED to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                            {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    // With no current playlist the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Set here as well because savePlaylist sets SAVING only when its playlist and
                // filename are usable.
                setStatus(PlaylistStatus.SAVING);
                // Saves currentPlaylist, so a load, expand or setCurrentPlaylist must come first;
                // if it is null the save reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // IntentService calls this on the main thread for each start, before the intent is queued,
        // so the cancel reaches a worker that is still busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // Cancel all playlist expanding/loading
            cancelled = true;
            if (fileHandler != null)
            {
                fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            // Stopping leads to onDestroy, which cancels any expander still pending; the cancel
            // intent itself is still handed to super below.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
