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
 * <p>An Android {@link android.app.IntentService} that loads, expands, saves, and keeps
 * track of a {@link Playlist}.</p>
 */
public class Audio575838_PlaylistManager extends IntentService {
	
	/**
	 * Prefix shared by the action and broadcast names of this service.
	 * 
	 * @return Name prefix.
	 */
	public static String getActionPrefix() {

		// Action and broadcast names start with this prefix. Extra keys use a shorter prefix
		// without the class segment, so they cannot be built from this string.
		return "com.TalleLor.djmananaoffline.Audio575838.PlaylistManager.";

	} // public static String getActionPrefix()
	
	// Static member attributes.
	/** Current playlist. */
	private static Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist; 
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio575838_PlaylistManager.currentPlaylist = playlist;
	}

	/** Whether this {@link android.app.IntentService} was cancelled. */
	private volatile boolean cancelled;
	
	/**
	 * Create an {@link android.content.Intent} to load a playlist.
	 * 
	 * @param context {@link android.content.Context} for the new {@link android.content.Intent}.
	 * @param filename Storage path for the playlist file.
	 * 
	 * @return {@link android.content.Intent} to load a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(
			"com.TalleLor.djmananaoffline.Audio575838.PlaylistManager.action.LOAD",
			null,
			context,
			Audio575838_PlaylistManager.class
		);		
		intent.putExtra(
			"com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME",
			filename
		);
		// A maximum age of 0 makes loadPlaylist accept a saved playlist of any age.
		intent.putExtra(
			"com.TalleLor.djmananaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
			0L
		);
		
		return intent;
		
	}

	/** Current status of this service. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Reads the status a playlist from {@link android.content.SharedPreferences}.
	 * 
	 * @param context {@link android.content.Context} to be used to access
	 * {@link android.content.SharedPreferences}.
	 * 
	 * @return Status of the playlist.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// This is the same preferences file and "STATUS" key that setStatus writes, so other
		// components can read the status.
		SharedPreferences preferences = context.getSharedPreferences(
			"com.TalleLor.djmananaoffline.Audio575838.PlaylistManager",
			ContextWrapper.MODE_PRIVATE
		);

		// A missing key yields UNKNOWN. A stored string that is not a constant name makes valueOf
		// throw IllegalArgumentException.
		if ((preferences != null) && (preferences.contains("STATUS")))
			status = PlaylistStatus.valueOf(
				preferences.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()
				)
			);
			
		return status;
		
	} // static PlaylistStatus readStatus() 

	/**
	 * Whether the playlist is expanding.
	 * 
	 * @param context {@link android.content.Context} to be used to access
	 * {@link android.content.SharedPreferences}.
	 * 
	 * @return True if the playlist is currently expanding, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		
		return Audio575838_PlaylistManager.readStatus(context) ==
			PlaylistStatus.EXPANDING;
		
	} // boolean isExpanding(Context context)
	
	/**
	 * Whether the playlist is loading or expanding.
	 * 
	 * @param context {@link android.content.Context} to be used to access
	 * {@link android.content.SharedPreferences}.
	 * 
	 * @return True if the playlist is currently loading or expanding, false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = Audio575838_PlaylistManager.readStatus(context);
		
		return (
			(status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING)
		);
		
	} // boolean isLoadingOrExpanding(Context context)

	/**
	 * Whether the playlist is saving or expanding.
	 * 
	 * @param context {@link android.content.Context} to be used to access
	 * {@link android.content.SharedPreferences}.
	 * 
	 * @return True if the playlist is currently saving or expanding, false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = Audio575838_PlaylistManager.readStatus(context);
		
		return (
			(status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING)
		);

	} // static boolean isSavingOrExpanding(Context context)	
	
	/** Playlist loader. */
	private volatile Playlist.PlaylistLoader loader;
	/** Playlist expander. */
	private volatile Playlist.PlaylistExpander expander;
	/** Broadcast manager. */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancel any loading or expanding still in progress.
	 */
	@Override
	public void onDestroy() {

		// A save in progress is never cancelled here. A load is cancelled only while the loader
		// reports reading or writing.
		if (
			(this.status != PlaylistStatus.SAVING) &&
			(this.loader != null) &&
			(this.loader.isLoading() || this.loader.isSaving())
		)
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (
			(this.expander != null) &&
			(this.expander.isRunning() || this.expander.isPending())
		)
			this.expander.cancel();
		
		super.onDestroy();
		
	} // public void onDestroy()

	/** Playlist manager constructor. */
	public Audio575838_PlaylistManager() {
		
		// The name is used for the worker thread of the IntentService.
		super(Audio575838_PlaylistManager.class.getSimpleName());

	} // public Audio575838_PlaylistManager()

	/**
	 * Load a playlist in the background.
	 * 
	 * @param filename File.
	 * @param maxAgeMillisecs Maximum age, in milliseconds, of the saved playlist; 0 or less
	 * accepts any age.
	 * 
	 * @return The loaded playlist, or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		long age;

		if (loader != null)
			try {

				// The time is taken before reading. Age is measured from the saved timestamp to
				// the start of the load.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled read returns null without changing the status, so it stays LOADING
				// until onHandleIntent sets CANCELLED_LOADING. A failed read gives ERROR_LOADING.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {

					age = currentTimeMillis - loader.lastModified;

					// Example: saved at 1,000,000 and now 1,090,000 gives an age of 90,000 ms,
					// which is fresh against 86,400,000. A negative age, with a timestamp in the
					// future, counts as stale whenever a maximum is set.
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {

						setStatus(PlaylistStatus.STALE);
						return null;

					}

					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service is notified before the playlist is returned to
					// onHandleIntent.
					AudioService.onPlaylistLoaded(playlist);
				}

			} catch (FileNotFoundException fileNotFoundException) {

				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioException) {

				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} // catch (IOException ioException)

		return playlist;

	} // private Playlist loadPlaylist(String filename, long maxAgeMillisecs)

	/**
	 * Save a playlist to file.
	 * 
	 * @param playlist Playlist to be saved.
	 * @param filename File to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		Intent intent;

		// An empty filename is rejected like null. The error broadcast then carries no filename
		// extra when filename is null.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;

		} // if ((playlist == null) || (filename == null) || ("".equals(filename)))

		setStatus(PlaylistStatus.SAVING);

		this.loader = new Playlist.PlaylistLoader(playlist);
		// On this path the status stays SAVING and nothing is broadcast.
		if (loader == null)
			return;

		try {

			loader.save(this, filename);
			// SAVED is written before the broadcast, so receivers that call readStatus see it.
			setStatus(PlaylistStatus.SAVED);

			intent = new Intent();
			intent.setAction("com.TalleLor.djmananaoffline.Audio575838.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
			return;

		} catch (IOException ioException) {

			ioException.printStackTrace();
		} // catch (IOException ioException)

		// This is reached only when write threw.
		setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);

	} // private void savePlaylist(Playlist playlist, String filename)

	/**
	 * Set the current status of loading, expanding and/or saving the playlist,
	 * and save it in {@link android.content.SharedPreferences} so that it can
	 * be read with {@link #readStatus(ContextWrapper)}.
	 * 
	 * @param status New status.
	 */
	private void setStatus(PlaylistStatus status) {
		
		SharedPreferences.Editor editor;
		SharedPreferences preferences;
		
		// The field is set first so that broadcastError reports the new status.
		this.status = status;

		preferences = getSharedPreferences(
			"com.TalleLor.djmananaoffline.Audio575838.PlaylistManager",
			ContextWrapper.MODE_PRIVATE
		);

		if (preferences != null) {

			editor = preferences.edit();		
			if (editor != null) {

				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus sees the value once this returns.
				editor.commit();

			} // if (editor != null)

		} // if (preferences != null)

	} // private void setStatus(PlaylistStatus status)

	/** Broadcast the error. */
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction("com.TalleLor.djmananaoffline.Audio575838.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This is the status from the last setStatus call, which names the failing step.
		intent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.broadcastManager.sendBroadcast(intent);
		
	} // private void broadcastError(String filename, String playlistId)

	/**
	 * Handle the action requested by the {@link android.content.Intent} that launched
	 * this {@link android.app.IntentService}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		String action, filename, playlistId;
		int filesResId,titlesResId,descriptionsResId,trackTypesResId;
		Intent reply;	
		long maxAgeMillisecs;
		boolean saveAfterExpanding;
		Playlist playlist = null;
		Playlist source;
		Resources resources;

		// A null intent does nothing, and the stored status is left unchanged.
		if(intent != null) {
			action = intent.getAction();

			if ("com.TalleLor.djmananaoffline.Audio575838.PlaylistManager.action.LOAD".equals(action)) {

				// The status is saved before reading, so isLoadingOrExpanding is true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);

				// Get the playlist filename and the maximum age this playlist can be, in milliseconds.
				filename = intent.getStringExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME");
				// If the extra is absent, the default is 86,400,000 ms, which is 24 hours.
				// createLoadIntent always sends 0, which means any age.
				maxAgeMillisecs = intent.getLongExtra(
						"com.TalleLor.djmananaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS
				);

				if ((filename == null) || ("".equals(filename))) {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;

				} // if ((filename == null) || ("".equals(filename)))

				playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Abort if the loading was cancelled.
				if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;

				}

				// Broadcast that playlist was loaded.
				if (playlist != null) {

					if (playlist != null) {

						reply = new Intent();
						reply.setAction("com.TalleLor.djmananaoffline.Audio575838.PlaylistManager.broadcast.PLAYLIST_LOADED");
						reply.addCategory(Intent.CATEGORY_DEFAULT);
						Audio575838_PlaylistManager.currentPlaylist = playlist;
						reply.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME", filename);
						reply.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.broadcastManager.sendBroadcast(reply);

					} // if (playlist != null)

				} else {

					// The status extra tells receivers why loading failed: STALE, NOT_FOUND or
					// ERROR_LOADING.
					reply = new Intent();
					reply.setAction("com.TalleLor.djmananaoffline.Audio575838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					reply.addCategory(Intent.CATEGORY_DEFAULT);
					reply.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.STATUS", status.name());
					reply.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME", filename);
					this.broadcastManager.sendBroadcast(reply);

				} // if (playlist != null)

			}

			else if ("com.TalleLor.djmananaoffline.Audio575838.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expanding needs a playlist from an earlier load or setCurrentPlaylist. Without
				// one, ERROR_EXPANDING is broadcast with no playlist id.
				source = Audio575838_PlaylistManager.currentPlaylist; // the playlist we want to expand.
				if (source != null)
				{
					playlistId = source.id;
					// All four array resource ids must be supplied. The default 0 is not a valid
					// resource id, so getStringArray throws.
					filesResId = intent.getIntExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					filename = intent.getStringExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding =("".equals(filename)) ? false : intent.getBooleanExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);

					// Expand the playlist unless cancelled.
					if (this.cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						playlist = null;
						return;


					} else {
						if (source != null && (resources = getResources()) != null) {
							this.expander = new Playlist.PlaylistExpander(source.id, source.title);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The description, cover art, author and source URL of the source
								// playlist carry over to the expanded one.
								this.expander.description = source.description;
								this.expander.image = source.image;
								this.expander.creator = source.creator;
								this.expander.path = source.folder;

								playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked after build, so a cancelled expansion never reaches
					// EXPANDED or replaces currentPlaylist.
					if ((this.expander != null) && (this.expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;

					}

					if (playlist != null){

						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {

							reply = new Intent();
							reply.setAction("com.TalleLor.djmananaoffline.Audio575838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							reply.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist get the expanded playlist.
							Audio575838_PlaylistManager.currentPlaylist = playlist;
							reply.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcastManager.sendBroadcast(reply);

						}

						// Saving runs after the EXPANDED broadcast. Its SAVING and SAVED or
						// ERROR_SAVING statuses then overwrite EXPANDED.
						if (saveAfterExpanding){

							// Save the expanded playlist.
							savePlaylist(playlist,filename);
						}
					}

					else{

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				}
				else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.TalleLor.djmananaoffline.Audio575838.PlaylistManager.action.SAVE".equals(action)) {

				// With no current playlist, savePlaylist sets ERROR_SAVING and broadcasts the
				// error.
				setStatus(PlaylistStatus.SAVING);

				// Save the current playlist to the given file.
				playlist = Audio575838_PlaylistManager.currentPlaylist;
				filename = intent.getStringExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);

			}

			else if ("com.TalleLor.djmananaoffline.Audio575838.PlaylistManager.action.CANCEL".equals(action)) {

				; // Cancellation is handled in onStartCommand.

			} // else if (CANCEL action)
		}


	} // protected void onHandleIntent(Intent intent)

	/**
	 * Obtain the {@link LocalBroadcastManager} used for the broadcasts of this service.
	 */
	@Override
	public void onCreate() {

		super.onCreate();

		// Every broadcast in this service uses this manager, so it must be set before any intent
		// is handled.
		this.broadcastManager =
				LocalBroadcastManager.getInstance(this);

	} // public void onCreate()

	/** Handle cancellation of an attempt to load a playlist from file. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// onStartCommand runs on the main thread before the intent is queued, so it can reach the
		// work already running in onHandleIntent.
		if ((intent != null) && ("com.TalleLor.djmananaoffline.Audio575838.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			
			// cancelled is never reset. Later LOAD or EXPAND intents in the same instance are
			// reported as cancelled.
			this.cancelled = true;

			if (this.loader != null)
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if (this.expander != null)
				this.expander.cancel();

			stopSelf();
			
		} // if ((intent != null) && (CANCEL action))
		
		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
		
	} // public int onStartCommand(Intent intent, int flags, int startId)

} // public class Audio575838_PlaylistManager extends IntentService
