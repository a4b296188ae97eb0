/*
 * Runs playlist jobs in the background: load, expand and save intents are queued and handled one
 * at a time on the IntentService worker thread. A cancel intent is caught in onStartCommand on the
 * main thread, so it can reach a job that is already running. Loading reads a stored playlist and
 * checks its age, expanding builds a fuller playlist from string-array resources, and saving
 * writes the current playlist to a file. The jobs share the static currentPlaylist: load and
 * expand replace it on success, while expand and save read it, so they need a prior load or
 * setCurrentPlaylist. Each step records a PlaylistStatus both in a field and in SharedPreferences,
 * and results go out as local broadcasts carrying the filename, playlist id or status name.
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

public class Audio575841_PlaylistManager extends IntentService {

	/**
	 * Status is kept in its own private preferences file under this name, so the static readers
	 * and the running service see the same value.
	 */
	private static final String PREFS_NAME = "com.TalleLor.djmananaoffline.Audio575841.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Action and broadcast names share this prefix, which getActionPrefix exposes; the extra keys
	 * below use a different prefix.
	 */
	private static final String ACTION_PREFIX = "com.TalleLor.djmananaoffline.Audio575841.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX
			+ "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX
			+ "action.SAVE";
	/**
	 * onStartCommand acts on a cancel on the main thread; the intent is still queued afterwards,
	 * but no branch in onHandleIntent matches it.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process see them, each with
	 * CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME";
	/**
	 * Milliseconds; when the extra is missing onHandleIntent uses one day, and zero or less
	 * accepts any age.
	 */
	private static final String EXTRA_MAX_AGE = "com.TalleLor.djmananaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.TalleLor.djmananaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Resource ids of string arrays read during an expand; the four arrays are passed together to
	 * the expander's addTracks.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.TalleLor.djmananaoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.TalleLor.djmananaoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TalleLor.djmananaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.TalleLor.djmananaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_PLAYLIST_ID = "com.TalleLor.djmananaoffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.TalleLor.djmananaoffline.PlaylistManager.extra.STATUS";

	private LocalBroadcastManager broadcastManager;

    /**
     * Every change is also written to SharedPreferences through setStatus, so the static
     * isLoadingOrExpanding, isSavingOrExpanding and isExpanding checks can read it without a
     * service instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; they hold the latest loader and expander so a cancel can reach a job in
	 * progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent, and checked by load and expand before they report a result.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so callers can fetch the result with getCurrentPlaylist. The broadcasts carry only the
	 * filename and playlist id, never the playlist itself.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Convenience method for creating an intent that loads from any stored
	 * playlist.
	 * 
	 * @param context
	 *            Context for resolving the intent class
	 * @param filename Name of file holding playlist data
	 * @return Intent to load data; use with startService
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio575841_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the stored playlist however old it is.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	public Audio575841_PlaylistManager() {
		super("Audio575841_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the load succeeds and passes the age test, otherwise null; the
	 * status then says why (NOT_FOUND, STALE, ERROR_LOADING), or is left as it was when the loader
	 * reports a cancel. The loader is stored in the field first so a cancel arriving mid-load can
	 * mark it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
        if (loader != null) {
        	try {
        		// Taken before the load, so time spent reading does not count toward the age.
        		long now = System.currentTimeMillis();
        		loader.load(this, filename);
                // If the store reports cancelled, no status is set here and null is returned. A
                // failed load gives ERROR_LOADING.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: now 10000 and lastModified 4000 give age 6000; with maxAge 5000
                    // that is STALE, with 0 or 7000 it is FRESH. A negative age, from a file time
                    // ahead of the clock, is stale unless maxAge is zero or less.
                    long age = now - loader.lastModified;
                    // A max age of zero or less accepts a playlist of any age
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
        				playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
        	} catch (FileNotFoundException e) {
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
				e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
		return playlist;
	}

    /**
     * Reads the value setStatus committed, or UNKNOWN when nothing is stored yet; valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
        	result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

    /**
     * Lets other code seed the playlist that expand and save work on, without a load.
     */
    static void setCurrentPlaylist(Playlist p) {
    	currentPlaylist = p;
    }

    /**
     * On success sends PLAYLIST_SAVED and returns; a null playlist, a null or empty filename, or
     * an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null) {
        	if (filename != null && !"".equals(filename)) {
        		setStatus(PlaylistStatus.SAVING);
        		// Stored in the field so onDestroy can see a save in progress.
        		loader = new Playlist.PlaylistLoader(p);
        		if (loader == null) {
        			return;
        		}
        		try {
        			loader.save(this, filename);
                	setStatus(PlaylistStatus.SAVED);
                	Intent savedIntent = new Intent();
                	savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                	savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	savedIntent.putExtra(EXTRA_FILENAME, filename);
                	broadcastManager.sendBroadcast(savedIntent);
                	return;
        		} catch (IOException ioe) {
        			ioe.printStackTrace();
        		}
	        }
        }
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so once this returns readStatus on any thread sees the new
     * value; the field copy is what broadcastError and the not-loaded broadcast report.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the failure status first; filename and id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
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
     * These read only the persisted status, so they answer from the last recorded state even when
     * no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
    			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
    			|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is delivered, so every broadcast below finds the manager
		// set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is not marked cancelled; a running or pending expander is
		// cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent inIntent) {
		if (inIntent != null) {
			final String action = inIntent.getAction();
			// LOADING is set before the filename check, so the static checks report a load at
			// once.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = inIntent.getStringExtra(EXTRA_FILENAME);
				long maxAge = inIntent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
		
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any cancel signal, whether the service flag, the loader or the expander,
					// turns the result into CANCELLED_LOADING even if a playlist was read.
					if (! cancelled && (loader == null || ! loader.isCancelled())
							&& (expander == null || ! expander.isCancelled())) {
						if (playlist != null) {
							// Tell the owner of this component that its work is done
							if (playlist != null) {
								Intent intent = new Intent();
								intent.setAction(BROADCAST_PLAYLIST_LOADED);
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								// Store the loaded playlist away so it doesn't have to be passed through an intent
								currentPlaylist = playlist;
								intent.putExtra(EXTRA_FILENAME, filename);
								intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(intent);
							}
							return;
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// Reached when nothing was cancelled but no playlist came back; the status
					// sent is whichever one loadPlaylist left, such as NOT_FOUND or STALE.
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_STATUS, status.name());
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				// Works on the playlist left by the last load, expand or setCurrentPlaylist;
				// without one the job fails at once with ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each resource id is 0 when its extra is absent.
					int filesResId = inIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = inIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = inIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = inIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = inIntent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& inIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expanded = null;
                    // A cancel that arrived before this point ends the job before any resources
                    // are read.
                    if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
                    } else {
						final Resources resources = getResources();
						if (resources != null) {
							// Assigned to the field before the build so a cancel during addTracks
							// can reach it.
							expander =
									new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
    							String [] mediaFiles = resources.getStringArray(filesResId);
    							String [] trackTitles = resources.getStringArray(titlesResId);
								String [] trackDescriptions =
										resources.getStringArray(descResId);
    							String [] trackTypes = resources.getStringArray(trackTypesResId);

								// Copies the playlist's metadata so the expanded playlist keeps
								// it; only the tracks come from the resource arrays.
								expander.description = playlist.description;
								expander.image = playlist.image;
								expander.path = playlist.folder;
								expander.creator = playlist.creator;
								expanded = expander.addTracks(mediaFiles, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
                    }

                    // A cancel during the build wins over a built result.
                    if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then the broadcast goes out, then the
						// optional save runs.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							// Tell the owner of this component that its work is done
							Intent intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Store the loaded playlist away so it doesn't have to be passed through an intent
							currentPlaylist = expanded;
							intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(intent);
						}
						// Runs after EXPANDED was broadcast, moving the status on through SAVING
						// to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set before savePlaylist's own checks, so SAVING shows even when the save then
				// fails at once.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = inIntent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

    /**
     * Runs on the main thread as each intent arrives, before the worker takes it, so a cancel can
     * flag the loader and expander of a running job; stopSelf then asks the service to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
        	final String action = intent.getAction();
        	if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
        		if (loader != null) {
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if (expander != null) {
        			expander.cancel();
        		}
        		stopSelf();
        	}
    	}
    	// IntentService queues every intent passed here, the cancel intent included.
    	return super.onStartCommand(intent, flags, startId);
    }
}
