/*
 * Shows one playlist of audio tracks with play, pause, previous, next, seek, shuffle and repeat
 * controls, and drives playback through a bound AudioService. The list is either built inline from
 * resource arrays or loaded and expanded by the Audio575848_PlaylistManager service, whose local
 * broadcasts reach PlaylistManagerReceiver, which hands the playlist to the audio service and
 * redraws the list. Playback changes reach the screen through AudioServiceReceiver broadcasts and
 * a progress runnable that reschedules itself. A per-track context menu offers a track-info dialog
 * filled by background tasks, ringtone and alarm sounds after permission steps, sharing and cache
 * actions. onStart binds and registers; onStop undoes both.
 */
package com.TalleLor.djmananaoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener three times over: control buttons call onClick, and the
 * PlaylistAdapter built in refreshList calls back into onTrackClick and onCreateTrackContextMenu
 * with a track index.
 */
public class Audio575848 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come straight from a string array resource, so changing the
		// parent chain is a resource edit rather than a code edit.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static parentChecker, passing the "material" key for the
		// reachability test.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		// The layout must provide the views looked up later by id: the controls stub, recycler,
		// seekbar, time and title text views, and the ad layout.
		setContentView(R.layout.audio_main);
	}


	/**
	 * -1 means no id chosen yet; onCreate replaces it with NowPlayingText's default id, which is
	 * later used for the fallback share text.
	 */
	int appId = -1;
	/**
	 * Holds the ringtone request code across the write-settings screen and the permission dialog;
	 * -1 means nothing is pending, and every outcome path resets it to -1.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Track index paired with pendingRequestCode; onActivityResult resumes the request only when
	 * both are set, and onRequestPermissionsResult reads this index to know which track to use.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True while the track-info dialog is up; it is saved and restored so onPrepareDialog refills
	 * the dialog after a configuration change, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * When true, track 0 starts once both a playlist and the service are present; onCreate sets it
	 * false, and it is cleared after the first attempt in refreshList or onServiceConnected.
	 */
	private boolean startFromBeginning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only when the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that the refresh animation was asked for before the menu item existed;
	 * onCreateOptionsMenu starts the animation once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * True when the tracks come from the playlist manager's expansion instead of an inline build;
	 * onRestart and onStop only reload or save the playlist when this holds.
	 */
	private boolean playlistExpandable;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The playlist shown in the list; it is replaced by the service's own instance when both are
	 * the same playlist, and by the manager's result after a load or an expansion.
	 */
	private Playlist playlist;
	private int toolbarColor;
	/**
	 * Tint for enabled controls; applyToolbarColors overwrites it from the theme or the toolbar
	 * swatch.
	 */
	private int activeColor = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat indicators when they are off; applyToolbarColors derives it
	 * from activeColor.
	 */
	private int inactiveColor = 0xdfffffff;
	/**
	 * Copy of the last text passed to setTrackTitle; several places compare it with the no_track
	 * string to decide whether the title may be overwritten.
	 */
	private String statusText;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	/**
	 * Set true when the playback connection completes and false on disconnect or in onStop.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	/**
	 * True from bindService until onStop unbinds; unbinding is keyed on this rather than
	 * serviceBound, so a bind that has not yet connected is released as well, and it also stops
	 * onStart from binding twice.
	 */
	private boolean bindRequested = false;
	/**
	 * These flags gate both which context menu entries are added and whether the chosen entry
	 * acts.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Next visibility to apply for the current-time view; the blink runnable flips it on every
	 * tick.
	 */
	private boolean blinkVisible = false;


	private AudioService audioService;
	private AudioCacheService cacheService;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Created on the thread that builds the activity, so work posted here from background
	 * callbacks runs on the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, captured in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, or -1; it is consumed once by refreshList
	 * or onServiceConnected.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service; its get() can yield null, which is
			// why audioService is checked again below.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			// Runs before the playlist is synced, so the controls reflect what the service already
			// has.
			refreshPlaybackUi();
			if (audioService != null) {
				// Reconnecting while this playlist is paused restarts the blinking time display
				// that onStop's teardown no longer drives.
				if (isPlayingThisPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist playingPlaylist = audioService.getPlaylist();
				// A service without tracks is given this screen's playlist; startIndex 0 and
				// autoplay off make handing it over not start playback.
				if (playingPlaylist == null || playingPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(playingPlaylist)) {
					playlist = playingPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playingPlaylist);
					}
				}
				// A track from the AutoPlayTrack extra wins over startFromBeginning. Both are
				// cleared so a later reconnect does not start playback again. As in
				// refreshList, they play only while the service is stopped, or paused on a
				// playlist other than this one.
				boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (mayPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startFromBeginning = false;
				} else if (startFromBeginning) {
					if (mayPlay)
						playTrack(0);
					startFromBeginning = false;
				}
			}
			// Icons come from the saved preferences, not from either playlist.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			// The shared cache file is made current first, and only then is this screen's own
			// cache file merged.
			cacheService.switchCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio575848_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// The callback is dropped with the connection so it is not called against a stale
			// service.
			cacheCallback = null;
		}
	};
	private CacheCallback cacheCallback;

	// Toggles the current time display while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			// Ticks before the current-time view has been looked up do nothing, and blinkVisible
			// is not flipped.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * The same listener handles both buttons; callers tell them apart by the which argument, and
	 * back or outside taps go to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onYesNo, DialogInterface.OnCancelListener onCancel) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onYesNo).setNegativeButton(android.R.string.cancel, onYesNo).setOnCancelListener(onCancel).create().show();
	}

	/**
	 * Stores the pending request, then asks the user; OK opens the system write-settings screen
	 * for this package with request code 50, whose result onActivityResult turns back into
	 * requestSetRingtone. Every other outcome drops the pending request.
	 */
	private void requestWriteSettings(int code, int trackIndex) {
		pendingRequestCode = code;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI makes the settings screen open directly on this
								// app's entry.
								intent.setData(Uri.parse("package:com.TalleLor.djmananaoffline"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Before API 23 there is no runtime grant for writing system settings, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // api 23
			canWrite = Settings.System.canWrite(this);
		else
			canWrite = true;
		return canWrite;
	}

	private boolean isPlayingThisPlaylist() {
		// False until the service is bound and a playlist exists; most controls and broadcasts use
		// this as their gate.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private Toast toast = null;
	/**
	 * One Toast is reused, so rapid toggles replace the shown text instead of queueing several
	 * toasts; null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The running background lookup for track info, kept so it can be cancelled from the progress
	 * dialog or in onDestroy.
	 */
	private MetadataTask trackInfoTask;
	/**
	 * Item whose info is being fetched; it is saved in the instance state, and a restored value
	 * restarts the lookup.
	 */
	AudioItem pendingTrackItem;

	/**
	 * The trackInfo* strings feed onPrepareDialog; a null or empty value hides that section of the
	 * dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied after the
	 * description is set.
	 */
	int trackInfoScrollY;
	/**
	 * A live-stream URI equal to this value skips the network lookup and shows the item's own
	 * details; it is kept across restarts under BAD_HTML.
	 */
	volatile String lastBadHtml;

	/**
	 * Ids for the legacy managed-dialog API: showDialog builds each dialog once through
	 * onCreateDialog and refills it through onPrepareDialog on each show.
	 */
	static final int DIALOG_ID_TRACK_INFO = 2;
	static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_ID_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the lookup and forgets the item; removeDialog discards the
				// cached dialog so the next showDialog builds a fresh one and runs the lookup
				// again.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}
			case DIALOG_ID_TRACK_INFO: {
				// The inflated view is kept in a field because onPrepareDialog fills its children
				// and onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int i) {
								// Clearing the flag keeps a closed dialog from being restored
								// after a rotation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * For the info dialog this only fills views; for the progress dialog it starts the lookup, so
	 * calling showDialog(DIALOG_ID_GETTING_TRACK_INFO) is the single trigger used by the menu, by
	 * a restore and by the playlist receiver.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_ID_TRACK_INFO: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						// An empty or missing title falls back to the track_has_no_title string
						// instead of hiding the row.
						if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
							tv.setText(getString(R.string.track_has_no_title));
						else
							tv.setText(trackInfoTitle);
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each optional section has a heading, a separator line and a text view, all
					// hidden together when its value is empty; the same pattern repeats for album,
					// year, stream status and description.
					if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					} else {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					} else {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() <= 0) {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					} else {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					} else {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					} else {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the new description has been
							// laid out; scrolling earlier would clamp to the old content height.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;
			}
			case DIALOG_ID_GETTING_TRACK_INFO: {
				// The field is read once into a local because the background paths below clear
				// pendingTrackItem.
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					// Live streams are asked for status over the network, unless the URI equals
					// lastBadHtml, in which case an empty result shows just the item's own title
					// and description.
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							pendingTrackItem = item;
							// The listener carries both the activity and the item so its result
							// can be shown against the right track.
							MetadataFetchTask task = new MetadataFetchTask(new TrackMetadataListener(this, item));
							trackInfoTask = task;
							task.execute(new String[] { item.uri });
						} else {
							showTrackInfo(item, TrackResult.empty());
						}
					} else {
						pendingTrackItem = item;
						// Files and assets share one callback type, which later calls back into
						// the static helpers below.
						TrackInfoCallback callback = new Audio575848_TrackInfoCallback(this, item);
						if (item.isAsset()) {
							// The asset's folder is the playlist's. A dialog restored before the
							// playlist is loaded again waits for PlaylistManagerReceiver to prepare it.
							if (playlist == null)
								break;
							AssetMetadataTask task = new AssetMetadataTask(callback);
							trackInfoTask = task;
							try {
								String path = item.uri;
								String parentPath = playlist.folder;
								// Asset URIs are relative to the playlist folder: a folder "music"
								// and URI "track1.mp3" open "music/track1.mp3", while a null or
								// empty folder leaves the URI as it is.
								if (parentPath != null && !"".equals(parentPath))
									path = parentPath + "/" + path;
								// openFd throws an IOException when the asset is missing or stored
								// compressed. In that case the task is dropped and the item's own title and
								// description are shown.
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									// The fallback is posted rather than run inline, so it
									// executes after onPrepareDialog returns.
									handler.post(new ShowTrackInfoTask(this, item));
								}
							}
						} else {
							// Non-asset, non-stream items read their tags from the URI through
							// FileTrackInfoTask.
							FileTrackInfoTask task = new FileTrackInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[] { item.uri });
						}
					}
				} else {
					// With no pending item, for example after a restore that saved none, the
					// progress dialog is dismissed and an error shown on the next loop pass.
					if (handler != null) {
						handler.post(new TrackInfoFailedTask(this));
					}
				}
				break;
			}
		}
	}

	private boolean isNewHtml(String html) {
		// A null URI is never new, and while lastBadHtml is null every non-null URI counts as new.
		return html != null && !html.equals(lastBadHtml);
	}

	// The track-info helpers TrackMetadataListener, Audio575848_TrackInfoCallback and
	// ShowTrackInfoTask call these.
	static void showTrackInfo(Audio575848 activity, AudioItem item, TrackResult result) {
		// The static helpers give the separate callback classes access to private state without
		// making it public.
		activity.showTrackInfo(item, result);
	}

	static void clearTrackInfoTask(Audio575848 activity) {
		// Called once a helper's task has finished so onDestroy does not cancel a completed task.
		activity.trackInfoTask = null;
	}

	static void resetTrackInfoScroll(Audio575848 activity) {
		// Lets a helper make the next dialog open at the top.
		activity.trackInfoScrollY = 0;
	}

	static void clearPendingInfoItem(Audio575848 activity) {
		// Clears the item so a later save does not restart a lookup that has already finished.
		activity.pendingTrackItem = null;
	}

	/**
	 * Called from background callbacks; the task and pending item are cleared at once, and all
	 * view and dialog work is posted to the main-thread handler.
	 */
	private void showTrackInfo(final AudioItem item, final TrackResult result) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio575848.this.removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
					String nl = System.getProperty("line.separator");
					String title;
					String shoutcast;
					// A null or empty result leaves only the item's own title and no stream-status
					// text.
					if (result != null && result != TrackResult.empty()) {
						title = result.getSongTitle();
						// A song title is placed two line breaks under the item title, so "Radio
						// One" and "Song A" become "Radio One", a blank line, then "Song A"; an
						// empty song title leaves just "Radio One".
						if (title.length() > 0)
							title = item.title + nl + nl + title;
						else
							title = item.title;

						// Any non-zero online value counts as online.
						String statusStr = result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						String currentStr = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						String peakStr = getString(R.string.metadata_peak_listeners, result.peakListeners);
						String maxStr = getString(R.string.metadata_max_listeners, result.maxListeners);
						String bitrateStr = getString(R.string.metadata_bitrate, result.bitrate);
						// The five status strings are stacked one per line in a fixed order:
						// status, current, peak, maximum, bitrate.
						shoutcast = statusStr + nl + currentStr + nl + peakStr + nl + maxStr + nl + bitrateStr;
					} else {
						title = item.title;
						shoutcast = "";
					}
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are emptied so those sections of the dialog are
					// hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new lookup always opens the dialog at the top, overriding any older saved
					// offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showingTrackInfo is set first because onPrepareDialog only fills the view
					// when it is true.
					Audio575848.this.showDialog(DIALOG_ID_TRACK_INFO);
					Audio575848.this.isNewHtml(item.uri);
				}
			});
		}
	}

	private boolean cachedFileExists(String fileName) {
		// False without a bound cache service or with a null or empty name; the full path is
		// resolved by the cache service.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Refreshes the seek bar and time label once, then reposts itself every 1000 ms only while the
	 * service reports playing, so a pause or stop ends the chain on its own; a position of -1
	 * shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService == null)
				return;
			if (seekBar == null)
				return;
			int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormat.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	/**
	 * Drops every broadcast unless the service is playing this screen's playlist, so playback of
	 * another list does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;
			if ("com.TalleLor.djmananaoffline.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.STATE");
				intent.getIntExtra("com.TalleLor.djmananaoffline.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold an exact PlaybackState constant name; valueOf throws
				// for any other string or for null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Stopped: {
						// onStop nulls seekBar, so it is looked up again here before being reset.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is blanked unless it already reads no_track, keeping
						// that message visible.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}
					case Playing: {
						// A full refresh resets the seek maximum and time labels and restarts the
						// progress runnable for the new track.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Preparing: {
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Paused: {
						// Paused shows play and blinks the time; it is Playing, Preparing and
						// Stopped that end the blinking.
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					}
					default:
						break;
				}
				// The list is redrawn on every state change so rows can show the new playing
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.TalleLor.djmananaoffline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.TalleLor.djmananaoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.TalleLor.djmananaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text becomes no_track; a non-empty one arriving while
				// stopped is blanked, unless the title already shows no_track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null) {
					AudioService.PlaybackState state = audioService.getPlaybackState();
					if (state == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.TalleLor.djmananaoffline.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if ("com.TalleLor.djmananaoffline.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.TalleLor.djmananaoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.TalleLor.djmananaoffline.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.TalleLor.djmananaoffline.Audio575848.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the old playlist.
				boolean needRestart = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes are read from preferences first, so the loaded playlist takes the user's
				// saved choices rather than the stored ones.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio575848_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The sync runs before refreshList, so the current index carried over from the
					// service is what the list shows.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A restored track-info lookup that waited for the list starts now.
					if (pendingTrackItem != null && trackInfoTask == null)
						showDialog(DIALOG_ID_GETTING_TRACK_INFO);
					// savePlaylist also makes this instance the manager's current playlist before
					// starting the save.
					savePlaylist();
					if (needRestart) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null)
									blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.TalleLor.djmananaoffline.Audio575848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved playlist, the list is expanded from the resource arrays;
				// the result arrives as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.TalleLor.djmananaoffline.Audio575848.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needRestart = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio575848_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A restored track-info lookup that waited for the list starts now.
					if (pendingTrackItem != null && trackInfoTask == null)
						showDialog(DIALOG_ID_GETTING_TRACK_INFO);
					if (needRestart) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh animation stops whether or not the expanded playlist was available.
				stopRefreshAnimation();
			} else if ("com.TalleLor.djmananaoffline.Audio575848.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// NOP
			} else if ("com.TalleLor.djmananaoffline.Audio575848.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must name a PlaylistStatus constant; valueOf throws on any
					// other string.
					PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
					switch (statusCode) {
						case ERROR_EXPANDING: {
							// Hide progress view.
							stopRefreshAnimation();
							break;
						}
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	// Hands a freshly loaded playlist to the service, carrying over the track it is currently on.
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Without a playlist on the service the loaded one is simply handed over; the index
		// carrying below only runs when the service already holds one.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service's list matches ours, no index is carried; when it is a
				// different playlist altogether, nothing is handed over and the service keeps its
				// own list.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
						return;
					// The service's index is trusted only while it still points at the item being
					// played; otherwise the item is searched for in the loaded list, first as an
					// item and then by URI, and -1 leaves the loaded index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = loadedPlaylist.indexOf(current);
							if (index == -1) {
								index = loadedPlaylist.indexOf(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so the list can mark the playing row before any
				// broadcast arrives.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	public final void onTrackClick(int index) {
		// Negative indexes come from rows that are not tracks and are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Marks the index as current, hands the playlist to the service with autoplay off, and starts
	 * playback through an intent carrying TRACK_INDEX; if the service is not bound yet, the same
	 * intent is used to bind.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// With no adapter no item is found and nothing is sent to the service.
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.TalleLor.djmananaoffline.extra.TRACK_INDEX", index);
			startService(intent);
			// Nulling titleView makes refreshPlaybackUi rewrite the title from the service's
			// now-playing text, even when statusText holds something else.
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private static String getEventName() {
		// "Audio" lower-cased plus "_event" gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Each menu entry uses the track index as its item id, so onContextItemSelected gets the track
	 * back from getItemId and picks the action from the group id.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs telephony in addition to ringtoneEnabled; notification,
			// alarm and share depend on their flags alone.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENU_GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_GROUP_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Builds "title (album, artist, year)" from whichever parts exist: title "Song", album "LP"
	 * and year "1999" with no artist give "Song (LP, 1999)". Remote items get their URI appended
	 * after a space, and an item without a title uses its URI alone; the result is wrapped in the
	 * listening_to string.
	 */
	private String formatTrackText(AudioItem item) {
		String trackText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist)
							title += ", " + artist;
						if (hasYear)
							title += ", " + year;
					} else if (hasArtist) {
						title += artist;
						if (hasYear)
							title += ", " + year;
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				trackText = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					trackText = item.uri;
			}
		}
		return getString(R.string.listening_to, trackText);
	}

	/**
	 * Without storage permission it either explains first and then requests, or requests at once,
	 * using the request code as the permission code so onRequestPermissionsResult can finish the
	 * job; with permission it sets the sound straight away and clears the pending state.
	 */
	private void requestSetRingtone(int code, int trackIndex) {
		pendingRequestCode = code;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialogInterface, int i) {
								switch (i) {
									case DialogInterface.BUTTON_NEGATIVE: {
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Audio575848.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
										break;
									}
									default: {
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, code);
			return;
		}
		switch (code) {
			case SET_RINGTONE_REQUEST: {
				setRingtone(trackIndex, TYPE_RINGTONE);
				break;
			}
			case SET_NOTIFICATION_SOUND_REQUEST: {
				setRingtone(trackIndex, TYPE_NOTIFICATION_SOUND);
				break;
			}
			case SET_ALARM_SOUND_REQUEST: {
				setRingtone(trackIndex, TYPE_ALARM_SOUND);
				break;
			}
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Devices without a phone radio report PHONE_TYPE_NONE; a missing manager is treated as
		// having telephony.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen opened by requestWriteSettings; the
		// permission is checked again rather than relying on resultCode.
		if (requestCode == 50) {
			boolean canWrite = canWriteSettings();
			if (canWrite) {
				// Both pending values must still be set, since cancelling the dialog clears them.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestSetRingtone(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Needs mounted external storage and a valid item; live streams are refused, as are ringtones
	 * on devices without telephony. The work itself is done by SetRingtoneService with the item,
	 * the playlist folder and the type.
	 */
	private void setRingtone(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					} else if (!hasTelephony() && type == TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra(AUDIO_ITEM, item);
					intent.putExtra(AUDIO_FOLDER, playlist.folder);
					intent.putExtra(RINGTONE_TYPE, type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		// An id of -1 is not a track index, so the menu item belongs to the base class.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		boolean needRefresh = false;
		int groupId = item.getGroupId();
		// Groups that return true skip the analytics calls at the end; only the play groups and a
		// started download-and-play reach them.
		switch (groupId) {
			case MENU_GROUP_TRACK_INFO: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						pendingTrackItem = selectedItem;
						// showDialog leads to onPrepareDialog, which starts the lookup for
						// pendingTrackItem.
						showDialog(DIALOG_ID_GETTING_TRACK_INFO);
					}
				}
				return true;
			}
			case MENU_GROUP_SET_RINGTONE: {
				if (ringtoneEnabled) {
					// Two stages: the system write-settings permission first, then external
					// storage permission inside requestSetRingtone.
					if (canWriteSettings())
						requestSetRingtone(SET_RINGTONE_REQUEST, itemId);
					else
						requestWriteSettings(SET_RINGTONE_REQUEST, itemId);
				}
				return true;
			}
			case MENU_GROUP_SET_NOTIFICATION_SOUND: {
				if (notificationEnabled) {
					if (canWriteSettings())
						requestSetRingtone(SET_NOTIFICATION_SOUND_REQUEST, itemId);
					else
						requestWriteSettings(SET_NOTIFICATION_SOUND_REQUEST, itemId);
				}
				return true;
			}
			case MENU_GROUP_SET_ALARM_SOUND: {
				if (alarmEnabled) {
					if (canWriteSettings())
						requestSetRingtone(SET_ALARM_SOUND_REQUEST, itemId);
					else
						requestWriteSettings(SET_ALARM_SOUND_REQUEST, itemId);
				}
				return true;
			}
			case MENU_GROUP_SHARE: {
				if (shareEnabled) {

					Intent share = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							String trackText = formatTrackText(selectedItem);
							if (trackText.length() == 0) {
								// Fallback share text from NowPlayingText for this appId.
								trackText = getString(R.string.listening_to, NowPlayingText.getText(this, appId));
							}
							share = new Intent(android.content.Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (share != null) {
						startActivity(share);
					}
				}
				return true;
			}
			case MENU_GROUP_GET_FILE_AND_PLAY: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// A fresh request code keeps this PendingIntent from being merged with an
						// earlier one that has an equal intent.
						int autoPlayRequestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = selectedItem.title;
						// The play intent carries the track index, playlist id, manager action
						// prefix, title and a pending load intent, so the service can reload the
						// playlist and play after the download finishes.
						Intent autoStartIntent = new Intent("com.TalleLor.djmananaoffline.audio.action.PLAY", null, this, AudioService.class);
						autoStartIntent.putExtra("com.TalleLor.djmananaoffline.extra.TRACK_INDEX", itemId);
						autoStartIntent.putExtra("com.TalleLor.djmananaoffline.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							autoStartIntent.putExtra("com.TalleLor.djmananaoffline.extra.PLAYLIST_ID", currentPlaylist.id);
						autoStartIntent.putExtra("com.TalleLor.djmananaoffline.extra.PLAYLIST_MANAGER_PREFIX",
								Audio575848_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							autoStartIntent.putExtra("com.TalleLor.djmananaoffline.extra.TITLE", title);

						Intent loadIntent = Audio575848_PlaylistManager.createLoadIntent(this, "Audio575848_playlist.json");
						autoStartIntent.putExtra("com.TalleLor.djmananaoffline.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoStartPending = PendingIntent.getService(this, autoPlayRequestCode, autoStartIntent, 0);
						if (autoStartPending == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly; otherwise the same request
						// goes out as a DOWNLOAD command with the autoplay intent attached.
						if (cacheService != null) {
							cacheService.startDownload(selectedItem.uri, false, true, autoStartPending);
						} else {
							Intent downloadIntent = new Intent("com.TalleLor.djmananaoffline.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.TalleLor.djmananaoffline.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.TalleLor.djmananaoffline.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.TalleLor.djmananaoffline.extra.AUTOPLAY_INTENT", autoStartPending);
							startService(downloadIntent);
						}
						// Breaking instead of returning lets a started download-and-play reach the
						// analytics calls below.
						break;
					}
				}
				return true;
			}
			case MENU_GROUP_GET_FILE: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// Plain downloads are only requested, with autoplay false when going
						// through the command path.
						if (cacheService != null) {
							cacheService.requestDownload(selectedItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.TalleLor.djmananaoffline.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.TalleLor.djmananaoffline.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.TalleLor.djmananaoffline.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				return true;
			}
			case MENU_GROUP_CANCEL_DOWNLOAD: {
				// Cancelling needs a bound cache service; without one nothing happens.
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.uri);
					}
				}
				return true;
			}
			// Both play groups start the chosen track the same way.
			case MENU_GROUP_PLAY_SEQUENTIALLY:
			case MENU_GROUP_PLAY_ONCE: {
				playTrack(itemId);
				break;
			}
			case MENU_GROUP_PAUSE_PLAYBACK: {
				// Pause and stop act only on this playlist's current track, so a menu on another
				// row does nothing.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}
			case MENU_GROUP_STOP_PLAYBACK: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}
			// For the current track, playback is seeked to 0 and the cached progress cleared; for
			// any other track only the cached progress is cleared, and only with a bound cache
			// service.
			case MENU_GROUP_RESET: {
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
						needRefresh = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
						needRefresh = true;
					}
					if (needRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			case MENU_GROUP_DELETE: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						// A bound cache service deletes directly; otherwise a DELETE command is
						// started with the item's URI.
						if (cacheService != null) {
							cacheService.deleteItem(selectedItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.TalleLor.djmananaoffline.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.TalleLor.djmananaoffline.extra.FROM_URI", selectedItem.uri);
							startService(deleteIntent);
						}
					}
				}
				return true;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Accepts only the type constants 1, 2 and 4 and throws for anything else.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case TYPE_NOTIFICATION_SOUND: {
				return getString(R.string.notification_sound);
			}
			case TYPE_ALARM_SOUND: {
				return getString(R.string.alarm_sound);
			}
			case TYPE_RINGTONE: {
				return getString(R.string.ringtone);
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
	}

	/**
	 * Makes the time view visible after stopping, because the blink may stop while it is hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer == null || currentTimeView == null)
			return;
		blinkTimer.stop();
		currentTimeView.setVisibility(TextView.VISIBLE);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; onCreate passes 0 while
	 * track info is being restored and a day otherwise, and onRestart passes a day.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.TalleLor.djmananaoffline.Audio575848.PlaylistManager.action.LOAD", null, this, Audio575848_PlaylistManager.class);
		loadIntent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME", "Audio575848_playlist.json");
		loadIntent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * The manager's current playlist is set before the SAVE command is started.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.TalleLor.djmananaoffline.Audio575848.PlaylistManager.action.SAVE", null, this, Audio575848_PlaylistManager.class);
		saveIntent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME", "Audio575848_playlist.json");
		Audio575848_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * seekBar is looked up again on each call because onStop nulls it. When the service is not on
	 * this playlist every control is reset; otherwise a prepared track sets the maximum, position
	 * and total time and starts the progress runnable while playing.
	 */
	private void refreshPlaybackUi() {

		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			} else {
				seekBar.setEnabled(true);
			}

			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The title is only replaced when titleView was reset or it shows no_track, so an
				// error message set by a broadcast is not overwritten.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int total = audioService.getDuration();
				// A duration of -1 shows "0:00".
				setTotalTime(total != -1 ? TimeFormat.format(total) : "0:00");
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public final void onProgressChanged(SeekBar seekBar, int pos, boolean fromUser) {
					// Only user drags seek, so progress set by the runnable or by broadcasts does
					// not loop back into seekTo; the label follows the drag even when another
					// playlist is playing.
					if (fromUser) {
						if (audioService != null) {
							if (isPlayingThisPlaylist())
								audioService.seekTo(pos);
							setCurrentTime(TimeFormat.format(pos));
						}
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
					// NOP
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
					// NOP
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void setCurrentTime(String text) {

		// The view is looked up once and cached until onStop clears it.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {

		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {

		// statusText is updated even when the title view cannot be found.
		statusText = text;

		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton == null)
			return;
		int color;
		// SHUFFLE keeps the current drawable and gets the active tint; SEQUENTIAL resets the
		// drawable and gets the inactive tint; any other value falls back to the inactive look.
		switch (mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView == null)
			return;
		int color;
		// OFF and ALL_TRACKS use the plain repeat drawable and ONE_TRACK the repeat-one drawable;
		// OFF is tinted inactive, the other two active.
		switch (mode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Shuffles this screen's list, then the service's list only when it does not match ours, so a
	 * matching list is not shuffled a second time; the mode is saved under PLAYLIST_MODE with a
	 * synchronous commit.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

		Playlist internalPlaylist = this.playlist;
		if (internalPlaylist != null) {
			internalPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				internalPlaylist.shuffle();
			}
		}

		Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if (p != null) {
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (internalPlaylist == null || !p.matches(internalPlaylist))
					p.shuffle();
			}
		}
		if (recyclerView.getAdapter() != null)
			recyclerView.getAdapter().notifyDataSetChanged();

		updateShuffleIcon(mode);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The service is told first, then the local playlist; the mode is saved under REPEAT_MODE so
	 * getRepeatMode returns it on the next read.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {

		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIcon(mode);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	private SharedPreferences getAudioPrefs() {
		// Mode 0 is a private preferences file, shared by name with any code that opens the same
		// file.
		return getSharedPreferences("com.TalleLor.djmananaoffline.AudioActivity", 0);
	}

	/**
	 * Prefers the saved name, defaulting to OFF; a stored string that names no RepeatMode makes
	 * valueOf throw, and the playlist or service fallbacks are reached only if the preferences are
	 * unavailable.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getAudioPrefs();
		Playlist.RepeatMode mode;
		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		else
			mode = null;
		if (mode == null) {
			if (playlist != null)
				return playlist.repeatMode;
			if (audioService != null)
				return audioService.getRepeatMode();
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same order as getRepeatMode: saved name, defaulting to SEQUENTIAL, with the playlist and
	 * service as fallbacks.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getAudioPrefs();
		Playlist.ShuffleMode mode;
		if (prefs != null)
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		else
			mode = null;
		if (mode == null) {
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Before the menu exists the request is deferred through startProgressWhenReady;
	 * onCreateOptionsMenu calls this again once refreshMenuItem is set.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clearing the flag also cancels any deferred start.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Builds an empty playlist carrying path, modes and id, makes it the manager's current
	 * playlist, and asks the manager to fill it from the four resource arrays and save the result;
	 * PLAYLIST_EXPANDED brings it back.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.TalleLor.djmananaoffline.Audio575848.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio575848_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.path = "Audio575848/playlist_1016404_417767_575848";
		pe.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.id = getClass().getName();
		Audio575848_PlaylistManager.setCurrentPlaylist(pe.build());
		expandIntent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio575848_track_files);
		expandIntent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio575848_track_titles);
		expandIntent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio575848_track_descriptions);
		expandIntent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio575848_track_types);

		expandIntent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME", "Audio575848_playlist.json");
		expandIntent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	private MenuItem refreshMenuItem;

	/**
	 * Creates the adapter on the first call and swaps the playlist afterwards, restores the saved
	 * scroll row, then tries any pending autoplay; startFromBeginning is only cleared when the
	 * service and playlist exist and one of the two requests was present.
	 */
	void refreshList() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio575848));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			// Row saved by savePosition, or 0 when none is saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isNewPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay happens only while the service is stopped, or paused on a playlist
				// other than this one. autoPlayTrack is cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !isNewPlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else if (startFromBeginning) {
				boolean isNewPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isNewPlaylist))
					playTrack(0);
			} else
				return;
			startFromBeginning = false;
		}
	}

	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Walks the playlist in the background, reconciling cache records with files on disk and with
	 * what the service is playing, and returns whether the list needs redrawing; a cancel ends the
	 * loop early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio575848 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needsRefresh = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean isWifi = CacheSettings.isCacheEnabled();
				boolean hasMobile = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, the empty item stands in so no track
					// counts as current.
					AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentItem);
							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getItemInfo(url);
								// An available record loses that flag when caching is off or its
								// file is gone; a downloaded record becomes available when its
								// file exists and otherwise falls back to NONE.
								if (cacheItem.available) {
									if (!(isWifi && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setItemAvailable(url, false); // not available
										needsRefresh = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isWifi && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemAvailable(url, true); // available
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									needsRefresh = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued tracks are requested only when auto download is enabled
								// and the item is downloadable and not a live stream.
								if (hasMobile && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.requestDownload(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A playing or streaming mark left on a track that is no
									// longer current becomes STOPPED.
									if (!isCurrentList || !isCurrentTrack) {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										needsRefresh = true;
									}
								}
							}
							// The current track takes its state from the service; when it is
							// neither playing nor paused, the loop moves on without changing it.
							if (isCurrentList && isCurrentTrack) {
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									state = activity.audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING :
											CacheItem.CacheState.PLAYING;
								} else if (activity.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								AudioCacheService service = activity.cacheService;
								service.setItemStatus(url, state);
								needsRefresh = true;
							}
						}
					}
				} else {
					// Without the service only availability is reconciled, using the same rules as
					// above.
					for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (!activity.cacheService.isTracked(url))
								continue;
							CacheItem cacheItem = activity.cacheService.getItemInfo(url);
							if (cacheItem.available) {
								if (isWifi && activity.cachedFileExists(cacheItem.fileName))
									continue;
								activity.cacheService.setItemAvailable(url, false); // not available
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (isWifi && activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setItemAvailable(url, true); // available
								} else {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
							} else
								continue;
							needsRefresh = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(needsRefresh);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean refresh = (Boolean)result;
			// Nothing is redrawn after a cancel, even if changes were made.
			if (!isCancelled() && refresh.booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio575848_activity_title);

		int viewId = R.id.music_controls;
		ViewStub controlsStub = (ViewStub)findViewById(viewId);
		if (controlsStub != null) {
			// The stub becomes the controls layout; setInflatedId(-1) leaves the inflated view
			// with the id from its own layout.
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(-1);
			View controlsView = controlsStub.inflate();
			if (controlsView == null)
				controlsStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean confirmed = false;

		if (appId == -1)
			appId = NowPlayingText.getDefaultId(this);

		// These fields are used in onCreateDialog and onPrepareDialog.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(BAD_HTML);
			pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A restored pending item means a track-info lookup must run again, which forces a
			// fresh playlist load below.
			confirmed = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startFromBeginning = false;

		// If the manager is idle, an expandable list is loaded (or expanded on a miss) while a
		// plain one is built inline and shown at once; if it is busy, the screen waits for its
		// broadcast and only restarts the animation for an expansion.
		if (!Audio575848_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio575848_track_types, R.array.Audio575848_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist up to a day old is reused unless track info is being restored.
				long maxAgeMillis = showingTrackInfo || confirmed ? 0L : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.path = "Audio575848/playlist_1016404_417767_575848";
				Playlist.PlaylistExpander resourceExpander = pe.addTracks(this, R.array.Audio575848_track_files,
						R.array.Audio575848_track_titles,
						R.array.Audio575848_track_descriptions,
						R.array.Audio575848_track_types);
				resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio575848_track_types, R.array.Audio575848_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio575848_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take the text colour from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int dominantColor, int bodyTextColor) {
		// A dominant colour of -1 leaves the controls background untouched.
		if (dominantColor != -1) {
			toolbarColor = dominantColor;
			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlLayout != null)
				controlLayout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(bodyTextColor);
	}

	/**
	 * A bodyTextColor of -1 takes the title colour of the toolbar theme, when that attribute
	 * resolves; the inactive tint is then derived from the active one by the theme. Play, pause,
	 * prev, next and the time and title texts get the active colour; shuffle and repeat start
	 * inactive.
	 */
	private void applyToolbarColors(int bodyTextColor) {
		if (bodyTextColor == -1) {
			int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (attrId != 0) {
				bodyTextColor = ThemeUtils.getTitleColor(ThemeUtils.getThemeContext(this, attrId));
				activeColor = bodyTextColor;
			}
		} else {
			activeColor = bodyTextColor;
		}
		inactiveColor = activeColor;
		int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (attrId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeContext(this, attrId), activeColor);
		}
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView headingView = (TextView)findViewById(R.id.track_title);
		if (headingView != null)
			headingView.setTextColor(activeColor);
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(activeColor);
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null)
			totalView.setTextColor(activeColor);
	}

	/**
	 * Menu group ids; the item id within each group is the track index.
	 */
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_GET_FILE_AND_PLAY = 11;
	private static final int MENU_GROUP_GET_FILE = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_SEQUENTIALLY = 14;
	private static final int MENU_GROUP_PLAY_ONCE = 15;
	private static final int MENU_GROUP_PAUSE_PLAYBACK = 16;
	private static final int MENU_GROUP_STOP_PLAYBACK = 17;
	private static final int MENU_GROUP_RESET = 18;
	private static final int MENU_GROUP_DELETE = 19;
	/**
	 * These request codes are also passed as permission request codes and come back in
	 * onRequestPermissionsResult.
	 */
	private static final int SET_RINGTONE_REQUEST = 1;
	private static final int SET_NOTIFICATION_SOUND_REQUEST = 2;
	private static final int SET_ALARM_SOUND_REQUEST = 3;
	/**
	 * Ringtone type values 1, 2 and 4 are the only ones getRingtoneTypeName accepts.
	 */
	private static final int TYPE_RINGTONE = 1;
	private static final int TYPE_NOTIFICATION_SOUND = 2;
	private static final int TYPE_ALARM_SOUND = 4;

	private static boolean enabledByDefault = true;
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

	/**
	 * Share is pinned to the toolbar when enabled; the refresh item is kept only when
	 * needRefreshAction holds, and any deferred refresh animation starts here because the item now
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem action = menu.findItem(R.id.share);
			if (action != null) {
				action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				action.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the saved shuffle mode; any mode other than
		// SEQUENTIAL checks "on".
		MenuItem miShuffle = menu.findItem(R.id.shuffle_mode);
		if (miShuffle != null) {
			SubMenu smShuffle = miShuffle.getSubMenu();
			if (smShuffle != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem action = smShuffle.findItem(itemId);
				if (action != null)
					action.setChecked(true);
			}
		}
		MenuItem miRepeat = menu.findItem(R.id.repeat_mode);
		if (miRepeat != null) {
			SubMenu smRepeat = miRepeat.getSubMenu();
			if (smRepeat != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Any repeat mode not matched below leaves "off" checked.
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
					default:
						break;
				}
				MenuItem action = smRepeat.findItem(itemId);
				if (action != null)
					action.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BAD_HTML = "LastBad7Html";

	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";
	private static final String AUDIO_ITEM = "com.TalleLor.djmananaoffline.SetRingtoneService.AUDIO_ITEM";
	private static final String AUDIO_FOLDER = "com.TalleLor.djmananaoffline.SetRingtoneService.AUDIO_FOLDER";
	private static final String RINGTONE_TYPE = "com.TalleLor.djmananaoffline.SetRingtoneService.RINGTONE_TYPE";

	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		int itemId = view.getId();

		// Play hands the playlist to the service and plays its current index, or 0 without a
		// playlist; pause and stop only send intents, and do nothing until the service is bound.
		if (itemId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.TalleLor.djmananaoffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.TalleLor.djmananaoffline.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
				return;
			}
		} else if (itemId == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
				return;
			}
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
				return;
			}
		} else if (itemId == R.id.prev) {
			// When the service is not on this playlist, previous and next only move this list's
			// current index and redraw, without starting playback.
			if (isPlayingThisPlaylist()) {
				Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(playIntent);
				return;
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					return;
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			return;
		} else if (itemId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(playIntent);
				return;
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					return;
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			return;
		} else if (itemId == R.id.indicator_shuffle) {
			// Shuffle toggles between the two modes based on the saved value.
			Playlist.ShuffleMode newMode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
			String message = newMode == Playlist.ShuffleMode.SHUFFLE ? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);
			setShuffleMode(newMode, message);
		} else if (itemId == R.id.indicator_repeat) {
			Playlist.RepeatMode currentMode = getRepeatMode();
			String message;
			Playlist.RepeatMode newMode;
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for
			// each step.
			switch (currentMode) {
				case OFF: {
					newMode = Playlist.RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					break;
				}
				case ONE_TRACK: {
					newMode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					break;
				}
				case ALL_TRACKS: {
					newMode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					break;
				}
				default:
					return;
			}
			setRepeatMode(newMode, message);
			return;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio575848_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Exactly one of play and pause is visible; pause shows only when playing is true and the
	 * service is on this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean doingThis = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (doingThis)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (doingThis)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Prefers the service's now-playing text, skipping no_track, and appends the URI of a
			// remote track; otherwise it formats the playlist's current item, and an empty result
			// falls back to NowPlayingText.
			case R.id.share: {
				String trackText = "";
				if (audioService != null && audioService.isPrepared()) {
					final String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						trackText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (trackText.length() > 0)
							trackText += " ";
						trackText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackText = formatTrackText(playlist.getCurrentItem());
				}
				if (trackText.length() == 0) {
					trackText = getString(R.string.listening_to, NowPlayingText.getText(this, appId));
				}
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
				startActivity(share);
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved first so refreshList can restore it after the
				// expansion.
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				// Scrolls to the current track, or shows no_current_track when there is none.
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
					handled = true;
					break;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off: {
				// Repeat items are handled only when a playlist exists; otherwise they fall
				// through to the base class.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
		}
		if (!handled) {
			boolean superHandled = super.onOptionsItemSelected(item);
			return superHandled ? true : false;
		}
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, and with a playlist also its playback
	 * state name and current index.
	 */
	private void savePosition() {
		LinearLayoutManager layoutManager = this.layoutManager;
		if (layoutManager != null) {
			int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemPosition == RecyclerView.NO_POSITION)
				itemPosition = 0;
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", itemPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			// Cancelling keeps a late result from reaching a destroyed activity.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		// The blinker's main-looper ticks would otherwise outlive the activity.
		blinkTimer.stop();
		// Dropping the reference keeps the destroyed activity from calling into the service.
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here means refreshList can restore the row when the screen returns.
		savePosition();
		retainingInstance = false;
	}

	@Override
	public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
		// A granted first result sets the sound for the stored track; the pending state is cleared
		// whatever the outcome.
		switch (code) {
			case SET_RINGTONE_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, TYPE_RINGTONE);
				break;
			}
			case SET_NOTIFICATION_SOUND_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, TYPE_NOTIFICATION_SOUND);
				break;
			}
			case SET_ALARM_SOUND_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, TYPE_ALARM_SOUND);
				break;
			}
			default:
				super.onRequestPermissionsResult(code, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are re-read: an EXPANDED status expands again, a SAVED one
		// reloads with a day's maximum age.
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio575848_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private boolean retainingInstanceUnused;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only when a lookup is pending, so onCreate can tell a restored lookup apart by its
		// presence.
		if (pendingTrackItem != null)
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
		outState.putString(BAD_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Binds with the START action once, guarded by bindRequested, registers each receiver only if
	 * it is not already registered, and then refreshes the controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent aIntent = new Intent("com.TalleLor.djmananaoffline.audio.action.START", null, this, AudioService.class);
			aIntent.putExtra("com.TalleLor.djmananaoffline.extra.PLAYER_TYPE", 0);
			bindService(aIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			// All filters add CATEGORY_DEFAULT, so a sender's intent must carry no category or
			// only that one to be delivered.
			IntentFilter filter = new IntentFilter("com.TalleLor.djmananaoffline.broadcast.STATE_CHANGED");
			filter.addAction("com.TalleLor.djmananaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.TalleLor.djmananaoffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.TalleLor.djmananaoffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.TalleLor.djmananaoffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.TalleLor.djmananaoffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.TalleLor.djmananaoffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.TalleLor.djmananaoffline.Audio575848.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.TalleLor.djmananaoffline.Audio575848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.TalleLor.djmananaoffline.Audio575848.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.TalleLor.djmananaoffline.Audio575848.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.TalleLor.djmananaoffline.Audio575848.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Skipped while the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Audio575848_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding follows bindRequested, which playTrack also sets when it binds.
		if (bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

}
