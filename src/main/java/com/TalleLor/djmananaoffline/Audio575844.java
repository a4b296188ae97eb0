/*
 * Runs a playlist screen for audio. It gets a playlist by building it from resource arrays or by
 * asking a playlist-manager service to load, expand and save it, shows it in a RecyclerView, and
 * hands it to a bound AudioService that does the playing. Commands go out as intents started on
 * those services (play, pause, next, download, set ringtone). Results come back as local
 * broadcasts, which the inner receivers turn into seek-bar, time, title and button updates. The
 * playlist field is state shared by all of these: receivers and the service connection replace it,
 * and isPlayingPlaylist compares it with the service's list to decide whether a playback event
 * belongs to this screen. Binding and receiver registration happen in onStart and are undone in
 * onStop, so updates arrive only while the screen is started.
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
 * The activity is its own button, track-click and context-menu listener, so the control buttons
 * and every adapter row call back into onClick, onTrackClick and onCreateTrackContextMenu below.
 */
public class Audio575844 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Handles the audio service's local broadcasts. Every event is dropped unless this screen's
	 * playlist is the one the service holds, so playback started from another list never moves
	 * this seek bar or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) return;
			if ("com.TalleLor.djmananaoffline.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.STATE");
				intent.getIntExtra("com.TalleLor.djmananaoffline.extra.PLAYER_TYPE", 0);

				// valueOf throws if the state extra is missing or names no PlaybackState constant,
				// so the sender must always include a valid state name.
				switch (AudioService.PlaybackState.valueOf(state)) {

					// A new track has no position yet, so the seek bar and current time go back to
					// zero. The title comes from the service's now-playing text.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						startBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						startBlinking();
						break;

					// In this receiver Paused is the only state that starts the blink timer. The
					// other states call startBlinking, which stops the timer and leaves the time
					// visible.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) blinkTimer.start();
						break;

					case Stopped:
						// onStop drops the cached seek bar, so it may need to be looked up again
						// here.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						startBlinking();
						// If the title shows anything other than the no-track string it is
						// blanked. A title that already reads no-track is left as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitleText("");
						break;
				}
				// After any state change all rows are rebound, so the list can reflect the new
				// playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.TalleLor.djmananaoffline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same units as the seek bar's max, which
					// refreshPlaybackUi sets from getDuration.
					int position = intent.getIntExtra("com.TalleLor.djmananaoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.TalleLor.djmananaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.NOW_PLAYING_TEXT");
				// A missing or empty text becomes the no-track string. When the service is stopped
				// and the title shows something else, the text is blanked instead, which matches
				// the Stopped handling above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitleText(text);
			} else if ("com.TalleLor.djmananaoffline.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.TalleLor.djmananaoffline.broadcast.ERROR".equals(action)) {
				// An error message replaces the title. A broadcast without a message leaves the
				// title unchanged.
				String text = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitleText(text);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Set by cacheServiceConnection. audioCacheService is read by CacheSyncTask and by the cache
	 * context-menu actions, which start AudioCacheService by intent when it is null.
	 */
	private boolean cacheServiceBound;
	private CacheCallback playlistController;
	private AudioCacheService audioCacheService;


	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.TalleLor.djmananaoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.TalleLor.djmananaoffline.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles replies from the playlist-manager service. The loaded or expanded playlist itself is
	 * not carried in the intent: it is read from the manager's static current-playlist slot, which
	 * expandPlaylist and savePlaylist also write.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.TalleLor.djmananaoffline.Audio575844.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the new playlist to the service only if it has none or holds the same playlist
				boolean advancePlayer = false;
				// The decision is taken before the playlist field is replaced below, so isSamePlaylist
				// compares the service's list with the playlist this screen showed until now, not
				// with the one just loaded.
				if (audioService != null) {
					Playlist currentList = audioService.getPlaylist();
					if (currentList == null || currentList.isSamePlaylist(playlist)) {
						advancePlayer = true;
					}
				}
				// Update the repeat & shuffle modes of the loaded playlist to match the current ones
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// getCurrentPlaylist reads the same static slot that expandPlaylist and
				// savePlaylist fill before they start the manager.
				Playlist loadedPlaylist = Audio575844_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The modes stored in preferences override whatever modes the loaded file
					// carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncWithServicePlaylist may move the new list's current index to the track
					// the service is playing, and it hands the list to the service when the
					// service's list matches, so the rows are shown with the right current track.
					syncWithServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A restored track-info lookup that waited for the list starts now.
					if (pendingInfoItem != null && infoTask == null) showDialog(DIALOG_PROGRESS);
					// Saving right after a load also puts this list back into the manager's static
					// slot.
					savePlaylist();
					if (advancePlayer) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();

					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) blinkTimer.start();
					}
				}
				return;
			} else if ("com.TalleLor.djmananaoffline.Audio575844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy came back, so the list is rebuilt from the resource arrays.
				// That result arrives later as PLAYLIST_EXPANDED.
				expandPlaylist();
				return;
			} else if ("com.TalleLor.djmananaoffline.Audio575844.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Hand the new playlist to the service only if it has none or holds the same playlist
				boolean advancePlayer = false;
				if (audioService != null) {
					Playlist currentList = audioService.getPlaylist();
					if (currentList == null || currentList.isSamePlaylist(playlist)) {
						advancePlayer = true;
					}
				}
				// Update the repeat & shuffle modes of the loaded playlist to match the current ones
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio575844_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A restored track-info lookup that waited for the list starts now.
					if (pendingInfoItem != null && infoTask == null) showDialog(DIALOG_PROGRESS);
					// Unlike PLAYLIST_LOADED, there is no savePlaylist call here, because the
					// EXPAND request already asks the manager to save after expanding.
					// refreshPlaybackUi is not called either.
					if (advancePlayer) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh animation stops even when no playlist came back.
				stopRefreshAnimation();
				return;
			} else if ("com.TalleLor.djmananaoffline.Audio575844.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.TalleLor.djmananaoffline.Audio575844.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws on an unknown status name. Only ERROR_EXPANDING changes the
					// UI, by stopping the refresh animation. Save and load errors are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
					}
				}

			}

		}
	}

	/**
	 * A background pass that brings the cache service's records in line with the files on disk and
	 * with what the audio service is playing. It returns a Boolean that tells whether any record
	 * changed, and onPostExecute rebinds the rows only in that case.
	 */
	final class CacheSyncTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;

			if (playlist != null && audioCacheService != null) {
				// With caching disabled, isCachedFileAvailable is never consulted, so every
				// available item is marked unavailable and every DOWNLOADED item is reset to NONE.
				boolean isStreamType = CacheSettings.isCacheEnabled();
				boolean isDownloadsType = CacheSettings.isAutoDownloadEnabled();

				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					// isArmed is true when this screen's list is the one the service holds.
					// isCurrentItem is only ever used together with isArmed, so the empty item
					// used when they differ never decides anything.
					boolean isArmed = playlist.isSamePlaylist(serviceList);
					AudioItem currentItem = isArmed ? audioService.getCurrentItem() : AudioItem.empty();
					int tracks = playlist.size();

					for (int i = 0; i < tracks; ++i) {
						// Checking once per track lets cancel(true) from onStop end a long pass
						// early.
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item == null) continue;
						String uri = item.uri;
						boolean hasIt = audioCacheService.isTracked(uri);
						boolean isCurrentItem = item.isSameAs(currentItem);

						if (hasIt) {
							CacheItem cacheItem = audioCacheService.getItemInfo(uri);
							// An item marked available loses that mark unless caching is on and
							// its file still exists. For example, if the user deleted the cached
							// file, setItemAvailable(uri, false) runs and changed becomes true.
							if (cacheItem.available) {
								boolean removeFile = true;
								if (isStreamType && isCachedFileAvailable(cacheItem.fileName)) {
									removeFile = false;
								}
								if (removeFile) {
									audioCacheService.setItemAvailable(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean haveFile = isStreamType && isCachedFileAvailable(cacheItem.fileName);
								if (haveFile) {
									audioCacheService.setItemAvailable(uri, true);
								} else {
									audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							// The state is the one read before the setItem calls above, so an item
							// just reset to NONE still shows its earlier state here.
							CacheItem.CacheState status = cacheItem.state;
							// Queued items are sent for download only when auto-download is
							// enabled and the item is downloadable and not a live stream.
							if (isDownloadsType && status == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									audioCacheService.requestDownload(item.uri);
								}
							} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
								if (!isArmed || !isCurrentItem) {
									audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// This runs even for tracks the cache did not track before, so the current
						// track always gets STREAMING, PLAYING or PAUSED from the service's live
						// state. A stopped service leaves its record unchanged.
						if (isArmed && isCurrentItem) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (audioService.isPaused()) {
								audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// With no bound audio service, only the file-availability half of the pass
					// runs. No playback states are written.
					int tracks = playlist.size();

					for (int i = 0; i < tracks; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item == null) continue;
						String uri = item.uri;
						boolean hasIt = audioCacheService.isTracked(uri);
						if (!hasIt) {
							continue;
						}

						CacheItem cacheItem = audioCacheService.getItemInfo(uri);

						if (cacheItem.available) {
							boolean removeFile = true;
							if (isStreamType && isCachedFileAvailable(cacheItem.fileName)) {
								removeFile = false;
							}
							if (removeFile) {
								audioCacheService.setItemAvailable(uri, false);
								changed = true;
							}

						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean haveFile = isStreamType && isCachedFileAvailable(cacheItem.fileName);
							if (haveFile) {
								audioCacheService.setItemAvailable(uri, true);
							} else {
								audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}

							changed = true;
						}
					}
				}
			}
			// The result is boxed so the raw AsyncTask can hand it to onPostExecute as an Object.
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled()) {
				if (changed && recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	// True when the cache service holds an existing local file for the given cache path
	private boolean isCachedFileAvailable(String path) {
		// A null or empty path counts as absent. The stored name goes through getCachePath before
		// the existence check on disk.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * Builds share text as "title (artist, album, year)", leaving out any part that is missing and
	 * dropping the brackets when all three are missing. For example, title "Song", artist "A", no
	 * album, year "1999" gives "Song (A, 1999)". A remote item gets its URI appended after a
	 * space. With no title, only the URI is used.
	 */
	private String describeItem(AudioItem audioItem) {
		final String empty = "";
		String sound = empty;
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					sound = title + " (";
					if (hasArtist) {
						sound += artist;
						sound += hasAlbum ? ", " + album : "";
						if (hasYear)
							sound += ", " + year;
					} else {
						// Without an artist, the bracket starts with the album, or with the year
						// alone. For example, album "B" and year "2001" give "Song (B, 2001)".
						if (hasAlbum) {
							sound += album;
							if (hasYear)
								sound += ", " + year;
						} else if (hasYear) {
							sound += year;
						}
					}
					sound += ")";
				} else {
					sound = title;
				}
				if (audioItem.isRemote()) {
					if (sound.length() > 0) {
						sound += " ";
					}
					sound += audioItem.uri;
				}
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					sound = audioItem.uri;
				}
			}
		}
		// The result always goes through the listening_to format string, even when sound stayed
		// empty.
		return getString(R.string.listening_to, sound);
	}

	/**
	 * Stores the request code and track index in fields so they survive the asynchronous
	 * permission prompts. onRequestPermissionsResult and the dialog listeners read and clear them.
	 * When storage permission is already granted, the ringtone service starts at once.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// If the platform asks for a rationale, the user first sees a confirm dialog. OK
				// requests the permission using pendingRequestCode, which
				// onRequestPermissionsResult later switches on.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio575844.this,
												new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Cancel, any other button, or dismissing the dialog
										// abandons the request, so no stale index is left for a
										// later permission result.
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				// The request code is one of the SET_*_MENU constants, and
				// onRequestPermissionsResult maps it back to a sound type.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Maps a menu code to a sound type: SET_RINGTONE_MENU 1 becomes TYPE_RINGTONE 1,
			// SET_NOTIFICATION_MENU 2 becomes TYPE_NOTIFICATION_SOUND 2, and SET_ALARM_MENU 3
			// becomes TYPE_ALARM 4.
			switch (requestCode) {
				case SET_RINGTONE_MENU:
					startSetRingtoneService(trackIndex, TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION_MENU:
					startSetRingtoneService(trackIndex, TYPE_NOTIFICATION_SOUND);
					break;
				case SET_ALARM_MENU:
					startSetRingtoneService(trackIndex, TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager to load the saved JSON copy, passing the maximum allowed age. The answer
	 * comes back through PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
	 * which leads to expandPlaylist.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		Intent intent = new Intent("com.TalleLor.djmananaoffline.Audio575844.PlaylistManager.action.LOAD", null, this, Audio575844_PlaylistManager.class);
		intent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME", "Audio575844_playlist.json");
		intent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void showTrackInfo(final AudioItem item, final TrackResult metadata) {
		// Clearing the task and pending item first means the progress dialog's cancel listener
		// finds no task to cancel once a result has arrived.
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			// The handler was created with the activity, so the dialog work below runs on the main
			// thread whichever thread delivered the result.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);

					String owLabels = "";
					// Metadata lines appear only for a real result. A null result, or the same
					// object as TrackResult.empty(), shows just the item's title.
					if (metadata == null || metadata == TrackResult.empty()) {
						trackInfoTitle = item.title;
					} else {
						String eol = System.getProperty("line.separator");
						// The stream's current song title, when there is one, goes under the item
						// title after a blank line.
						trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + eol + eol + metadata.getSongTitle() : item.title;
						// A non-zero online value counts as online.
						owLabels = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						owLabels += eol;
						owLabels += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						owLabels += eol;
						owLabels += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						owLabels += eol;
						owLabels += getString(R.string.metadata_max_listeners, metadata.maxListeners);
						owLabels += eol;
						owLabels += getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					// Artist, album and year are always cleared here, so onPrepareDialog hides
					// those sections. The metadata lines go into the stream section instead.
					trackInfoShoutcast = owLabels;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showDialog builds the dialog once through onCreateDialog and then calls
					// onPrepareDialog, which fills the view from the trackInfo fields set above.
					showDialog(DIALOG_MESSAGE);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE tints the icon with the active themeColor. Sequential, or any other mode, restores
	 * the plain icon with the inactive tintColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on this screen's list and on the service's list. The service's list is
	 * shuffled only when it does not match ours, so a list that matches is not shuffled a second
	 * time. The mode is then stored in preferences, which getShuffleMode reads back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode vShuffleMode, String vMessage) {
		if (playlist != null) {
			playlist.shuffleMode = vShuffleMode;
			if (vShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = vShuffleMode;
			if (vShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean reshuffle = playlist == null || !serviceList.matches(playlist);
				if (reshuffle) {
					serviceList.shuffle();
				}
			}
		}
		// recyclerView is assigned in onCreate, so this must not run before onCreate.
		if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();

		updateShuffleIndicator(vShuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, vShuffleMode.name());
				editor.commit();
			}
		}

		// Menu paths pass null, so only the toolbar buttons show a toast.
		if (vMessage != null && vMessage.length() > 0) {
			showToast(vMessage);
		}
	}

	/**
	 * ONE_TRACK has its own icon. ALL_TRACKS and OFF share the repeat icon and differ only in
	 * tint: the active theme colour for ALL_TRACKS, the inactive tint for OFF.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode vRepeatMode) {
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			switch (vRepeatMode) {
				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service gets the mode through its setter. This screen's list is changed directly, and
	 * the preference under PREF_REPEAT_MODE becomes what getRepeatMode returns from now on.
	 */
	private void setRepeatMode(Playlist.RepeatMode vRepeatMode, String vMessage) {
		if (audioService != null) audioService.setRepeatMode(vRepeatMode);
		if (playlist != null) playlist.repeatMode = vRepeatMode;
		updateRepeatIndicator(vRepeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, vRepeatMode.name());
				editor.commit();
			}
		}
		if (vMessage != null && vMessage.length() > 0) {
			showToast(vMessage);
		}
	}

	private void showConfirmDialog(String vMessage,
								   DialogInterface.OnClickListener vButtonListener,
								   DialogInterface.OnCancelListener vCancelListener) {
		// One listener serves both buttons and tells them apart by the which argument. Back press
		// or an outside touch goes to the cancel listener instead.
		android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(vMessage)
				.setPositiveButton(android.R.string.ok, vButtonListener)
				.setNegativeButton(android.R.string.cancel, vButtonListener)
				.setOnCancelListener(vCancelListener);
		alertDialog.create().show();
	}

	/**
	 * The pause button shows only when playback is running and the service's list is this
	 * screen's. When both buttons are found, exactly one of play and pause is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPauseButton = playing && isPlayingPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true for a non-null URL that differs from lastBadHtml. A null URL returns false. In
	 * this class, lastBadHtml is only restored from saved state.
	 */
	private boolean isNewBadHtml(String url) {
		if (url != null) {
			if (!url.equals(lastBadHtml)) return true;
		}
		return false;
	}

	// Audio575844_DownloadListener, _TrackInfoCallback and _ResetTask call these.
	static void showTrackInfo(Audio575844 activity, AudioItem item, TrackResult result) {
		activity.showTrackInfo(item, result);
	}

	static void resetTrackInfoScroll(Audio575844 activity) {
		activity.trackInfoScrollY = 0;
	}

	static void clearTrackInfoTask(Audio575844 activity) {
		activity.infoTask = null;
	}

	static void clearPendingInfoItem(Audio575844 activity) {
		activity.pendingInfoItem = null;
	}

	/**
	 * Holds the last title passed to setTrackTitleText. It is compared with the no-track string to
	 * decide whether to blank or replace the title, and it is saved with the instance state.
	 */
	private String statusText;

	/**
	 * Unlike runtime permissions, write-settings access is granted on a system settings screen. OK
	 * opens that screen for this package, and onActivityResult resumes with the pending code and
	 * track index.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.TalleLor.djmananaoffline"));
								startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	private Toast toast = null;

	/**
	 * One Toast is reused, so repeated messages update a single toast instead of each making a new
	 * one. Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	/**
	 * -1 means unset. onCreate fills it from NowPlayingText, and the share actions use it for
	 * their fallback text.
	 */
	int appNameResId = -1;

	/**
	 * -1 means take the title colour of the theme's toolbar_theme. Any other value is used
	 * directly. themeColor colours the active controls, and tintColor is the inactive variant used
	 * by the shuffle and repeat indicators. If the theme has no toolbar_theme and -1 is passed,
	 * themeColor keeps its previous value.
	 */
	private void applyToolbarTheme(int colorToolbar) {
		// Get the default theme color from the app's theme
		if (colorToolbar == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				colorToolbar = ThemeUtils.getTitleColor(ThemeUtils.getThemeContext(this, themeResId));
				themeColor = colorToolbar;
			}
		}
		else {
			themeColor = colorToolbar;
		}
		// tintColor falls back to themeColor and is replaced by the theme's inactive colour when
		// the toolbar theme resolves.
		tintColor = themeColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeContext(this, themeResId), themeColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(themeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(themeColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(themeColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for ringtones only, the device has telephony. Each failed
	 * check shows its own toast. Only when all pass does it start SetRingtoneService with the
	 * item, the playlist folder and the type.
	 */
	private void startSetRingtoneService(int trackIndex, int ringtoneType) {
		final String extStorageState = Environment.getExternalStorageState();
		boolean externalStorageAvailable = false;
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			externalStorageAvailable = true;
		}

		if (externalStorageAvailable) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(Audio575844.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == TYPE_RINGTONE) {
						Toast.makeText(Audio575844.this, getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.TalleLor.djmananaoffline.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.TalleLor.djmananaoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.TalleLor.djmananaoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(Audio575844.this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio575844.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(Audio575844.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String vTime) {
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(vTime);
		}
	}

	/**
	 * Marks the track current, hands this list to the service and starts the play action for that
	 * index. If the service is not bound yet, it binds, and onServiceConnected then refreshes the
	 * UI. Otherwise the UI is refreshed at once.
	 */
	private void playTrack(int vIndex) {
		if (playlist != null) playlist.setCurrentIndex(vIndex);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is looked up through the adapter. With no adapter, only the current index
		// changes and nothing is played.
		final AudioItem item = adapter != null ? adapter.getItem(vIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.TalleLor.djmananaoffline.extra.TRACK_INDEX", vIndex);
			startService(intent);
			// Dropping the cached title view makes the next setTrackTitleText look it up again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}
	private void setCurrentTimeText(String vTime) {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(vTime);
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Throws for any code other than 1, 2 or 4, so callers must pass one of the TYPE_ constants.
	 */
	private String getSoundTypeName(int vCode) {
		int rsrcId;
		switch(vCode) {
			case TYPE_RINGTONE :
				rsrcId = R.string.ringtone;
				break;
			case TYPE_NOTIFICATION_SOUND:
				rsrcId = R.string.notification_sound;
				break;
			case TYPE_ALARM:
				rsrcId = R.string.alarm_sound;
				break;
			default :
				throw new IllegalArgumentException("Invalid type: " + vCode);
		}
		return getString(rsrcId);
	}
	/**
	 * statusText is updated even when the view is missing, so the saved instance state still holds
	 * the latest title.
	 */
	private void setTrackTitleText(String title) {

		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * Builds a list with no tracks added here, carrying the current modes, and puts it in the
	 * manager's static slot. It then asks the manager to expand it from the four resource arrays
	 * and save the result. The result arrives as PLAYLIST_EXPANDED, which also stops the refresh
	 * animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.TalleLor.djmananaoffline.Audio575844.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio575844_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio575844/playlist_1016404_417767_575844";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		// isSamePlaylist comparisons against the service's list depend on this id.
		expander.id = getClass().getName();
		Playlist resultList = expander.build();

		// The built list goes into the manager's static slot before the EXPAND request is started.
		Audio575844_PlaylistManager.setCurrentPlaylist(resultList);
		intent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio575844_track_files);
		intent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio575844_track_titles);
		intent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio575844_track_descriptions);
		intent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio575844_track_types);
		intent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME", "Audio575844_playlist.json");
		intent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * True when the resource arrays hold tracks that isExpandable reports as needing expansion. It
	 * decides whether the list goes through the manager (load, expand, save) or is built directly
	 * in onCreate. It is also saved with the instance state and checked in onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshList and onServiceConnected play track 0 if the service is free, then
	 * clear it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh animation was asked for before the menu item existed.
	 * onCreateOptionsMenu starts the animation once the item is created.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh menu entry stays in the options menu.
	 */
	private boolean needRefreshAction;
	private int toolbarColor;
	/**
	 * These colours are used until applyToolbarTheme resolves the theme's colours.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * serviceBound is true only between onServiceConnected and unbinding or disconnection.
	 * serviceBinding is true from the bind call until onStop. onStart binds only when both are
	 * false.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private PlayerType podcastMode = PlayerType.STREAM;

	/**
	 * Content of the track-info dialog, kept in fields so onPrepareDialog can fill the view and
	 * the dialog can be rebuilt from saved state after a configuration change.
	 */
	String trackInfoDescription;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	int trackInfoScrollY;
	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched. It is set before the progress dialog is shown, saved
	 * as a parcelable, and cleared when the result arrives or the fetch is cancelled.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running fetch. It is cancelled by the progress dialog's cancel listener and by
	 * onDestroy.
	 */
	MetadataTask infoTask;
	/**
	 * volatile, so a value written from another thread is seen by the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Request code for the write-settings screen. It is kept apart from the SET_*_MENU codes 1 to
	 * 3, which double as runtime-permission request codes.
	 */
	private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

	static final int DIALOG_MESSAGE = 2;
	static final int DIALOG_PROGRESS = 3;

	/**
	 * Passed to SetRingtoneService as the ringtone-type extra and mapped to display names by
	 * getSoundTypeName.
	 */
	private static final int TYPE_RINGTONE = 1;
	private static final int TYPE_NOTIFICATION_SOUND = 2;
	private static final int TYPE_ALARM = 4;

	/**
	 * -1 means no permission flow is in progress.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * The list shown in the RecyclerView. It is replaced by the playlist-manager replies and by
	 * onServiceConnected, which adopts the service's copy when both are the same playlist.
	 */
	private Playlist playlist;

	/**
	 * These flags decide which context-menu entries and share actions are offered, and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private AudioService audioService;

	/**
	 * Binds to AudioService and reconciles playlists on connect. If the service has no list, it
	 * gets ours. If it holds the same playlist, we adopt its copy. A pending auto-play then runs.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// The UI is refreshed first so controls show any playback already in progress when the
			// screen returns.
			refreshPlaybackUi();
			if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) blinkTimer.start();
			}

			// If the service has no playlist or an empty one, give it ours; if it holds the same playlist, adopt the service's copy
			if (playlist != null && audioService != null) {
				Playlist playlistOnService = audioService.getPlaylist();
				if (playlistOnService == null || playlistOnService.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(playlistOnService)) {
						// Adopting the service's copy keeps the order and current index the
						// service plays from, and the adapter is switched to that same object.
						playlist = playlistOnService;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
						if (adapter != null) {
							adapter.setPlaylist(playlistOnService);
						}

					}
				}

				// A track from the launching intent wins over a pending auto-play of track 0. Both
				// are consumed so they fire only once, and play as in refreshList only when the
				// service is stopped, or paused on another playlist.
				boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (mayPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else {
					if (autoPlayPending) {
						if (mayPlay) {
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// The system calls this when the service's process goes away, not on unbindService.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, switches the cache service to the shared audio_cache.dat file and merges this
	 * screen's own cache file into it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio575844_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			playlistController = null;
		}
	};

	/**
	 * Looks up the seek bar again on every call. When this list is the service's, it sets the max,
	 * position and time labels from the service and starts progressUpdater while playing.
	 * Otherwise it disables the bar and resets everything to zero and the no-track title.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {

					seekBar.setMax(audioService.getDuration());
					// The title is replaced from the service only when none is shown or it reads
					// no-track, so text set by the broadcast receiver is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) setTrackTitleText(audioService.getNowPlayingText());

					int position = audioService.getCurrentPosition();
					String pt;
					// A position of -1 means unknown, which shows as 0:00 with the bar at zero.
					// The duration below follows the same rule.
					if (position != -1) {
						seekBar.setProgress(position);
						pt = TimeFormat.format(position);
					}
					else {
						seekBar.setProgress(0);
						pt = "0:00";
					}
					setCurrentTimeText(pt);

					int duration = audioService.getDuration();
					pt = (duration != -1) ? TimeFormat.format(duration) : "0:00";
					setTotalTimeText(pt);

					if (audioService.isPlaying()) {
						// progressUpdater then reposts itself once a second for as long as the
						// service reports playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Only user drags seek. The ownership check runs again at drag time, because the
				// service may have switched to another list since this listener was set.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}
					@Override public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				startBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Each tick flips the current-time label between visible and invisible, so the time flashes
	 * while paused. startBlinking and onDestroy stop the timer.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	/**
	 * Stores the first fully visible row, or 0 when none is, under listIndex in the activity's own
	 * preferences, together with the playback state and current track. refreshList scrolls back to
	 * listIndex.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", position);

					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound, a list is loaded, and the service holds the same
	 * playlist. Most UI updates in this class are gated on it.
	 */
	private boolean isPlayingPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) result = true;
		return result;
	}

	/**
	 * Before API 23, writing system settings needs no runtime grant, so it is treated as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	// Brings a newly loaded playlist in line with the playlist the service is playing and hands it to the service
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				if (!serviceList.matches(playlist)) {
					// The service is playing a different playlist, so the method returns without
					// handing anything over, leaving that playback untouched.
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					// The service's index is trusted only if the item at that index is what the
					// service is playing. Otherwise the playing item is searched in the new list,
					// first as an item and then by URI. For example, a track playing at index 3
					// that sits at index 5 in the new list makes 5 current.
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state so its rows show the real state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// This is also reached when the service has no list at all, in which case the new list
			// is simply handed over.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * PHONE_TYPE_NONE means the device has no phone radio. If no TelephonyManager is available,
	 * the device is treated as having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return true;
	}

	/**
	 * Context-menu group ids 11 to 19 for the cache actions, kept apart from the SET, SHARE and
	 * TRACK_INFO group ids 1 to 6 handled in the same switch.
	 */
	private static final int TYPE_CACHE_QUEUE = 11;
	private static final int TYPE_CACHE_DOWNLOAD = 12;
	private static final int TYPE_CACHE_CANCEL_DOWNLOAD = 13;
	private static final int TYPE_CACHE_PLAY = 14;
	private static final int TYPE_CACHE_CURRENT = 15;
	private static final int TYPE_CACHE_PAUSE = 16;
	private static final int TYPE_CACHE_STOP = 17;
	private static final int TYPE_CACHE_CLEAR_PROGRESS = 18;
	private static final int TYPE_CACHE_DELETE = 19;

	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. refreshList or
	 * onServiceConnected uses it once and then resets it.
	 */
	private int autoPlayTrack = -1;

	@Override
	public void onTrackClick(int position) {
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_MENU, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(SET_RINGTONE_MENU, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(SET_NOTIFICATION_MENU, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(SET_ALARM_MENU, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(SHARE_TRACK_MENU, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private final Handler handler = new Handler();

	/**
	 * Updates the seek bar and current time from the service each second. It stops rescheduling
	 * once the service is not playing or onStop has dropped the seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int time = audioService.getCurrentPosition();
					String pt;
					if (time != -1) {
						seekBar.setProgress(time);
						pt = TimeFormat.format(time);
					} else {
						seekBar.setProgress(time);
						pt = "0:00";
					}
					setCurrentTimeText(pt);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Sets up the controls and the list, restores dialog and title state, then gets a playlist in
	 * one of three ways: wait for a manager operation already running, ask the manager to load a
	 * saved copy when the list is expandable, or build the list directly from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio575844_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton imgButton = (ImageButton) findViewById(R.id.prev);
		if (imgButton != null) {
			imgButton.setOnClickListener(this);
		}
		imgButton = (ImageButton) findViewById(R.id.next);
		if (imgButton != null) {
			imgButton.setOnClickListener(this);
		}
		imgButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imgButton != null) {
			imgButton.setOnClickListener(this);
		}
		imgButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imgButton != null) {
			imgButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) appNameResId = NowPlayingText.getDefaultId(this);

		// The local flag also counts a fetch that was still pending at save time. The field keeps
		// only the saved showing flag.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) showingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is shown at once, before the service connects.
			if (statusText != null) setTrackTitleText(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// If the manager is already loading or expanding, for example after a rotation, no second
		// request is sent. The reply will reach the receiver registered in onStart.
		if (Audio575844_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio575844_track_types, R.array.Audio575844_track_files);
			}
			if (Audio575844_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio575844_track_types, R.array.Audio575844_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Passes 0 instead of 86,400,000 ms (24 × 60 × 60 × 1000, one day) when the
				// track-info dialog was showing or pending.
				long maxAgeMillis = (this.showingTrackInfo || showingTrackInfo) ? 0 : 24 * 60 * 60 * 1000;
				loadPlaylistIfStale(maxAgeMillis);
			} else {
				// A list that needs no expansion is built synchronously from the resource arrays,
				// with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio575844/playlist_1016404_417767_575844";
				Playlist.PlaylistExpander loadedExpander = expander.addTracks(this, R.array.Audio575844_track_files, R.array.Audio575844_track_titles, R.array.Audio575844_track_descriptions, R.array.Audio575844_track_types);
				loadedExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				loadedExpander.shuffleMode = getShuffleMode();
				loadedExpander.repeatMode = getRepeatMode();
				loadedExpander.id = getClass().getName();
				playlist = loadedExpander.build();
				refreshList();
			}
		}

		// The hardware volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout);

		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 uses the theme's toolbar title colour until onToolbarSwatchReady supplies the real
		// one.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The message dialog's view is kept in trackInfoView for onPrepareDialog and
		// onSaveInstanceState. OK and cancel both clear showingTrackInfo, so the dialog is not
		// rebuilt after a rotation.
		switch (id) {
			case DIALOG_MESSAGE:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			case DIALOG_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog, so the next showDialog builds
				// a new one and onPrepareDialog starts a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null) return;
		int id = v.getId();
		if (id == R.id.play) {
			// Play hands this list to the service and plays its current index, or index 0 when
			// there is no list.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int position = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.TalleLor.djmananaoffline.extra.TRACK_INDEX", position);
				intent.putExtra("com.TalleLor.djmananaoffline.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service is playing this list, the previous action goes to the service.
			// Otherwise only this list's current index moves and the rows are rebound, without
			// playing anything.
			if (isPlayingPlaylist()) {
				final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(Audio575844.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(Audio575844.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();

			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Group ids for the track context menu. The SET values also serve as runtime-permission
	 * request codes.
	 */
	private static final int SET_RINGTONE_MENU = 1;
	private static final int SET_NOTIFICATION_MENU = 2;
	private static final int SET_ALARM_MENU = 3;
	private static final int SHARE_TRACK_MENU = 4;
	private static final int TRACK_INFO_MENU = 6;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position set in onCreateTrackContextMenu. Items with id -1
		// go to the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case SET_RINGTONE_MENU:
				if (ringtoneMenuEnabled) {
					// Write-settings access is checked first. setSoundWithPermission then checks
					// storage permission before the ringtone service starts.
					if (canWriteSettings()) {
						setSoundWithPermission(SET_RINGTONE_MENU, trackIndex);
					} else {
						requestWriteSettingsPermission(SET_RINGTONE_MENU, trackIndex);
					}
				}
				break;
			case SET_NOTIFICATION_MENU:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(SET_NOTIFICATION_MENU, trackIndex);
					} else {
						requestWriteSettingsPermission(SET_NOTIFICATION_MENU, trackIndex);
					}
				}
				break;
			case SET_ALARM_MENU:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(SET_ALARM_MENU, trackIndex);
					} else {
						requestWriteSettingsPermission(SET_ALARM_MENU, trackIndex);
					}
				}
				break;
			case TRACK_INFO_MENU:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// Setting the pending item and showing the progress dialog is enough:
						// onPrepareDialog starts the matching fetch.
						pendingInfoItem = audioItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			case SHARE_TRACK_MENU:
				if (shareMenuEnabled) {
					AudioItem audioItem = null;
					boolean haveIt = false;
					String sound = "";
					if (playlist != null) {
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// If describing the item yields empty text, the app name is shared
							// instead.
							sound = describeItem(audioItem);
							if (sound.length() == 0) {
								sound = getString(R.string.listening_to, NowPlayingText.getText(this, appNameResId));
							}
							haveIt = true;
						} else {
							Toast.makeText(Audio575844.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio575844.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (haveIt) {
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, sound);
						startActivity(shareIntent);
					}
				}
				break;
			case TYPE_CACHE_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					// Bound: the download is requested directly. Unbound: AudioCacheService is
					// started with a DOWNLOAD intent and auto-play off.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.requestDownload(audioItem.uri);
						}
						else {
							Intent downloadIntent = new Intent("com.TalleLor.djmananaoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.TalleLor.djmananaoffline.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.TalleLor.djmananaoffline.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case TYPE_CACHE_QUEUE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Builds a PendingIntent that will play this track from this playlist in
						// AudioService once the download finishes. It carries a second
						// PendingIntent to reload the saved playlist. A fresh IdGenerator value is
						// used as each request code, so the platform does not match either
						// PendingIntent with an existing one.
						int triggerCode = IdGenerator.next();

						Playlist listToPlay = playlist;
						String title = audioItem.title;
						Intent intent = new Intent("com.TalleLor.djmananaoffline.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.TalleLor.djmananaoffline.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.TalleLor.djmananaoffline.extra.PLAYER_TYPE", 0);
						if (listToPlay != null) intent.putExtra("com.TalleLor.djmananaoffline.extra.PLAYLIST_ID", listToPlay.id);
						intent.putExtra("com.TalleLor.djmananaoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio575844_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							intent.putExtra("com.TalleLor.djmananaoffline.extra.TITLE", title);
						Intent loadIntent = Audio575844_PlaylistManager.createLoadIntent(this, "Audio575844_playlist.json");
						intent.putExtra("com.TalleLor.djmananaoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						// If no PendingIntent is created, a toast is shown and the method returns,
						// skipping the download request.
						PendingIntent autoPlayIntent = PendingIntent.getService(this, triggerCode, intent, 0);
						if (autoPlayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
							}
							else {
								Intent downloadIntent = new Intent("com.TalleLor.djmananaoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.TalleLor.djmananaoffline.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.TalleLor.djmananaoffline.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.TalleLor.djmananaoffline.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(downloadIntent);
							}
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case TYPE_CACHE_PLAY:
			case TYPE_CACHE_CURRENT:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case TYPE_CACHE_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case TYPE_CACHE_PAUSE:
				if (audioService != null && playlist != null) {
					// Pause and stop act only when the chosen track is the current track of the
					// list the service is playing.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case TYPE_CACHE_STOP:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case TYPE_CACHE_CLEAR_PROGRESS:
				if (audioService != null && playlist != null) {
					boolean changeIt = false;
					// For the current track the service also seeks to 0. The cache's stored
					// progress is reset in both cases when the cache service is bound, and rows
					// are rebound only if something changed.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						changeIt = true;
					}
					if (changeIt) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
						changeIt = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
							changeIt = true;
						}
					}
					if (changeIt) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case TYPE_CACHE_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Bound: the item is deleted directly. Unbound: AudioCacheService is
						// started with a DELETE intent.
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
						}
						else {
							Intent intent = new Intent("com.TalleLor.djmananaoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.TalleLor.djmananaoffline.extra.FROM_URI", audioItem.uri);
							startService(intent);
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio575844_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled, the share item is always shown in the toolbar with its icon.
		// Otherwise it is removed.
		if (shareActionEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable lists. An animation asked for before the
		// menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		// Cancels any running fetch so its result is not delivered to a destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		// The blinker's main-looper ticks would otherwise outlive the activity.
		blinkTimer.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
			case R.id.goto_current_track:
				// Scrolls to the current track, or tells the user there is none.
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
					handled = true;
					break;
				}
				Toast.makeText(Audio575844.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first because refreshList scrolls back to it once
				// the expanded list arrives.
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				String sound = "";
				boolean haveIt = false;
				// Prefers the service's now-playing text when it has a prepared track and appends
				// the URI for remote items. Otherwise it describes this list's current item. If
				// neither applies, or the text comes out empty, the app name is shared.
				if (audioService != null && audioService.isPrepared()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						sound = getString(R.string.listening_to, trackName);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote()) {
						if (sound.length() > 0) sound += " ";
						sound += item2.uri;
					}
					haveIt = true;
				} else if (playlist != null) {
					int currentPosition = playlist.getCurrentIndex();
					if (currentPosition != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						sound = describeItem(audioItem);
						haveIt = true;
					}
				}
				if (!haveIt) {
					// Show the app name
					sound = getString(R.string.listening_to, NowPlayingText.getText(this, appNameResId));
				} else if (sound.length() == 0) {
					sound = getString(R.string.listening_to, NowPlayingText.getText(this, appNameResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, sound);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.stop :
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}
		if (handled) return true;
		if (super.onOptionsItemSelected(item)) return true;
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_MESSAGE) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									// Posting the scroll lets it run after the text is laid out,
									// so the saved offset from before a rotation can be reached.
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			// Live streams fetch metadata from the URL unless isNewBadHtml returns false, in which
			// case the dialog opens with the empty result. Asset tracks read the file from the
			// APK's assets. Any other track is read by FileTrackInfoTask.
			AudioItem item = pendingInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingInfoItem = item;
						Audio575844_DownloadListener taskListener = new Audio575844_DownloadListener(this, item);
						MetadataFetchTask fetchTask = new MetadataFetchTask(taskListener);
						infoTask = fetchTask;
						fetchTask.execute(new String[]{ item.uri });
					} else {
						showTrackInfo(item, TrackResult.empty());
					}
				} else {
					pendingInfoItem = item;
					Audio575844_TrackInfoCallback taskListener = new Audio575844_TrackInfoCallback(this, item);
					if (item.isAsset()) {
						// The asset's folder is the playlist's. A dialog restored before the
						// playlist is loaded again waits for PlaylistManagerReceiver to prepare it.
						if (playlist == null) return;
						AssetMetadataTask assetTask = new AssetMetadataTask(taskListener);
						infoTask = assetTask;
						try {
							String file = item.uri;
							String folder = playlist.folder;
							// Asset paths are relative to the playlist folder. For example, folder
							// "music" and uri "a.mp3" open "music/a.mp3".
							if (folder != null && !"".equals(folder)) file = folder + "/" + file;
							assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(file) });
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null) {
								handler.post(new Audio575844_ResetTask(this, item));
							}
						}
					} else {
						FileTrackInfoTask fileTask = new FileTrackInfoTask(taskListener);
						infoTask = fileTask;
						fileTask.execute(new String[]{ item.uri });
					}
				}
			} else {
				// With no pending item, an error toast is posted instead of starting a fetch.
				if (handler != null) handler.post(new Audio575844_ErrorToast(this));
			}
		}
	}

	/**
	 * Checks the shuffle and repeat radio items that match the modes stored in preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				Playlist.ShuffleMode trackMode = getShuffleMode();
				int menuItemId = trackMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = shuffleModeMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem menuItem = repeatModeMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// Uses the track index saved before the prompt. The pending fields are cleared whatever
		// the result, including for request codes handed to the superclass.
		switch (requestCode) {
			case SET_RINGTONE_MENU: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, TYPE_RINGTONE);
				}
				break;
			}
			case SET_NOTIFICATION_MENU: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, TYPE_NOTIFICATION_SOUND);
				}
				break;
			}
			case SET_ALARM_MENU: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// When returning to a stopped screen, an expandable list is refreshed: expanded again if
		// the last manager status was EXPANDED, or reloaded if the saved copy is older than a day
		// when it was SAVED.
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio575844_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The scroll offset is read from the live dialog view, so a rebuilt dialog can scroll back
		// to where the user was.
		super.onSaveInstanceState(savedInstanceState);
		if (pendingInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Named preferences that hold the shuffle and repeat modes. They are separate from the
	 * activity's own preferences, which hold the list position.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.TalleLor.djmananaoffline.AudioActivity", 0);
	}

	/**
	 * Binds to AudioService unless a bind is already in progress or done, registers the three
	 * local receivers once, and refreshes the controls. onStop undoes each of these steps.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		podcastMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.TalleLor.djmananaoffline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.TalleLor.djmananaoffline.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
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
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.TalleLor.djmananaoffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.TalleLor.djmananaoffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.TalleLor.djmananaoffline.Audio575844.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.TalleLor.djmananaoffline.Audio575844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.TalleLor.djmananaoffline.Audio575844.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.TalleLor.djmananaoffline.Audio575844.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.TalleLor.djmananaoffline.Audio575844.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The list is saved only when it is expandable and the manager is not already saving or
		// expanding.
		if (playlistExpandable && !Audio575844_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// serviceBinding stays true from bindService until here, so it marks both bound and
		// still-connecting states for unbinding.
		if (serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached views are dropped and looked up again on next use.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Despite its name, this stops the blink timer and leaves the current time visible. It does
	 * nothing until the time view has been looked up.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Expands the refresh action view if the menu item exists. Otherwise it sets
	 * startProgressWhenReady so onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation() {
		boolean isDownloading = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			isDownloading = false;
		}
		startProgressWhenReady = isDownloading;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
		// -1 means no swatch colour, so the controls keep their background. The title colour is
		// still passed on, where -1 selects the theme default.
		if (rgb != -1) {
			toolbarColor = rgb;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(titleTextColor);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.TalleLor.djmananaoffline.Audio575844.PlaylistManager.action.SAVE", null, this, Audio575844_PlaylistManager.class);
		intent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME", "Audio575844_playlist.json");
		// The list goes into the manager's static slot before the SAVE request starts.
		Audio575844_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void refreshList() {
		if (recyclerView == null) return;

		// The adapter is created once. Later calls swap its playlist and scroll to the saved row.
		// A pending auto-play then follows the same rule as onServiceConnected: it plays only when
		// the service is stopped, or is paused on another list. It is skipped when the service is
		// paused on this list or playing.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio575844));
		}
		else {
			PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null && layoutManager != null) {
			int scrollToIndex = prefs.getInt("listIndex", 0);
			layoutManager.scrollToPosition(scrollToIndex);
		}
		if (playlist != null && audioService != null) {
			boolean isSamePlaylist = false;
			if (autoPlayTrack >= 0) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					isSamePlaylist = true;
				}
				if ((audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
				return;
			} else {
				if (autoPlayPending) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						isSamePlaylist = true;
					}
					if ((audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws if the stored name is not a ShuffleMode. The fallbacks below run only
			// when getPrefs returns null. getRepeatMode follows the same pattern with OFF as its
			// default.
			result = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			result = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Coming back from the write-settings screen with access granted, the stored request is
		// retried, and setSoundWithPermission then checks storage permission. A denial drops the
		// request.
		if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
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
}
