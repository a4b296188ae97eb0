/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts whose actions begin with ACTION_PREFIX. Each step records a
 * PlaylistStatus both in the volatile status field and in private SharedPreferences, so the static
 * readStatus helpers can check progress from any context without a service instance. The most
 * recently loaded or expanded playlist lives in the static currentPlaylist, which EXPAND and SAVE
 * read, so a load or a setCurrentPlaylist call must come first. A CANCEL intent takes effect in
 * onStartCommand, on the main thread, by setting flags that the worker checks after loading and
 * around expansion.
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

public class Audio575839_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX =
            "com.TalleLor.djmananaoffline.Audio575839.PlaylistManager.";
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast actions are sent through LocalBroadcastManager with CATEGORY_DEFAULT. ERROR always
     * carries EXTRA_STATUS, and it adds the filename or playlist id only when one is known.
     */
    private static final String PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /**
     * The extra keys use a prefix without the Audio575839 segment, so they do not start with
     * ACTION_PREFIX.
     */
    private static final String EXTRA_FILENAME =
            "com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.TalleLor.djmananaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.TalleLor.djmananaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID =
            "com.TalleLor.djmananaoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.TalleLor.djmananaoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.TalleLor.djmananaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.TalleLor.djmananaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            "com.TalleLor.djmananaoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.TalleLor.djmananaoffline.PlaylistManager.extra.STATUS";

    /**
     * Name of the private preferences file. STATUS_KEY stores PlaylistStatus.name(), which
     * readStatus turns back into a constant with valueOf.
     */
    private static final String SETTINGS_NAME =
            "com.TalleLor.djmananaoffline.Audio575839.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives each service instance and is visible to getCurrentPlaylist from
     * anywhere in the process.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL intent and never cleared. Any later LOAD or EXPAND handled by the same
     * instance is therefore treated as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is. Intents that lack this
     * extra fall back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio575839_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file is fresh enough, with status FRESH. In every other
     * case it returns null, and the status is STALE, NOT_FOUND or ERROR_LOADING, or is left
     * unchanged if the load was cancelled.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                final long timestamp = System.currentTimeMillis();
                this.loader.load(Audio575839_PlaylistManager.this, filename);
                // A cancelled load returns null without changing status, so the status stays
                // LOADING unless the caller overrides it. A failed load gives ERROR_LOADING.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    // Cancelled or failed: nothing to return.
                    if (this.loader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // The age is measured from the time before the load started, so the load's own
                // duration is not counted. Example: with a max age of 86,400,000 ms (one day) and
                // a file modified two hours earlier, age is 7,200,000, which gives FRESH. A
                // lastModified in the future gives a negative age, which is STALE unless
                // maxAgeMillis is 0 or less.
                final long age = timestamp - this.loader.lastModified;
                if (maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis) {
                    playlist =
                            this.loader.toPlaylist(Audio575839_PlaylistManager.this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist before onHandleIntent stores it in
                    // currentPlaylist or broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    this.setStatus(PlaylistStatus.STALE);
                }
            } catch (final FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written. valueOf throws IllegalArgumentException
     * for a stored name that matches no constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences settings =
                context.getSharedPreferences(SETTINGS_NAME,
                        MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY)) {
            final String name = settings.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets callers supply the playlist that later EXPAND and SAVE requests work on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio575839_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Reports either PLAYLIST_SAVED with the filename and status SAVED, or an ERROR broadcast with
     * status ERROR_SAVING. The error case covers a null playlist, a null or empty filename, and an
     * IOException. Neither broadcast carries a playlist id.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set here as well as in the SAVE branch because the save-after-expanding path arrives
            // with status EXPANDED. The SAVING status also stops onDestroy from cancelling this
            // loader.
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader, so a later CANCEL acts on this save.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(Audio575839_PlaylistManager.this, filename);

                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(intent);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so readStatus from another context sees the new value as soon
     * as this method returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences settings =
                getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends whatever status is current, so callers set the status before calling this.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ERROR);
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

    /**
     * Returns null when no playlist has been loaded, expanded or set.
     */
    static Playlist getCurrentPlaylist() {
        if (Audio575839_PlaylistManager.currentPlaylist != null) {
            return Audio575839_PlaylistManager.currentPlaylist;
        } else {
            return null;
        }
    }

    /**
     * These helpers read the stored status, not the field. Nothing resets the stored value when
     * the service stops, so the last status written is what they report.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    public Audio575839_PlaylistManager() {
        super("Audio575839_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be set before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While status is SAVING, a running loader is left alone so the save can finish. Otherwise a
     * loader that is loading or saving is marked CANCELLED. A pending or running expander is
     * always cancelled.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isLoading() || this.loader.isSaving()) {
                    this.loader.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread, one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so a request with no filename
                // goes from LOADING straight to ERROR_LOADING.
                this.setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);

                Playlist playList = null;
                // A null filename is left out of the error broadcast, while an empty one is
                // included.
                if (filename != null && !"".equals(filename)) {
                    playList = this.loadPlaylist(filename, maxAgeMillis);
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                // Any of the three cancellation signals leads to CANCELLED_LOADING, which
                // overrides even FRESH. In that case AudioService has already been told about the
                // playlist, but it is neither stored nor broadcast.
                if (!this.cancelled
                        && (this.loader == null ||
                        !this.loader.isCancelled()) &&
                        (this.expander == null ||
                                !this.expander.isCancelled())) {
                    if (playList == null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here may be NOT_FOUND, STALE or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (playList != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the intent goes out, so receivers
                            // calling getCurrentPlaylist see the new playlist.
                            Audio575839_PlaylistManager.currentPlaylist =
                                    playList;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playList.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is written before the current playlist is checked, so a missing
                // playlist goes from EXPANDING to ERROR_EXPANDING.
                this.setStatus(PlaylistStatus.EXPANDING);

                final Playlist playList =
                        Audio575839_PlaylistManager.currentPlaylist;
                if (playList != null) {
                    Playlist expandedPlaylist = null;
                    // Kept so that error broadcasts can name the playlist that was being expanded.
                    final String originalPlaylistId = playList.id;
                    // Extras that are absent give resource id 0.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is skipped for an empty filename. A null filename still passes this
                    // test, so savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playList.id);
                        return;
                    } else if (playList != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander copies id, title, creator, description, folder and
                            // image from the current playlist and adds tracks from the four
                            // resource arrays. It is kept in a field so that onStartCommand and
                            // onDestroy can cancel it.
                            this.expander =
                                    new Playlist.PlaylistExpander(playList.id,
                                            playList.title);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.creator = playList.creator;
                                this.expander.description = playList.description;
                                this.expander.path = playList.folder;
                                this.expander.image = playList.image;
                                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancellation during the build wins even if build returned a playlist, and
                    // currentPlaylist keeps the unexpanded one.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null,
                                originalPlaylistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        // The order is status EXPANDED, then AudioService, then currentPlaylist
                        // replaced, then the broadcast, then the optional save. The save moves the
                        // status on to SAVING and then to SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio575839_PlaylistManager.currentPlaylist =
                                    expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds. A null playlist ends in ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(Audio575839_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL can set its flags while the
     * worker is still busy with an earlier intent. The CANCEL intent is still passed on to super
     * and reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
