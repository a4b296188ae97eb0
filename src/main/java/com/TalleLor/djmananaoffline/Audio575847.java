/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService that it keeps in step with the local list. onCreate
 * either asks the playlist manager service for a saved or expanded list, or builds a static one
 * from resource arrays. PlaylistManagerReceiver installs a delivered list, hands it to the service
 * and refreshes the adapter. onStart binds the audio service and registers three local receivers,
 * and onStop saves the list, unbinds and unregisters them, so the two must stay paired. Playback
 * state flows back through AudioServiceReceiver broadcasts and a one-second progress poll, while
 * track-info dialogs, sound-setting permission chains and cache actions hang off the per-track
 * context menu.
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
import android.media.RingtoneManager;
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
 * Serves as the click listener for the transport and indicator buttons, and as the track-click and
 * context-menu listener for the playlist adapter. refreshAdapter passes this activity in those
 * roles when it first creates the adapter.
 */
public class Audio575847 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean testMode = true;

	// Activity state
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
	/**
	 * Background colour last applied to the control strip; it is overwritten only when the toolbar
	 * swatch reports a colour other than -1.
	 */
	private int toolbarColor;
	/**
	 * Contents of the track-info dialog. showTrackInfo fills these fields and onPrepareDialog
	 * reads them into dialog 2. They are also written to the saved instance state and read back in
	 * onCreate, so an open dialog can be rebuilt after recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Vertical offset of the track-info scroll view. onSaveInstanceState captures it while the
	 * dialog shows, onPrepareDialog restores it with a posted scrollTo, and each new result from
	 * showTrackInfo resets it to 0.
	 */
	int scrollY;
	private View trackInfoView;
	/**
	 * Item whose info lookup is in progress. The context menu sets it before opening dialog 3, and
	 * it is cleared when results arrive or the lookup is cancelled. It is parcelled into the saved
	 * state, so an interrupted lookup restarts after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task, if any. The progress dialog's cancel listener and onDestroy cancel
	 * it, and the playlist receivers reopen dialog 3 only while it is null.
	 */
	MetadataTask metadataTask;
	/**
	 * Compared with a live stream's URI in onPrepareDialog; a match skips the network fetch and
	 * shows an empty result instead. Saved and restored under the LastBad7Html key.
	 */
	volatile String lastBadHtml;
	/**
	 * Set when bindService is called in onStart or playTrackAt. onStop unbinds only while it is
	 * set, then clears it together with serviceBound, so it also keeps onStart from binding twice.
	 */
	private boolean serviceBinding;
	/**
	 * Requests that track 0 start on the next service connection or adapter refresh. onCreate
	 * clears it, and each consumer resets it after one use, whether or not playback started.
	 */
	private boolean reloadPending;
	/**
	 * True when the resource track list can be expanded by the playlist manager. It decides
	 * loading in onCreate, auto-saving in onStop and reloading in onRestart, and it is kept in the
	 * saved state.
	 */
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cache sync task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask syncTask;

	// Toolbar/Action bar
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh animation was requested before the menu item existed.
	 * onCreateOptionsMenu starts the animation once refreshMenuItem is found, and the flag is
	 * saved across recreation.
	 */
	private boolean refreshProgress;
	/**
	 * Whether the refresh menu item is kept in the options menu. It follows playlistExpandable.
	 */
	private boolean needRefresh;

	// UI state
	private Playlist playlist;
	/**
	 * True while the track-info dialog is meant to be open. Its OK and cancel handlers clear it,
	 * and it is saved so a recreated activity knows the dialog was showing.
	 */
	boolean showingTrackInfo;
	private SeekBar seekBar;
	private LocalBroadcastManager broadcastManager;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Last text put in the title view, kept apart from the view so it can be compared with the
	 * no_track string and saved across recreation.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Context and options menu features
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Resource id of the fallback share text, resolved once in onCreate; -1 means not yet
	 * resolved.
	 */
	int nowPlayingId = -1;
	private CacheCallback playlistSaver;
	private boolean retainingInstance;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist row waiting on a permission
	 * step; -1 in either field means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Re-read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast that showToast reuses, replacing its text for each new message.
	 */
	private Toast toast = null;

	/**
	 * Colours for the transport controls and for the shuffle and repeat indicators. These initial
	 * values apply until applyColorTheme replaces them.
	 */
	private int activeColor = -536870913;
	private int indicatorColor = -536870913;

	/**
	 * Set when the audio service binder arrives; cleared on disconnect and in onStop.
	 */
	private boolean serviceBound = false;
	private boolean serviceConnected = false;

	// Audio service connection
	private AudioService audioService;
	/**
	 * Binding callback for the audio service. Besides storing the instance, it reconciles the
	 * local playlist with the one the service holds, then acts on any pending autoplay or reload
	 * request.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			// Get service instance from binder
			ServiceBinder b = (ServiceBinder)binder;
			// The binder carries a reference to the service. Steps that use audioService below
			// check it for null first.
			audioService = (AudioService)b.serviceRef.get();
			serviceBound = true;
			// Refreshes the seek bar, times and title now that positions can be read from the
			// service.
			refreshPlaybackView();

			// Sync blink state if needed
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				// A paused track on this playlist resumes blinking the current-time text, as a
				// Paused broadcast would.
				AudioService.PlaybackState state = audioService.getPlaybackState();
				if (state == AudioService.PlaybackState.Paused)
				{
					// Blink current time text
					if (blinkRunner != null)
						blinkRunner.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				// An empty or missing service list takes the local one. When both hold the same
				// playlist, the local field switches to the service's object, so both sides see
				// later index and mode changes, and the adapter is pointed at it too.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// Set service playlist to local
					audioService.setPlaylist(playlist);
					// Each time the service receives a playlist from this activity, startIndex is
					// reset to 0 and autoplay is switched off. The same pair follows setPlaylist
					// in playTrackAt.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// Use service playlist locally
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					// Update adapter reference
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// A track index from the launching intent wins over reloadPending. Both are
				// cleared so that only one playTrackAt runs per connection. As in refreshAdapter,
				// playback starts only if the service is stopped, or paused on another playlist.
				boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// For example, with the service paused on another playlist and autoPlayTrack 2,
				// track 2 starts. With the service paused on this playlist, nothing starts, but
				// both requests are still cleared.
				if (autoPlayTrack >= 0)
				{
					if (mayPlay)
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					reloadPending = false;
				} else if (reloadPending)
				{
					if (mayPlay)
						playTrackAt(0);
					reloadPending = false;
				}
			}

			// Update toggle buttons
			updateShuffleIcon(getShuffleMode());
			// Both indicators are redrawn from the stored preferences, which getShuffleMode and
			// getRepeatMode read before any playlist or service value.
			updateRepeatIcon(getRepeatMode());
		}

		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};
	private AudioCacheService cacheService;
	/**
	 * Binding callback for the cache service. It stores the instance, marks it bound and prepares
	 * the cache records.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			ServiceBinder b = (ServiceBinder)binder;
			cacheService = (AudioCacheService)b.serviceRef.get();
			cacheBound = true;

			// Order matters: the shared cache file is made current before the activity's own cache
			// file is loaded and merged.
			cacheService.switchCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio575847_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			// playlistSaver is dropped together with the connection.
			playlistSaver = null;
		}
	};

	// UI Handler
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable()
	{
		// Each tick alternates the current-time text between visible and invisible. run applies
		// blinkVisible and then flips it, so a sequence starting from false hides the text first
		// and shows it on the next tick.
		public final void run()
		{
			// Blink text by toggling visibility
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility((blinkVisible == true) ? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	private final Handler uiHandler = new Handler();
	private boolean cacheBound;
	private int rotation = -1;
	/**
	 * Row index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
	 * once, by refreshAdapter or onServiceConnected, whichever finds both playlist and service
	 * ready.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Polls the service for the playback position. Each run updates the seek bar and time text,
	 * then reposts itself after 1000 ms only if the service is still playing, so the loop ends by
	 * itself when playback stops.
	 */
	private Runnable progressRunner = new Runnable()
	{
		public final void run()
		{
			// Set seekbar to current audio position
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getCurrentPosition();
					// -1 means the service has no position; the time text falls back to 0:00.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					} else
					{
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					// Check if we're still playing
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunner, 1000);
				}
			}
		}
	};

	/**
	 * Formats share text for an item. A nonempty title gets a parenthesised, comma-separated list
	 * of whichever of album, artist and year are present, in that order, and a remote item then
	 * gets its URI appended after a space. Title T with album A and artist R gives "T (A, R)";
	 * with only year Y it gives "T (Y)". The result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear)
				{
					StringBuilder sb = new StringBuilder();
					sb.append(title);
					sb.append(" (");

					if (hasAlbum)
					{
						sb.append(album);
						if (hasArtist)
						{
							sb.append(", ");
							sb.append(artist);
						}
						if (hasYear)
						{
							sb.append(", ");
							sb.append(year);
						}
					} else if (hasArtist)
					{
						sb.append(artist);
						if (hasYear)
						{
							sb.append(", ");
							sb.append(year);
						}
					} else if (hasYear)
					{
						sb.append(year);
					}

					sb.append(")");
					title = sb.toString();
				}

				if (item.isRemote() == true)
				{
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}

				nowPlayingText = title;
			} else
			{
				// Without a title the URI stands in. An item with neither title nor URI passes an
				// empty argument to the format string.
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					nowPlayingText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Sets a ringtone, notification or alarm sound once WRITE_SETTINGS is available. code 1, 2 and
	 * 3 select ringtone, notification and alarm, and code doubles as the permission request code.
	 */
	private void setSoundWithPermission(int code, int position)
	{
		// The request is recorded first, so onRequestPermissionsResult and the rationale dialog
		// can find the type and row after the asynchronous permission step.
		pendingRequestCode = code;
		pendingTrackIndex = position;
		// The check here is for WRITE_EXTERNAL_STORAGE. WRITE_SETTINGS is handled earlier, through
		// canWriteSystemSettings in onContextItemSelected.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Request permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show explanation
				String prompt = getString(R.string.file_save_permission_request);
				// When the system says a rationale should be shown, a confirm dialog explains
				// first. OK requests the permission with the pending code; Cancel, any other
				// button or dismissal clears both pending fields.
				showConfirmDialog(prompt, new DialogInterface.OnClickListener()
				{
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio575847.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else
			{
				// Without a rationale the request goes out at once. code doubles as the request
				// code, so the result arrives in the matching case 1 to 3 of
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
			}
			// Returning here leaves the pending fields set for the permission callback to use.
			return;
		}

		// Permission already available
		switch (code)
		{
		// With the permission already held, the sound is set immediately and the pending fields
		// are cleared; a code other than 1 to 3 only clears them.
		case 1:
			startSetSound(position, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			startSetSound(position, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			startSetSound(position, RingtoneManager.TYPE_ALARM);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. maxAge is in
	 * milliseconds; callers pass one day (1 × 24 × 60 × 60 × 1000 = 86,400,000) or 0.
	 * PlaylistManagerReceiver handles the LOADED and NOT_LOADED results, and NOT_LOADED falls back
	 * to an expand.
	 */
	private void startPlaylistLoad(long maxAge)
	{
		Intent intent = new Intent("com.TalleLor.djmananaoffline.Audio575847.PlaylistManager.action.LOAD", null, this,
				Audio575847_PlaylistManager.class);
		intent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME", "Audio575847_playlist.json");
		intent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * Receives a lookup result and posts all dialog work to the UI handler. The task and pending
	 * item are cleared first, so a later recreation does not restart a finished lookup.
	 */
	private void showTrackInfo(final AudioItem item, final TrackResult info)
	{
		metadataTask = null;
		pendingItem = null;

		// Use UI handler to show data
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				public final void run()
				{
					// Remove progress dialog
					removeDialog(3);

					// Show results
					String shoutcast;
					// Only a real result adds the stream block; null or the shared empty result
					// leaves the plain item title and an empty block. For item title T and song
					// title S, the dialog title is T, a blank line, then S.
					if (info != null && info != TrackResult.empty())
					{
						String separator = System.getProperty("line.separator");

						String title2 = info.getSongTitle();
						if (title2.length() > 0)
						{
							trackTitle = item.title + separator + separator
									+ info.getSongTitle();
						} else
						{
							trackTitle = item.title;
						}

						StringBuilder sb = new StringBuilder();
						// A nonzero online value reads as online. The listener counts, peak,
						// maximum and bitrate each follow on their own line.
						sb.append(getString(info.online != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline));

						sb.append(separator);
						sb.append(getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners));

						sb.append(separator);
						sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));

						sb.append(separator);
						sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));

						sb.append(separator);
						sb.append(getString(R.string.metadata_bitrate, info.bitrate));

						shoutcast = sb.toString();
					} else
					{
						trackTitle = item.title;
						shoutcast = "";
					}

					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// their rows. The description comes from the item.
					trackShoutcast = shoutcast;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;

					// Set current scroll offset to zero
					scrollY = 0;

					// showingTrackInfo is set before showDialog(2) because onPrepareDialog fills
					// the dialog only while it is true.
					showingTrackInfo = true;
					showDialog(2);

					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and the service's playlist, redraws the list
	 * and icon, stores the mode under PLAYLIST_MODE in the shared audio preferences, and toasts if
	 * text is given. Choosing SHUFFLE reshuffles every time it is applied, even if the mode was
	 * already SHUFFLE.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toast)
	{
		// Update local playlist if created
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		// Update service playlist if available
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is shuffled only when there is no local list or it does not
				// match the local one.
				if (playlist == null || (servicePlaylist.matches(playlist) == false))
					servicePlaylist.shuffle();
			}
		}

		// Update UI
		if (recyclerView.getAdapter() != null)
			recyclerView.getAdapter().notifyDataSetChanged();
		updateShuffleIcon(mode);

		// Save mode
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();
			if (e != null)
			{
				// From here on getShuffleMode returns this value, since it reads the preference
				// before any playlist or service.
				e.putString("PLAYLIST_MODE", mode.name());
				e.commit();
			}
		}

		// Show toaster
		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	/**
	 * SHUFFLE only changes the tint to the active colour. SEQUENTIAL and any other mode set the
	 * plain shuffle drawable in the indicator colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (mode)
			{
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));

				button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat drawable in the indicator colour. ONE_TRACK
	 * switches to the repeat-one drawable and ALL_TRACKS to the plain one, both tinted with the
	 * active colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			switch (mode)
			{
			case OFF:
				button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Unlike shuffle, repeat reaches the service through its setRepeatMode method rather than its
	 * playlist field. The local playlist, the icon and the REPEAT_MODE preference follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast)
	{
		// Set player repeat mode
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		// Update local playlist if created
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		// Update UI
		updateRepeatIcon(mode);

		// Save mode
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();
			if (e != null)
			{
				e.putString("REPEAT_MODE", mode.name());
				e.commit();
			}
		}

		// Show toaster
		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	/**
	 * Both buttons share confirmListener, which tells them apart by its which argument. A
	 * dismissal without a button goes to cancelListener instead.
	 */
	private void showConfirmDialog(String prompt,
			DialogInterface.OnClickListener confirmListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, confirmListener)
		.setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * A true show displays pause and hides play; false does the reverse. show is forced to false
	 * when the service does not hold this activity's playlist, so playback of another list never
	 * shows as playing here.
	 */
	private void updatePlayPauseVisibility(boolean show)
	{
		// Sanity check
		show = show && isCurrentPlaylistPlaying();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (show)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (show)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only for a non-null string that differs from lastBadHtml. A null string counts as not
	 * different, so a null URI also skips the fetch.
	 */
	private boolean isDifferentFromLastHtml(String html)
	{
		boolean differentHtml = (html != null && html.equals(lastBadHtml) == false);
		return differentHtml;
	}

	// The track-info helpers MetadataDownloadListener, TrackInfoLoadedCallback and
	// ShowTrackInfoRunnable call these.
	static void showTrackInfo(Audio575847 activity, AudioItem item, TrackResult result)
	{
		activity.showTrackInfo(item, result);
	}

	/**
	 * Each helper takes the activity as an argument so the track-info helper classes can reach its
	 * members.
	 */
	static void resetTrackInfoScroll(Audio575847 activity)
	{
		activity.scrollY = 0;
	}

	static void clearTrackInfoTask(Audio575847 activity)
	{
		activity.metadataTask = null;
	}

	static void clearPendingInfoItem(Audio575847 activity)
	{
		activity.pendingItem = null;
	}

	/**
	 * First step of the sound chain when system settings are not writable. OK opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult continues
	 * from there. Any other choice, or a dismissal, clears the pending fields.
	 */
	private void requestWriteSettingsPermission(int code, int position)
	{
		pendingRequestCode = code;
		pendingTrackIndex = position;

		// Show explanation
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:"
									+ getPackageName()));
							startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	// Make the service use the new playlist, keeping the current track position
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a bound service or a new playlist. Unless the early return below
		// fires, the service always ends up holding newPlaylist with startIndex reset to 0.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// When the service holds an object other than the local list but the same playlist
				// as newPlaylist, its current track is carried over. A service list for a
				// different playlist ends the sync and leaves the service untouched.
				if (servicePlaylist.matches(playlist) == false)
				{
					if (servicePlaylist.isSamePlaylist(newPlaylist) == false)
						return;

					// The service's own index is kept while it still points at the item the
					// service is playing. Otherwise that item is looked up in newPlaylist, first
					// as an item, then by URI. For example, a playing URI that moves from row 4 to
					// row 2 in a refreshed list gives index 2.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false)
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOf(currentItem.uri);
						} else
						{
							index = -1;
						}
					}
					// An index of -1 or out of range leaves newPlaylist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The playback state is copied whenever the service had a list, whichever branch
				// ran.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Ignores null or empty text. Creates the shared Toast on first use, then sets the text and
	 * shows it.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Sets activeColor from the given colour, or from the toolbar theme's title colour when given
	 * -1; without a toolbar theme attribute, -1 leaves activeColor as it was. indicatorColor
	 * starts as activeColor and, with a toolbar theme, becomes the theme's inactive variant of it.
	 * Every control found is then tinted.
	 */
	private void applyColorTheme(int vibrantColor)
	{
		// Get active color from toolbar if not set
		if (vibrantColor == -1)
		{
			int darkThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			boolean darkTheme = (darkThemeId != 0);
			if (darkTheme)
			{
				activeColor = ThemeUtils.getTitleColor(ThemeUtils.getThemeContext(this,
						darkThemeId));
			}
		} else
		{
			activeColor = vibrantColor;
		}

		// Set indicator states
		indicatorColor = activeColor;
		int darkThemeId = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		boolean darkTheme = (darkThemeId != 0);
		if (darkTheme)
		{
			indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeContext(this,
					darkThemeId), activeColor);
		}

		// Apply colors
		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null)
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.pause);
		if (image != null)
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(activeColor);
		text = (TextView)findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(activeColor);
		image = (ImageView)findViewById(R.id.prev);
		if (image != null)
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.next);
		if (image != null)
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.indicator_shuffle);
		if (image != null)
			image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null)
			image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		text = (TextView)findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(activeColor);
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the row is
	 * valid, that the item is not a live stream, and, for ringtones only, that the device has
	 * telephony. Each failure shows a long toast and returns. Success starts SetRingtoneService
	 * with the item, the playlist folder and the RingtoneManager type.
	 */
	private void startSetSound(int trackPosition, int type)
	{
		// Check for external storage
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false)
		{
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// Sanity check
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
			.show();
			return;
		}

		// Get item
		AudioItem item = null;
		if (playlist.isValidIndex(trackPosition))
			item = playlist.getItem(trackPosition);
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		// Check stream type
		if (item.type.isLiveStream())
		{
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// Check phone if setting ringtone
		if (isPhoneCapable() == false && type == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		// Set ringtone in service
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.TalleLor.djmananaoffline.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.TalleLor.djmananaoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.TalleLor.djmananaoffline.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Makes position the local playlist's current index, hands the list to the service, and starts
	 * it with a play intent carrying TRACK_INDEX. The item is read through the adapter, so a row
	 * the adapter cannot resolve changes only the playlist index.
	 */
	private void playTrackAt(int position)
	{
		// Set current track
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(position) : null);
		if (item != null && audioService != null)
		{
			// Update service playlist
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// Start player
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.TalleLor.djmananaoffline.extra.TRACK_INDEX", position);
			startService(intent);

			// Reset title info and refresh UI
			trackTitleView = null;

			// trackTitleView was cleared so setTrackTitle looks the view up again. If not bound
			// yet, the play intent is also used to bind, and onServiceConnected refreshes the
			// view; otherwise the view is refreshed now.
			if (serviceBound == false)
			{
				// Start and bind to service
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else
			{
				// Force UI refresh
				refreshPlaybackView();
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		String eventName = ("Audio".toLowerCase() + "_event");

		return eventName;
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other type throws
	 * IllegalArgumentException, so callers must pass one of the three sound types.
	 */
	private String getSoundTypeName(int type)
	{
		// Get string id
		int id;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;

		default:
			throw new java.lang.IllegalArgumentException("Invalid type: "
					+ type);
		}

		return getString(id);
	}

	/**
	 * Stores the text in statusText before touching the view, so the value survives even when the
	 * view is not found. The view is looked up once and cached.
	 */
	private void setTrackTitle(String text)
	{
		// Store status text
		statusText = text;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Builds a playlist with the stored shuffle and repeat modes and this class name as its id,
	 * and hands it to the playlist manager before sending EXPAND with the resource array ids and a
	 * request to save the result as JSON. The refresh animation runs until PLAYLIST_EXPANDED, an
	 * ERROR_EXPANDING status or onStop stops it.
	 */
	private void startPlaylistExpand()
	{
		// Start with intent to expand
		Intent intent = new Intent("com.TalleLor.djmananaoffline.Audio575847.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio575847_PlaylistManager.class);

		// Build the playlist to expand
		String playlistLocalPath = "Audio575847/playlist_1016404_417767_575847";

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = playlistLocalPath;
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Playlist currentPlaylist = expander.build();
		Audio575847_PlaylistManager.setCurrentPlaylist(currentPlaylist);

		// Complete intent
		intent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio575847_track_files);
		intent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio575847_track_titles);
		intent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio575847_track_descriptions);
		intent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio575847_track_types);
		intent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME", "Audio575847_playlist.json");
		intent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Start refresh progress on toolbar
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, otherwise swaps its playlist, then scrolls to the row
	 * saved under listIndex (default 0). With a service bound, a pending autoplay index or reload
	 * request starts playback only when the service is stopped or paused on a different playlist,
	 * and both requests are cleared.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			// Create adapter
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio575847));
		} else
		{
			// Update adapter playlist
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Set list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Play if needed
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

				// Start player if not set up for playback
				boolean isStopped = audioService.isStopped();
				boolean isPaused = audioService.isPaused();
				if (isStopped || (isPaused && isSame == false))
					playTrackAt(autoPlayTrack);

				autoPlayTrack = -1;
				reloadPending = false;
			} else if (reloadPending)
			{
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

				// Start player if not set up for playback
				boolean isStopped = audioService.isStopped();
				boolean isPaused = audioService.isPaused();
				if (isStopped || (isPaused && isSame == false))
					playTrackAt(0);

				reloadPending = false;
			}
		}
	}

	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE. List position and playback
	 * state go to this activity's own getPreferences file instead.
	 */
	private SharedPreferences getAudioPreferences()
	{
		SharedPreferences prefs = getSharedPreferences(
				"com.TalleLor.djmananaoffline.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	/**
	 * The stored preference wins, with OFF as its default; the playlist, then the service, then
	 * OFF are consulted only when no preferences object exists. valueOf throws
	 * IllegalArgumentException for a stored name that matches no constant.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));

		// Use mode from current playlist
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			} else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			} else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same lookup order as getRepeatMode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		// Use mode from current playlist
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			} else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			} else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * playback state name and current index when a playlist exists. Called from onPause and before
	 * a manual refresh; refreshAdapter restores the row.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// Store current playlist position
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
				position = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor e = prefs.edit();
				if (e != null)
				{
					e.putInt("listIndex", position);
					if (playlist != null)
					{
						e.putString("playerState", playlist.playbackState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}
					e.commit();
				}
			}
		}
	}

	/**
	 * True when the service is bound and holds the same playlist as the local one, whether or not
	 * audio is actually playing.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		boolean result = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		return result;
	}

	/**
	 * Before Android 6.0 (API 23) there is no runtime write-settings grant, so this returns true
	 * there.
	 */
	private boolean canWriteSystemSettings()
	{
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWriteSettings = Settings.System.canWrite(this);
		return canWriteSettings;
	}

	/**
	 * A missing telephony service counts as capable; only a reported phone type of NONE rules
	 * ringtones out.
	 */
	private boolean isPhoneCapable()
	{
		TelephonyManager telephony = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		boolean capable = (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return capable;
	}

	/**
	 * Before the options menu exists, only refreshProgress is set, and onCreateOptionsMenu starts
	 * the animation later.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgress = false;
		} else
		{
			refreshProgress = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshProgress = false;
	}

	/**
	 * Redraws the control strip from the service. For this activity's playlist it sets the seek
	 * range from the duration, pulls title, position and total time, restarts the one-second poll
	 * while playing, and installs a seek listener. Otherwise it disables the seek bar, zeros the
	 * times, shows no_track, stops blinking and redraws the list. Nothing happens if the layout
	 * has no seek bar.
	 */
	private void refreshPlaybackView()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Pull position from service
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// Update status text if info has arrived
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track)))
					{
						// The service title replaces the shown one only when nothing meaningful is
						// shown yet: no view cached, no text, or the no_track placeholder.
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Get current time from service
					int pos = audioService.getCurrentPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					} else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalTimeMillisecs = audioService.getDuration();
					if (totalTimeMillisecs != -1)
						setTotalTimeText(TimeFormat.format(totalTimeMillisecs));
					else
						setTotalTimeText("0:00");

					// Check if we're still playing
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunner, 1000);
				} else
				{
					seekBar.setProgress(0);
				}

				// Set up seekbar touch changes
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					// Seeks only for user drags, and only while the service holds this playlist.
					// The time label follows the thumb whenever the service is bound.
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isCurrentPlaylistPlaying())
								{
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}

					public final void onStartTrackingTouch(SeekBar seekBar)
					{

					}

					public final void onStopTrackingTouch(SeekBar seekBar)
					{

					}
				});

				// Set play/pause buttons
				updatePlayPauseVisibility(audioService.isPlaying());
			} else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseVisibility(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				// Stop blinking
				stopBlinking();

				// Refresh adapter
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Hands the current playlist to the manager and sends SAVE for the JSON file. The receiver
	 * takes no action on PLAYLIST_SAVED or an ERROR_SAVING status.
	 */
	private void savePlaylistToFile()
	{
		// Use service to save playlist
		Intent intent = new Intent("com.TalleLor.djmananaoffline.Audio575847.PlaylistManager.action.SAVE", null, this,
				Audio575847_PlaylistManager.class);
		intent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME", "Audio575847_playlist.json");
		Audio575847_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stops the timer and forces the time text visible, so it is not left hidden mid-blink.
	 * Skipped when the time view has not been looked up.
	 */
	private void stopBlinking()
	{
		// Stop blinking
		if (blinkRunner != null)
		{
			if (currentTimeView != null)
			{
				blinkRunner.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		String title = getString(R.string.Audio575847_activity_title);

		return title;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		String type = "Audio";

		return type;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		String[] parentClassNames = this.getResources().getStringArray(R.array.activity_000_classes);

		return parentClassNames;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Background pass that reconciles cache records with the files on disk for each playlist item.
	 * doInBackground reads the playlist and both services through activity, so that field must be
	 * set before execute. A true result means at least one record changed, and onPostExecute then
	 * redraws the list unless the task was cancelled.
	 */
	class CacheSyncTask extends AsyncTask
	{
		Audio575847 activity;

		protected final void onCancelled()
		{
		}

		protected final Object doInBackground(Object[] params)
		{
			boolean playlistChanged = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				// Get relevant settings
				boolean isCacheEnabled = CacheSettings.isCacheEnabled();
				boolean isAutoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				// Check if this is the current playlist
				if (activity.audioService != null)
				{
					// For the playlist the service holds, rows are compared with its current item;
					// otherwise an empty item is used, so no row counts as current.
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					AudioItem currentItem = null;
					if (isCurrentPlaylist)
						currentItem = activity.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();

					// Sync current playlist
					int playlistCount = activity.playlist.size();
					for (int i = 0; i < playlistCount; i++)
					{
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							// Request available cache item
							if (activity.cacheService.isTracked(uri) == true)
							{
								CacheItem cacheItem = activity.cacheService.getItemInfo(uri);
								boolean isItemDownloaded = false;
								boolean isInCache = false;
								// A record marked available loses the mark when caching is off, it
								// has no file name, or its file is gone.
								if (cacheItem.available == true)
								{
									// Get state
									isItemDownloaded = (isCacheEnabled && activity.cacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());
									if (isItemDownloaded == false)
									{
										// Remove bookmark to cached file
										activity.cacheService.setItemAvailable(uri, false);
										playlistChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Get state
									isInCache = (isCacheEnabled && activity.cacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());
									// A DOWNLOADED record without the available mark gets it back
									// when its file exists, or is reset to NONE when it does not;
									// either way the list is redrawn.
									if (isInCache == true)
									{
										// Set bookmark to cached file
										activity.cacheService.setItemAvailable(uri, true);
									} else
									{
										// Clear state
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									playlistChanged = true;
								}

								// Start queued items
								CacheItem.CacheState state = cacheItem.state;
								// The state read before the updates above decides the next step.
								// QUEUED remote, non-live items are downloaded when auto-download
								// is on, and PLAYING or STREAMING records of any item other than
								// the service's current one become STOPPED.
								if (isAutoDownloadEnabled && state == CacheItem.CacheState.QUEUED)
								{
									// Enqueue download item
									if (item.isRemote() == true
											&& item.type.isLiveStream() == false)
									{
										activity.cacheService.requestDownload(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
								{
									if (isCurrentPlaylist && isCurrentItem)
									{
										// Track is playing or streaming
									} else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										playlistChanged = true;
									}
								}
							}

							// Skip if not the current playing track and
							// playlist
							if (isCurrentPlaylist == false || isCurrentItem == false)
								continue;

							// Update current track cache state
							CacheItem.CacheState state = null;
							// Only the current item of the service's playlist gets this far. Its
							// record is set to STREAMING, PLAYING or PAUSED to match the service;
							// a stopped service leaves it untouched.
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									state = CacheItem.CacheState.STREAMING;
								} else
								{
									state = CacheItem.CacheState.PLAYING;
								}
							} else if (activity.audioService.isPaused())
							{
								state = CacheItem.CacheState.PAUSED;
							} else
							{
								continue;
							}

							activity.cacheService.setItemStatus(uri, state);
							playlistChanged = true;
						}
					}
				} else
				{
					// Sync non-playing playlist
					int playlistCount = activity.playlist.size();
					// Without a bound service only the file checks run: no play states change and
					// no downloads start.
					for (int i = 0; i < playlistCount; i++)
					{
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;

							// Request available cache item
							if (activity.cacheService.isTracked(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItemInfo(uri);
								if (cacheItem.available == true)
								{
									// Get state
									boolean isItemDownloaded = (isCacheEnabled && activity.cacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());
									if (isItemDownloaded == false)
									{
										// Remove bookmark to cached file
										activity.cacheService.setItemAvailable(uri, false);
										playlistChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Get state
									boolean isInCache = (isCacheEnabled && activity.cacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());
									if (isInCache)
									{
										// Set bookmark to cached file
										activity.cacheService.setItemAvailable(uri, true);
									} else
									{
										// Clear state
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									playlistChanged = true;
								}
							}
						}
					}
				}
			}

			// Boxed because the raw AsyncTask signature passes results as Object.
			return new Boolean(playlistChanged);
		}

		/**
		 * A cancelled task or an unchanged cache leaves the list as it is.
		 */
		protected final void onPostExecute(Object result)
		{
			boolean boolResult = ((Boolean)result).booleanValue();

			// Check if task was cancelled or result is not valid
			if (isCancelled() == false && boolResult == true)
			{
				// Refresh the adapter
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Negative positions are ignored; any other tap plays that row.
	 */
	@Override
	public final void onTrackClick(int position)
	{
		// Sanity check
		if (position < 0)
			return;

		playTrackAt(position);

		// Handle named action
		String eventName = getEventName();
		String actionName = getActivityTitleForAnalytics();
	}

	/**
	 * Each menu item's id carries the row position and its group id the action: 6 track info, 1
	 * ringtone (phone-capable devices only), 2 notification, 3 alarm, 4 share.
	 * onContextItemSelected reads both back. Invalid rows get no items.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Build track context menu
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				// Add track info menu item
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Add set sound menu item for ringtone if phone capable
			if (ringtoneEnabled && isPhoneCapable())
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);

			// Add set sound menu item for notification
			if (notificationEnabled)
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);

			// Add set sound menu item for alarm
			if (alarmEnabled)
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);

			// Add share menu item
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Request code 50 is the return from the write-settings screen. If access is now granted, the
	 * stored sound request moves on to the storage permission step; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case 50:
			// Re-run permission for file storage
			if (canWriteSystemSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					setSoundWithPermission(pendingRequestCode,
							pendingTrackIndex);
			} else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the transport and indicator buttons. Play hands the local playlist to the service
	 * and starts its current index, or 0 without a playlist. Prev and next go to the service only
	 * when it holds this playlist; otherwise they move the local index and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		// Sanity check
		if (view == null)
			return;

		Intent intent;
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Update service playlist
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				// Start player
				intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				// PLAYER_TYPE 0 is the same value that onStart sends.
				int currentTrack = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.TalleLor.djmananaoffline.extra.TRACK_INDEX", currentTrack);
				intent.putExtra("com.TalleLor.djmananaoffline.extra.PLAYER_TYPE", 0);
				startService(intent);

				String eventName = getEventName();
				String actionName = getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				// Pause player
				intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				// Stop player
				intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev)
		{
			if (isCurrentPlaylistPlaying())
			{
				// Start service with previous intent
				intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else
			{
				// Move to previous item
				if (playlist != null)
				{
					playlist.previous();

					// Refresh adapter
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{
				// Start service with next intent
				intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else
			{
				// Move to next item
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					// Refresh adapter
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between its two modes with a toast each way.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	/**
	 * The group id picks the action and the item id is the playlist row. A break from any case
	 * falls through to the final return true, so every known group reports the selection as
	 * consumed; only item id -1 and unknown groups reach the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		Intent intent;
		int groupId = item.getGroupId();
		switch (groupId)
		{
		case 1:
			// When system settings are not writable, that grant is requested first. Otherwise
			// setSoundWithPermission checks storage access and then sets the sound.
			if (ringtoneEnabled)
			{
				if (canWriteSystemSettings())
					setSoundWithPermission(1, position);
				else
					requestWriteSettingsPermission(1,
							position);
				return true;
			}
			break;

		case 2:
			if (notificationEnabled)
			{
				if (canWriteSystemSettings())
					setSoundWithPermission(2,
							position);
				else
					requestWriteSettingsPermission(
							2, position);
				return true;
			}
			break;

		case 3:
			if (alarmEnabled)
			{
				if (canWriteSystemSettings())
					setSoundWithPermission(3, position);
				else
					requestWriteSettingsPermission(3,
							position);
				return true;
			}
			break;

		case 4:
			if (shareEnabled)
			{
				// Sanity check
				String shareText;
				intent = null;
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(position);
					if (currentItem != null)
					{
						shareText = buildNowPlayingText(currentItem);
						// An empty result falls back to the default text chosen in onCreate.
						if (shareText.length() == 0)
						{
							String sourceText = NowPlayingText.getText(this,
									nowPlayingId);
							shareText = getString(R.string.listening_to,
									sourceText);
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else
					{
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null)
				{
					startActivity(intent);
					return true;
				}
			}
			break;

		case 6:
			if (playlist != null)
			{
				AudioItem currentItem = playlist.getItem(position);
				if (currentItem != null)
				{
					currentItem.type.isLiveStream();

					// Get track information
					Audio575847.this.pendingItem = currentItem;
					// Dialog 3 is the progress dialog, and its onPrepareDialog step starts the
					// lookup for this pending item.
					Audio575847.this.showDialog(3);
				}
			}
			return true;

		// Downloads a remote, non-live item and plays it afterwards. The play intent carries the
		// track index, the playlist id, the manager's action prefix, an optional title and a
		// pending intent that reloads the saved playlist.
		case 11:
			if (playlist != null)
			{
				AudioItem currentItem = playlist.getItem(position);
				if (currentItem == null || currentItem.isRemote() == false
						|| currentItem.type.isLiveStream() == true)
				{
					break;
				}

				// Create autoplay intent
				String title = currentItem.title;
				// IdGenerator supplies a fresh request code for each PendingIntent, so they do not
				// match earlier ones built from equal intents.
				int requestCode = IdGenerator.next();
				intent = new Intent("com.TalleLor.djmananaoffline.audio.action.PLAY", null,
						this, AudioService.class);
				intent.putExtra("com.TalleLor.djmananaoffline.extra.TRACK_INDEX", position);
				intent.putExtra("com.TalleLor.djmananaoffline.extra.PLAYER_TYPE", 0);
				if (playlist != null)
					intent.putExtra("com.TalleLor.djmananaoffline.extra.PLAYLIST_ID", playlist.id);
				intent.putExtra("com.TalleLor.djmananaoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio575847_PlaylistManager.getActionPrefix());
				if (title != null && title.isEmpty() == false)
					intent.putExtra("com.TalleLor.djmananaoffline.extra.TITLE", title);

				// Pass intent to reload playlist
				Intent reloadIntent = Audio575847_PlaylistManager.createLoadIntent(this,
						"Audio575847_playlist.json");
				PendingIntent reloadPendingIntent = PendingIntent.getService(this,
						IdGenerator.next(), reloadIntent, 0);
				intent.putExtra("com.TalleLor.djmananaoffline.extra.PLAYLIST_LOAD_INTENT", reloadPendingIntent);

				// Wrap autoplay intent into pending intent
				PendingIntent autoplayIntent = PendingIntent.getService(this,
						requestCode, intent, 0);
				if (autoplayIntent != null)
				{
					// Use service to enqueue download intent
					if (cacheService != null)
					{
						// A bound cache service takes the request directly. Otherwise a DOWNLOAD
						// intent starts the service with the same autoplay pending intent.
						cacheService.startDownload(currentItem.uri,
								false, true, autoplayIntent);
					} else
					{
						intent = new Intent("com.TalleLor.djmananaoffline.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.TalleLor.djmananaoffline.extra.FROM_URI",
								currentItem.uri);
						intent.putExtra("com.TalleLor.djmananaoffline.extra.AUTOPLAY", true);
						intent.putExtra(
								"com.TalleLor.djmananaoffline.extra.AUTOPLAY_INTENT",
								autoplayIntent);
						startService(intent);
					}

					// Handle named action
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				} else
				{
					Toast.makeText(this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					return true;
				}
			}
			break;

		// Queues a download without autoplay, for remote, non-live items only, directly or through
		// a DOWNLOAD intent.
		case 12:
			if (playlist != null)
			{
				AudioItem currentItem = playlist.getItem(position);
				if (currentItem == null || currentItem.isRemote() == false
						|| currentItem.type.isLiveStream() == true)
				{
					break;
				}

				// Use service to enqueue download request, make sure service is
				// running
				if (cacheService != null)
				{
					cacheService.requestDownload(currentItem.uri);
					return true;
				} else
				{
					intent = new Intent("com.TalleLor.djmananaoffline.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.TalleLor.djmananaoffline.extra.FROM_URI", currentItem.uri);
					intent.putExtra("com.TalleLor.djmananaoffline.extra.AUTOPLAY", false);
					startService(intent);
					return true;
				}
			}
			break;

		case 13:
			if (playlist != null && cacheService != null)
			{
				AudioItem currentItem = playlist.getItem(position);
				if (currentItem != null)
				{
					cacheService.cancelDownload(currentItem.uri);
					return true;
				}
			}
			break;

		// Groups 14 and 15 both play the row.
		case 14:
		case 15:
			playTrackAt(position);

			// Handle named action
			getEventName();
			getActivityTitleForAnalytics();
			return true;

		// Pause, and stop in group 17, act only when the row is the current track of the playlist
		// the service holds.
		case 16:
			if (audioService != null && playlist != null)
			{
				// Check if item is the current track of the service
				boolean isCurrentPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean isCurrentItem = isCurrentPlaylist && playlist.isCurrentIndex(position);
				if (isCurrentItem)
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					// Pause player
					intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
					return true;
				}
			}
			break;

		case 17:
			if (audioService != null && playlist != null)
			{
				// Check if item is the current track of the service
				boolean isCurrentPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean isCurrentItem = isCurrentPlaylist && playlist.isCurrentIndex(position);
				if (isCurrentItem)
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					// Stop player
					intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
					return true;
				}
			}
			break;

		// Restart seeks a current track to 0 and resets the stored progress for the row's URI to
		// 0. A non-current row only gets its progress reset, which needs the bound cache service.
		case 18:
			if (audioService != null && playlist != null)
			{
				// Check if item is the current track of the service
				boolean isCommitted = false;

				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrentItem = (isCurrentPlaylist && playlist.isCurrentIndex(position));
				if (isCurrentItem)
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					isCommitted = true;

					// Update the item's last play position
					if (cacheService != null)
					{
						cacheService.setItemProgress(
								playlist.getItemUri(position), 0);
					}
				} else if (cacheService != null)
				{
					// Update the item's last play position
					cacheService.setItemProgress(
							playlist.getItemUri(position), 0);
					isCommitted = true;
				}

				// The list is redrawn only after a change; without an adapter the case breaks out
				// and still returns true.
				if (isCommitted == true)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;

		// Deletes the cached file through the bound cache service, or starts the service with a
		// DELETE intent.
		case 19:
			if (playlist != null)
			{
				AudioItem currentItem = playlist.getItem(position);
				if (currentItem != null)
				{
					if (cacheService != null)
					{
						cacheService.deleteItem(currentItem.uri);
						return true;
					} else
					{
						// Use service to enqueue delete request, make sure
						// service is running
						intent = new Intent("com.TalleLor.djmananaoffline.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.TalleLor.djmananaoffline.extra.FROM_URI", currentItem.uri);
						startService(intent);
						return true;
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set toolbar title
		setToolbarTitle(R.string.Audio575847_activity_title);

		// Set up music player view stub
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		// The control strip is inflated from a stub; if inflation returns nothing, the stub is
		// hidden.
		if (controls != null)
		{
			controls.setLayoutResource(R.layout.music_controls);
			// -1 leaves the inflated root with its own id, which onToolbarSwatchReady looks up.
			controls.setInflatedId(-1);
			View music_controls = controls.inflate();
			if (music_controls == null)
				controls.setVisibility(View.GONE);
		}

		// Register for callbacks
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// Use a linear layout manager
		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// refreshAdapter and savePlaybackState read and set list positions through this layout
		// manager.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);

		// Resolve id of the fallback share text
		if (nowPlayingId == -1)
		{
			nowPlayingId = NowPlayingText.getDefaultId(this);
		}

		// Check if activity was started with saved state
		boolean gettingInfo = false;
		// Restores dialog, title and refresh state. An open dialog or a saved pending item marks
		// info as needed, which changes the playlist load below.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingInfo = showingTrackInfo;

			// lastBadHtml and pendingItem survive rotation. A saved pendingItem means a track info
			// fetch was interrupted.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				gettingInfo = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState
					.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Reset UI
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intentMessage = getIntent();
		// An AutoPlayTrack extra of 0 or more is played once both playlist and service are ready.
		if (intentMessage != null)
		{
			// Auto play track at intent index
			autoPlayTrack = intentMessage.getIntExtra("AutoPlayTrack", -1);

			intentMessage.getBooleanExtra("fromNotification", false);
		}

		// Remove refresh flag
		reloadPending = false;

		// Load or build the local playlist
		if (Audio575847_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			// When the manager is not already loading or expanding, an expandable playlist is
			// loaded from file and a static one is built from the resource arrays at once.
			// Otherwise the manager's result arrives through PlaylistManagerReceiver, and only the
			// refresh state is set here.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio575847_track_types, R.array.Audio575847_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;

				// Start a playlist load
				long maxAge = 1 * 24 * 60 * 60 * 1000;
				// The default age is one day, 86,400,000 ms; it drops to 0 when track info must be
				// shown again.
				if (showingTrackInfo || gettingInfo)
					maxAge = 0;
				startPlaylistLoad(maxAge);
			} else
			{
				// Build the static playlist from resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio575847/playlist_1016404_417767_575847";

				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
						R.array.Audio575847_track_files, R.array.Audio575847_track_titles,
						R.array.Audio575847_track_descriptions, R.array.Audio575847_track_types);
				resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.id = getClass().getName();
				// The built playlist gets the stored modes and this class name as its id, matching
				// what startPlaylistExpand builds.
				playlist = resourceExpander.build();

				// Update adapter for new playlist
				refreshAdapter();
			}
		} else
		{
			// Check if the playlist can be expanded
			if (savedInstanceState == null)
			{
				// Without saved state the expandable flags are computed here; with saved state the
				// restored flags stand.
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio575847_track_types,
						R.array.Audio575847_track_files);
				this.needRefresh = this.playlistExpandable;
			}

			// Ask current manager status
			if (Audio575847_PlaylistManager.isExpanding(this) == true)
			{
				// Start refresh animation
				startRefreshAnimation();
			}
		}

		// Set volume keys to this activity
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load and show ads
		LinearLayout adViewLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adViewLayout);

		// Cache display rotation
		Display display = ((WindowManager)getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The current display rotation is cached in rotation.
		if (display != null)
			rotation = display.getRotation();

		// -1 takes the colour from the toolbar theme until onToolbarSwatchReady supplies one.
		applyColorTheme(-1);
	}

	/**
	 * Dialog 2 is the track-info view, inflated here and kept in trackInfoView for onPrepareDialog
	 * to fill. Dialog 3 is an indeterminate progress dialog whose cancel listener stops the lookup
	 * and removes the dialog, so it is rebuilt next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setCancelable(true).setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				public final void onClick(DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public final void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			})
			.create();

			return dialog;

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public final void onCancel(DialogInterface dialog)
				{
					// Cancel running task when progress is dismissed
					if (metadataTask != null)
					{
						// The task is cancelled and the pending item dropped, so later recreations
						// and playlist broadcasts do not restart it.
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Keeps the share item visible as an action when sharing is enabled. Only an expandable
	 * playlist keeps the refresh item, whose reference is cached so the refresh animation can
	 * expand and collapse it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Remove menu items according to settings
		if (shareMenuEnabled)
		{
			// Set up share button
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}
		// A refresh requested before the menu existed starts now.
		if (needRefresh)
		{
			// Cache refresh menu item reference for animation
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Set current animation state
			if (refreshProgress)
			{
				startRefreshAnimation();
			}
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Show delayed ads
		LinearLayout adViewLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adViewLayout);
	}

	/**
	 * Cancels any lookup and clears the pending item so no result arrives for a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		this.pendingItem = null;
		// The blinker's main-looper ticks would otherwise outlive the activity.
		blinkRunner.stop();

		// Clear local service reference
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Items handled here set consumed; anything left unconsumed goes to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Process specific items by id
		boolean consumed = false;
		int id = item.getItemId();
		switch (id)
		{
		case R.id.goto_current_track:
			// Scrolls to the current track, or shows a toast when there is none.
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
				consumed = true;
				break;
			}
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			consumed = true;
			break;

		// Saves position and state before the expand replaces the list.
		case R.id.refresh:
		{
			// Save playback state
			savePlaybackState();

			// Start playlist refresh
			startPlaylistExpand();

			// Handle named action
			String eventName = getEventName();
			String actionName = getActivityTitleForAnalytics();

			consumed = true;
		}
		break;

		case R.id.share:
		{
			// A prepared service supplies the text: its now-playing text inside listening_to,
			// unless that text is empty or no_track, plus the URI for a remote item. Otherwise the
			// local current item goes through buildNowPlayingText, and an empty result falls back
			// to the default share text.
			String shareText = "";

			// Sanity check now-playing view
			if (audioService != null && audioService.isPrepared())
			{
				String statusText = audioService.getNowPlayingText();
				String trackText = "";
				if (statusText != null
						&& statusText.length() > 0
						&& statusText.equals(getString(R.string.no_track)) == false)
				{
					trackText = getString(R.string.listening_to, statusText);
				}
				shareText = trackText;
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null)
				{
					if (item2.isRemote() == true)
					{
						if (trackText.length() > 0)
							shareText += " ";
						shareText += item2.uri;
					}
				}
			} else if (playlist != null)
			{
				if (playlist.getCurrentIndex() != -1)
				{
					AudioItem item2 = playlist.getCurrentItem();
					shareText = buildNowPlayingText(item2);
				}
			}

			// Use fallback text if text is unavailable
			if (shareText.length() == 0)
			{
				String sourceText = NowPlayingText.getText(this,
						nowPlayingId);
				shareText = getString(R.string.listening_to, sourceText);
			}

			// Start share activity
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			consumed = true;
		}
		break;

		case R.id.stop:
		{
			if (audioService != null)
			{
				// Stop service
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			consumed = true;
		}
		break;

		// Handle shuffle mode menu item selections
		case R.id.shuffle_mode_off:
		case R.id.shuffle_mode_on:
		{
			// Shuffle menu choices apply without a toast; consumed stays false, so the base class
			// also sees the item.
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
			if (id == R.id.shuffle_mode_on)
				mode = Playlist.ShuffleMode.SHUFFLE;
			String shuffleText = null;
			setPlaylistMode(mode, shuffleText);
		}
		break;

		// Handle repeat mode menu item selections
		case R.id.repeat_mode_off:
		case R.id.repeat_mode_single:
		case R.id.repeat_mode_all:
		{
			// Repeat menu choices apply only when a playlist is loaded.
			Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
			if (id == R.id.repeat_mode_all)
				mode = Playlist.RepeatMode.ALL_TRACKS;
			else if (id == R.id.repeat_mode_single)
				mode = Playlist.RepeatMode.ONE_TRACK;
			String repeatText = null;
			if (playlist != null)
			{
				setRepeatMode(mode, repeatText);
				consumed = true;
			}
		}
		break;
		}

		if (consumed == false)
		{
			if (super.onOptionsItemSelected(item) == true)
				return true;
			return false;
		}
		return true;
	}

	/**
	 * Saves list position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// Save playback state
		savePlaybackState();

		// Reset flag
		retainingInstance = false;
	}

	/**
	 * For dialog 2, each optional row (artist, album, year, stream details, description) shows its
	 * heading, rule and text only when its value is nonempty. For dialog 3, it starts the lookup
	 * that fits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Set current track info
		switch (id)
		{
		case 2:
			// The dialog is filled only while showingTrackInfo is set.
			if (this.showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
						titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
								: getString(R.string.track_has_no_title));

					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackYear);
							text.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackDescription);
							text.setVisibility(View.VISIBLE);

							// Restore scroll offset
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the dialog lays out its
								// text.
								scrollView.post(new Runnable()
								{
									public final void run()
									{
										scrollView.scrollTo(0, scrollY);
									}
								});
							}
						}
					} else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
				}
			}
			break;

		case 3:
		{
			// The pending item is captured before any branch clears it.
			final AudioItem item = this.pendingItem;
			if (item != null)
			{
				// Live streams are read over the network from their URI, bundled assets through a
				// file descriptor, and other items through their file path.
				if (item.type.isLiveStream() == true)
				{
					// Get track info from http source if not the same
					boolean differentHtml = isDifferentFromLastHtml(item.uri);
					// When the stream URI equals lastBadHtml, the network is skipped and the dialog
					// shows with an empty result.
					if (differentHtml)
					{
						// Create a background task to get track info
						this.pendingItem = item;
						// The listener and the task hold the item, so the result reaches
						// showTrackInfo.
						MetadataFetchTask.DownloadListener metadataListener = new MetadataDownloadListener(this, item);
						metadataTask = new MetadataFetchTask(metadataListener);

						// Set metadata
						((MetadataFetchTask)metadataTask).execute(item.uri);
					} else
					{
						showTrackInfo(item, TrackResult.empty());
					}
				} else
				{
					// Create a background task to get track info
					this.pendingItem = item;
					TrackInfoCallback trackInfoListener = new TrackInfoLoadedCallback(this, item);

					if (item.isAsset())
					{
						// The asset's folder is the playlist's. A dialog restored before the
						// playlist is loaded again waits for PlaylistManagerReceiver to prepare it.
						if (playlist == null)
							break;
						metadataTask = new AssetMetadataTask(
								trackInfoListener);
						AssetFileDescriptor descriptor = null;
						try
						{
							// Asset paths are relative to the playlist folder: folder f and URI
							// a.mp3 open f/a.mp3, while an empty folder uses the URI alone.
							String filename = item.uri;
							String path = playlist.folder;
							if (path != null && "".equals(path) == false)
								filename = path + "/" + filename;
							descriptor = getAssets().openFd(filename);
							((AssetMetadataTask)metadataTask).execute(descriptor);
						} catch (IOException e)
						{
							// A missing asset ends the fetch: the state is cleared and the item's own
							// title and description replace the progress dialog.
							e.printStackTrace();

							// Return with a failure to extract metadata
							metadataTask = null;
							pendingItem = null;

							// Show the item's own info on UI thread
							if (uiHandler != null)
							{
								uiHandler.post(new ShowTrackInfoRunnable(this, item));
							}
						}
					} else
					{
						// Items that are neither live streams nor assets are read from their URI
						// as a file.
						metadataTask = new FileTrackInfoTask(
								trackInfoListener);
						((FileTrackInfoTask)metadataTask).execute(item.uri);
					}
				}
			} else
			{
				// Show failure on UI thread
				if (uiHandler != null)
				{
					// With no pending item, the error runnable is posted instead.
					uiHandler.post(new TrackInfoErrorRunnable(this));
				}
			}
			break;
		}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes; any mode other
	 * than SEQUENTIAL checks shuffle on.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Set shuffle mode submenu state
		MenuItem playlistMenu = menu.findItem(R.id.shuffle_mode);
		if (playlistMenu != null)
		{
			SubMenu modeMenu = playlistMenu.getSubMenu();
			if (modeMenu != null)
			{
				int menuId = R.id.shuffle_mode_off;
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode != Playlist.ShuffleMode.SEQUENTIAL)
					menuId = R.id.shuffle_mode_on;
				MenuItem item = modeMenu.findItem(menuId);
				if (item != null)
					item.setChecked(true);
			}
		}

		// Set repeat mode submenu state
		playlistMenu = menu.findItem(R.id.repeat_mode);
		if (playlistMenu != null)
		{
			SubMenu repeatMenu = playlistMenu.getSubMenu();
			if (repeatMenu != null)
			{
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				MenuItem item = repeatMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 carry the sound type chosen in setSoundWithPermission. A grant sets
	 * that sound for pendingTrackIndex; a refusal or an empty result does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				startSetSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}

		case 2:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				startSetSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}

		case 3:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				startSetSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default:
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}

		// Pending fields are cleared for every request code, including codes passed to the base
		// class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * An expandable playlist is refreshed from the manager's last status: EXPANDED expands again,
	 * SAVED loads with the one-day age, and other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.refresh();

			// Check playlist manager status
			PlaylistStatus status = Audio575847_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				// Expand the playlist again
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED)
			{
				// Load playlist
				long maxAge = 1 * 24 * 60 * 60 * 1000;
				startPlaylistLoad(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Sets retainingInstance during a configuration change; onPause clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set retaining flag
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the pending lookup item, the stream URI to skip, dialog contents and scroll offset,
	 * refresh flags and the title text, all read back in onCreate. The scroll offset is captured
	 * only while the dialog shows.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				// Store current scroll offset of scroll view
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					scrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", scrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds the audio service with a START intent, registers the three
	 * local receivers, and draws the controls.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Refresh state now visible
		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to audio service
		if (serviceBound == false && serviceBinding == false)
		{
			// serviceBinding keeps a second bind from starting while the first is still pending.
			serviceBinding = true;

			// Start and bind to service
			Intent intent = new Intent("com.TalleLor.djmananaoffline.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.TalleLor.djmananaoffline.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up local service receiver
		if (audioServiceReceiver == null)
		{
			// Set up a listener for the music player state changes
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.TalleLor.djmananaoffline.broadcast.STATE_CHANGED");
			filter.addAction("com.TalleLor.djmananaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.TalleLor.djmananaoffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.TalleLor.djmananaoffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.TalleLor.djmananaoffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Each receiver is created and registered only when absent, so onStart registers it
			// once; onStop unregisters and clears all three.
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			// Set up a listener for the ringtone service results
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.TalleLor.djmananaoffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.TalleLor.djmananaoffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			// Set up a listener for the playlist manager state changes
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.TalleLor.djmananaoffline.Audio575847.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.TalleLor.djmananaoffline.Audio575847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.TalleLor.djmananaoffline.Audio575847.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.TalleLor.djmananaoffline.Audio575847.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.TalleLor.djmananaoffline.Audio575847.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// The view is drawn at once, even before the binder arrives; onServiceConnected draws it
		// again.
		refreshPlaybackView();
	}

	/**
	 * Auto-saves an expandable list unless the manager is already saving or expanding it, cancels
	 * cache syncing, unbinds, unregisters the receivers and drops cached views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Auto save current list
		if (playlistExpandable && Audio575847_PlaylistManager.isSavingOrExpanding(this) == false)
			savePlaylistToFile();

		// Stop and cancel cache syncing
		if (this.syncTask != null)
		{
			this.syncTask.cancel(true);
			this.syncTask = null;
		}

		// Disconnect from service
		if (serviceBinding == true)
		{
			// Unbind from the service
			unbindService(serviceConnection);
			// Both flags are cleared so the next onStart binds again.
			serviceBound = false;
			serviceBinding = false;
		}

		// Clean up local receiver
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clean up UI
		trackTitleView = null;

		// Cached views are dropped so the next refresh looks them up again.
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * titleColor always goes to applyColorTheme, where -1 means the toolbar theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleColor)
	{
		// Set background color of media controls view
		if (toolbarColor != -1)
		{
			// Applies a reported toolbar colour other than -1 to the control strip.
			this.toolbarColor = toolbarColor;
			LinearLayout frame = (LinearLayout)findViewById(R.id.music_controls);
			if (frame != null)
				frame.setBackgroundColor(this.toolbarColor);
		}

		applyColorTheme(titleColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected boolean isDetailActivity()
	{
		boolean isDetailActivity = false;
		return isDetailActivity;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		boolean handleCustomWindowColors = false;

		return handleCustomWindowColors;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		boolean useToolbar = true;

		return useToolbar;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.TalleLor.djmananaoffline.SetRingtoneService.RINGTONE_SET".equals(action) == false)
			{
				"com.TalleLor.djmananaoffline.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Installs playlists from the playlist manager. LOADED and EXPANDED both take the manager's
	 * current playlist, apply the stored modes, sync the service and rebuild the adapter. LOADED
	 * also saves the list and refreshes playback and blinking, and EXPANDED also stops the refresh
	 * animation. NOT_LOADED falls back to an expand.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.TalleLor.djmananaoffline.Audio575847.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true)
			{
				// Get local flag
				boolean audioPlaylistIsCurrent = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)));

				// Refresh local playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio575847_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Update adapter for new playlist
					refreshAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// A restored track-info lookup that waited for the list starts now.
					if (pendingItem != null && metadataTask == null)
						showDialog(3);

					// Save the playlist using the service
					savePlaylistToFile();

					// Set service playlist
					if (audioPlaylistIsCurrent)
					{
						// audioPlaylistIsCurrent was computed before playlist was replaced, so the
						// new list goes to the service only if it held the old local list or none.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Update UI
					refreshPlaybackView();

					// Sync blink state if needed
					if (audioService != null && isCurrentPlaylistPlaying())
					{
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if (state == AudioService.PlaybackState.Paused)
						{
							// Blink current time text
							if (blinkRunner != null)
								blinkRunner.start();
						}
					}
				}
			} else if ("com.TalleLor.djmananaoffline.Audio575847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true)
			{
				// Expand the playlist
				startPlaylistExpand();
			} else if ("com.TalleLor.djmananaoffline.Audio575847.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true)
			{
				// Get local flag
				boolean audioPlaylistIsCurrent = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio575847_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Update adapter for new playlist
					refreshAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// A restored track-info lookup that waited for the list starts now.
					if (pendingItem != null && metadataTask == null)
						showDialog(3);

					// Set service playlist
					if (audioPlaylistIsCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Stop refresh animation
				stopRefreshAnimation();
			} else if ("com.TalleLor.djmananaoffline.Audio575847.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == false
					&& "com.TalleLor.djmananaoffline.Audio575847.PlaylistManager.broadcast.ERROR".equals(action) == true)
			{
				// Of the error statuses, only ERROR_EXPANDING has an effect: it stops the refresh
				// animation.
				String statusText = intent.getStringExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						// Stop refresh animation
						stopRefreshAnimation();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Updates the control strip from audio service broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Sanity check
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this activity's playlist.
			if (isCurrentPlaylistPlaying() == false)
				return;

			if ("com.TalleLor.djmananaoffline.broadcast.STATE_CHANGED".equals(action))
			{
				String extraState = intent
						.getStringExtra("com.TalleLor.djmananaoffline.extra.STATE");
				// The player type read here is not used by the state handling below.
				int playerTypeIndex = intent.getIntExtra("com.TalleLor.djmananaoffline.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extraState);
				// Paused shows play and starts blinking. Preparing shows pause and the new title
				// and zeros the position. Playing redraws everything, which restarts the poll.
				// Stopped zeros the bar and time and clears a real title.
				switch (state)
				{
				case Paused:
					updatePlayPauseVisibility(false);

					// Start blinking
					if (blinkRunner != null)
						blinkRunner.start();
					break;

				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());

					updatePlayPauseVisibility(true);

					// Stop blinking
					stopBlinking();

					// Clear seek bar and time
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;

				case Playing:
					refreshPlaybackView();

					updatePlayPauseVisibility(true);

					// Stop blinking
					stopBlinking();
					break;

				case Stopped:
					// The seek bar may have been dropped in onStop, so it is looked up again.
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");

					updatePlayPauseVisibility(false);

					// Stop blinking
					stopBlinking();

					// Reset text
					if (statusText != null
							&& statusText.equals(getString(R.string.no_track)) == false)
					{
						// A real title is cleared; the no_track placeholder stays.
						setTrackTitle("");
					}
					break;

				default:
					break;
				}

				// Refresh adapter
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else if ("com.TalleLor.djmananaoffline.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Set current track time and seekbar position
					int position = intent
							.getIntExtra("com.TalleLor.djmananaoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.TalleLor.djmananaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped and a real title is
				// shown, the new text is replaced by an empty string.
				if (text == null || text.length() == 0)
				{
					// Set unknown string
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& statusText.equals(getString(R.string.no_track)) == false)
				{
					// Clear text while stopped
					text = "";
				}

				// Set now playing string
				setTrackTitle(text.toString());
			} else if ("com.TalleLor.djmananaoffline.broadcast.TRACK_CHANGED".equals(action) == false
					&& "com.TalleLor.djmananaoffline.broadcast.ERROR".equals(action))
			{
				// Get extra field
				String errorText = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.ERROR_MESSAGE");
				// A present error message replaces the title; a missing one leaves the title
				// unchanged.
				if (errorText != null)
					setTrackTitle(errorText);
			}
		}
	}
}
