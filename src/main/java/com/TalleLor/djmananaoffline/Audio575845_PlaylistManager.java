/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, and keeps the
 * latest result in a static field shared with the rest of the app. onHandleIntent runs each
 * request in turn. LOAD reads a file through loadPlaylist, EXPAND builds a full playlist from
 * string-array resources on top of the current one, and SAVE writes through savePlaylist. Each
 * state change goes through setStatus, which also persists it to SharedPreferences, so the static
 * readStatus helpers can report progress without a service instance. Results go out as local
 * broadcasts. CANCEL is caught in onStartCommand on the main thread and flags the volatile loader,
 * expander and cancelled fields that the running request checks.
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

public class Audio575845_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance. LOAD and EXPAND replace it on success, and
	 * EXPAND and SAVE read it as their input.
	 */
	static private Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and change this
	 * loader's state while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError sends its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set to true by a CANCEL intent; nothing in this class sets it back, so it stays true for the
	 * rest of this instance's life.
	 */
	private volatile boolean cancelled;

	public Audio575845_PlaylistManager() {
		super("Audio575845_PlaylistManager");
	}

	/**
	 * Creates an Intent for loading a new playlist.
	 *
	 * @return an Intent to load a new playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
		// extra gets one day instead (see onHandleIntent).
		Intent intent = new Intent("com.TalleLor.djmananaoffline.Audio575845.PlaylistManager.action.LOAD", null, context, Audio575845_PlaylistManager.class);
		intent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Loads a Playlist object from the given filename.
	 *
	 * @return Playlist, or null if it could not be loaded, was cancelled or is older than maxAge
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// A fresh loader for each request, so a CANCEL marks the loader of the read now in
		// progress.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			PlaylistStatus newStatus;
			try {
				// Taken before the read, so age is measured from when loading began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled read returns null and leaves the status as the caller set it,
				// normally LOADING. A failed read gives ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: maxAge = 86400000 (one day) and a file modified two days ago gives an
				// age of 172800000, which is over maxAge, so the result is STALE. A negative age,
				// where the file time is later than now, is also STALE.
				long age = now - loader.lastModified;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before the caller stores currentPlaylist and broadcasts.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Only the two catch paths reach here; they set the status and return null.
			setStatus(newStatus);
		}
		return playlist;
	}

	/**
	 * Reads current status
	 *
	 * @return current status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.TalleLor.djmananaoffline.Audio575845.PlaylistManager", Context
				.MODE_PRIVATE);
		if(preferences != null && preferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Gets the action prefix for this class
	 *
	 * @return action prefix for this class
	 */
	public static String getActionPrefix() {
		return "com.TalleLor.djmananaoffline.Audio575845.PlaylistManager.";
	}

	/**
	 * Sets the currently loaded playlist, if any.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio575845_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist to the given file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader, so a CANCEL or onDestroy during the save acts on this writer.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.TalleLor.djmananaoffline.Audio575845.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				// An IOException falls through to ERROR_SAVING below.
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets current status and persists it in the shared preferences
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences("com.TalleLor.djmananaoffline.Audio575845.PlaylistManager", Context
				.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the status is stored before any broadcast sent
				// after this call, and readStatus in a receiver sees it.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error with the current status
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.TalleLor.djmananaoffline.Audio575845.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field, so callers set the status before calling this.
		intent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return Audio575845_PlaylistManager.currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the field, so they work from any component and
	 * show the last status any instance wrote.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = Audio575845_PlaylistManager.readStatus(context);
		return currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = Audio575845_PlaylistManager.readStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = Audio575845_PlaylistManager.readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, which the framework sets up
		// before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A stopping service cancels a running load but not a save that is in progress, so a save
		// in progress is allowed to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || (loader.isSaving()))) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.TalleLor.djmananaoffline.Audio575845.PlaylistManager.action.LOAD".equals(action)) {
				// Set first, so isLoadingOrExpanding is true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils
						.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Any cancellation sign wins over the result, even if loadPlaylist returned a
					// playlist.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction("com.TalleLor.djmananaoffline.Audio575845.PlaylistManager.broadcast.PLAYLIST_LOADED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							newIntent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME", filename);
							newIntent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
					} else {
						Intent newIntent = new Intent();
						newIntent.setAction("com.TalleLor.djmananaoffline.Audio575845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						newIntent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.STATUS", status.name());
						newIntent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(newIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.TalleLor.djmananaoffline.Audio575845.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND builds on whatever LOAD or an earlier EXPAND left. With no current
				// playlist, the else branch below sends ERROR_EXPANDING with no id.
				final Playlist skeletalPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if(skeletalPlaylist != null) {
					playlistId = skeletalPlaylist.id;
					// Each resource id defaults to 0 when its extra is missing.
					final int filesResId = intent.getIntExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so the flag alone decides.
					// savePlaylist then rejects the null name with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra
							("com.TalleLor.djmananaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
					Resources resources;
					// Checked before any resource is read, so a cancel sent earlier aborts at
					// once.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, skeletalPlaylist.id);
						return;
					} else if (skeletalPlaylist != null && (resources = getResources()) != null) {
						// The expander gets the id and title here and the rest of the metadata
						// below. The four arrays are passed to addTracks in matching order.
						expander = new Playlist.PlaylistExpander(skeletalPlaylist.id, skeletalPlaylist.title);
						if (expander != null) {
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							expander.creator = skeletalPlaylist.creator;
							expander.path = skeletalPlaylist.folder;
							expander.description = skeletalPlaylist.description;
							expander.image = skeletalPlaylist.image;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					// A cancel that arrives while tracks are being built overrides the built
					// playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before currentPlaylist is
						// replaced and receivers are told.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction("com.TalleLor.djmananaoffline.Audio575845.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							newIntent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
						// Runs after the expanded broadcast, so the status goes EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.TalleLor.djmananaoffline.Audio575845.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist makes savePlaylist report ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME"));
			} else if ("com.TalleLor.djmananaoffline.Audio575845.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because onHandleIntent runs requests one at a time, so a queued CANCEL
		// would arrive only after the current work ended. The intent still goes to super, where
		// the queued copy does nothing.
		if (intent != null && "com.TalleLor.djmananaoffline.Audio575845.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Asks the service to stop; onDestroy then repeats the cancel checks for a loader or
			// expander still running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
