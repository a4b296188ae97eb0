/*
 * Drives a screen that lists one fixed set of audio tracks and plays them through a bound
 * AudioService, with play, pause, previous, next, seek, shuffle and repeat controls. The track
 * list comes either straight from resource arrays or, when the list can be expanded, from
 * Audio575837_PlaylistManager, which loads, expands and saves a JSON copy and answers with local
 * broadcasts that PlaylistManagerReceiver turns into the shared playlist field. The service
 * reports state, position, text and errors through AudioServiceReceiver, and each report is
 * ignored unless the service's playlist is this one. onCreate builds the views and starts the
 * list, onStart binds the service and registers the receivers, and onStop saves and lets go of
 * them again. A per-track context menu opens track info fetched by background lookups, starts
 * ringtone assignment after a storage and settings permission flow, shares text and drives cache
 * actions, while shuffle and repeat choices persist in shared preferences.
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
 * Serves as its own click listener for the transport buttons and as both listener roles of
 * PlaylistAdapter; refreshTrackList passes this for those roles when it creates the adapter, so
 * track taps come back through onTrackClick and long presses through onCreateTrackContextMenu.
 */
public class Audio575837 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Builds the name from a literal: "Audio" lower-cased gives "audio", and the suffix makes
   * "audio_event".
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Static, so one reachability object serves every instance of this screen; isParentReachable
   * asks it about the "material" key.
   */
  private static AndromoActivity.ParentReachability parentReachability =
    new AndromoActivity.ParentReachability();
  private static boolean enabled = true;

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio575837_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Hands the base class the class names listed in the activity_000_classes array resource.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return parentReachability.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * The audio_main layout must carry the recycler view, since onCreate calls methods on it without
   * a null check; the other views looked up later are optional and checked one by one.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  // Interface method from TrackClickListener
  @Override
  public final void onTrackClick(int position) {
    // Negative positions such as RecyclerView.NO_POSITION (-1) are dropped; any other position
    // goes to playTrack, which moves the local current index and asks the service to play it.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  // Interface method from ContextMenuListener
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    // Each entry added below uses the track position as its item id and the action as its group
    // id, which is how onContextItemSelected recovers both. With no playlist or an out-of-range
    // position the menu gets no entries at all.
    if (playlist == null || !playlist.isValidIndex(position)) {
      return;
    }

    AudioItem item = playlist.getItem(position);
    // A null item at a valid index still gets the optional entries, but under the generic title
    // and without the track info entry.
    if (item == null) {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    } else {
      menu.setHeaderTitle(item.title);
      // order 0, so will appear first
      menu.add(Audio575837.Menus.TRACK_INFO, position, 0,
        R.string.audio_context_menu_track_info);
    }

    // hasTelephony also answers true when no TelephonyManager is available, so the ringtone entry
    // is hidden only on devices that report no phone type.
    if (ringtoneMenuEnabled && hasTelephony()) {
      menu.add(Audio575837.Menus.RINGTONE, position, 0,
        R.string.audio_context_menu_ringtone);
    }
    if (notificationMenuEnabled) {
      menu.add(Audio575837.Menus.NOTIFICATION, position, 0,
        R.string.audio_context_menu_notification_sound);
    }
    if (alarmMenuEnabled) {
      menu.add(Audio575837.Menus.ALARM, position, 0,
        R.string.audio_context_menu_alarm_sound);
    }
    if (shareMenuEnabled) {
      menu.add(Audio575837.Menus.SHARE, position, 0,
        R.string.audio_context_menu_share);
    }
  }

  /**
   * Lays out the screen, restores saved dialog and status state, then either builds the playlist
   * at once or hands the work to Audio575837_PlaylistManager. Playback is not touched here;
   * binding to the service waits for onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio575837_activity_title);
    // The music controls sit behind a ViewStub that is swapped for the music_controls layout; if
    // the stub is absent the controls are simply not wired, since every later lookup checks for
    // null.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // An inflated id of -1 (View.NO_ID) leaves the inflated root with the id from its own layout
      // rather than the stub's id.
      stub.setInflatedId(-1);
      View stubView = stub.inflate();
      if (stubView == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Buttons are cached in fields so updatePlayPauseButtons can toggle them later; every button
    // found gets this activity as listener, and onClick dispatches on the view id.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // Set up view for list of tracks
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // This setting allows some optimizations if changes in the content
    // do not change the layout size of the RecyclerView
    recyclerView.setHasFixedSize(true);
    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 marks the title resource as not yet chosen; the default id that replaces it feeds the
    // share text fallback in onContextItemSelected and onOptionsItemSelected.
    if (appTitleResId == -1) {
      appTitleResId = NowPlayingText.getDefaultId(this);
    }

    // haveMetadata is true when a track info dialog was open or a lookup was still pending at save
    // time; it only decides the age limit for loading the saved playlist below.
    boolean haveMetadata;
    // Each key here is written by onSaveInstanceState under the same name, so renaming one side
    // alone silently drops that value on recreation.
    if (savedInstanceState != null) {
      haveMetadata = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = haveMetadata;
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      pendingInfoItem =
        savedInstanceState.getParcelable("GettingTrackInfo");
      // A pending lookup counts as metadata too, because the GETTING_TRACK_INFO dialog comes back
      // with the screen and an asset lookup needs the playlist's folder to resume.
      if (pendingInfoItem != null) {
        haveMetadata = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription =
        savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      // statusText goes through setTitleText, which stores it back into the field, so a restored
      // error or track text reappears before the service reports again.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTitleText(statusText);
      }
      // startProgressWhenReady survives recreation so a refresh spinner that was running is
      // restarted in onCreateOptionsMenu once the menu exists.
      startProgressWhenReady =
        savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable =
        savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      haveMetadata = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      // AutoPlayTrack defaults to -1, meaning no track; a value of 0 or more is consumed once, by
      // refreshTrackList or by onServiceConnected, whichever finds both playlist and service
      // first.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // With autoPlayFirst false, only an explicit AutoPlayTrack extra can start playback without a
    // tap.
    autoPlayFirst = false;

    // When the manager is already loading or expanding, for instance across a rotation, no second
    // request is sent; the running one answers through PlaylistManagerReceiver.
    if (!Audio575837_PlaylistManager.isLoadingOrExpanding(this)) {
      // Determine if playlist is expandable
      playlistExpandable =
        Playlist.isExpandable(this, R.array.Audio575837_track_types,
          R.array.Audio575837_track_files);
      if (playlistExpandable) {
        // needRefresh keeps the refresh menu item for expandable lists. The load request below
        // passes one day (DateUtils.DAY_IN_MILLIS, 86,400,000 ms) as the maximum age in the normal
        // case, and 0L when dialog state must be restored.
        needRefresh = true;
        // If a metadata lookup is pending, or if it's showing track info,
        // load the saved playlist regardless of its age
        startPlaylistLoad(!showingTrackInfo && !haveMetadata ?
          DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        // A list that cannot be expanded is built synchronously from the four resource arrays, so
        // it is ready before the service connects and no manager round trip is needed.
        Playlist.PlaylistExpander builder =
          new Playlist.PlaylistExpander(this);
        builder.path = "Audio575837/playlist_1016404_417767_575837";
        Playlist.PlaylistExpander tracksBuilder =
          builder.addTracks(this, R.array.Audio575837_track_files,
            R.array.Audio575837_track_titles,
            R.array.Audio575837_track_descriptions,
            R.array.Audio575837_track_types);
        // Modes come from stored preferences and the id is this class name, the same id
        // expandPlaylist gives, so both routes produce lists with the same id.
        tracksBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        tracksBuilder.shuffleMode = getShuffleMode();
        tracksBuilder.repeatMode = getRepeatMode();
        tracksBuilder.id = getClass().getName();
        playlist = tracksBuilder.build();
        refreshTrackList();
      }
    } else {
      // Only on a fresh start is expandability recomputed here; on recreation the value restored
      // from PlaylistIsExpandable is kept.
      if (savedInstanceState == null) {
        // only do this once
        needRefresh = playlistExpandable =
          Playlist.isExpandable(this,
            R.array.Audio575837_track_types, R.array.Audio575837_track_files);
      }
      // If an expansion is under way the spinner is requested now; startRefreshAnimation defers it
      // until the menu item exists.
      if (Audio575837_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Make the volume buttons control the music volume
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display =
      ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
        .getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Initialize the control colors from the toolbar theme
    applyThemeColors(-1);
  }

  // may return null
  private SharedPreferences getPreferences2() {
    // A named preference file, separate from the activity-private file used for the list position,
    // holds the PLAYLIST_MODE and REPEAT_MODE entries written by setShuffleMode and setRepeatMode.
    return getSharedPreferences("com.TalleLor.djmananaoffline.AudioActivity",
      Context.MODE_PRIVATE);
  }

  /**
   * Applies a repeat mode to the bound service, the local playlist, the indicator icon and the
   * stored preference. Either object may be absent, in which case the stored value still wins the
   * next time getRepeatMode is read. A null or empty message shows no toast, which is how the
   * options menu calls it.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    SharedPreferences preferences = getPreferences2();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        // commit writes synchronously, so a getRepeatMode call right after, such as in
        // onPrepareOptionsMenu, already sees the new name.
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the list
   * because row order may change, updates the indicator and stores the mode name.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // The service copy is reshuffled only when it does not match the local playlist, or when there
    // is no local playlist; a matching copy is left alone after the local shuffle above.
    Playlist servicePlaylist =
      audioService != null ? audioService.getPlaylist() : null;

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE
        && (playlist != null ? !servicePlaylist.matches(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();

    updateShuffleIndicator(mode);

    SharedPreferences preferences = getPreferences2();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Returns the stored shuffle mode, SEQUENTIAL when nothing is stored. Enum valueOf throws
   * IllegalArgumentException for a stored name that is not a ShuffleMode constant and never
   * returns null, so the fallbacks to the playlist and the service are reached only when no
   * preferences object is returned.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode;
    SharedPreferences preferences = getPreferences2();
    if (preferences != null) {
      mode = Playlist.ShuffleMode.valueOf(
        preferences.getString("PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      mode = null;
    }
    if (mode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Same lookup as getShuffleMode for the REPEAT_MODE entry, with OFF as the default when nothing
   * is stored.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode;
    SharedPreferences preferences = getPreferences2();
    if (preferences != null) {
      mode = Playlist.RepeatMode.valueOf(
        preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      mode = null;
    }
    if (mode == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getRepeatMode();
      }
      mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  /**
   * Binds the current playlist to the list, restores the scroll position and runs a pending
   * autoplay. It is called whenever playlist is replaced, so it must cope with an adapter that
   * already exists and a service that is not yet bound.
   */
  private void refreshTrackList() {
    if (recyclerView == null) {
      return;
    }
    // The adapter is created once and afterwards only given the new playlist, which keeps its
    // listeners and the row layout.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
        new PlaylistAdapter(this, this,
          this, playlist, R.layout.audio_list_row_audio575837));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // restore position in list
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      // listIndex is the first fully visible row saved by savePlaybackPosition in the activity's
      // private preferences; 0 when never saved.
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // Autoplay needs both the list and the service; if the service is not bound yet,
    // onServiceConnected runs the same check later.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        // If the autoplay track is specified, play it
        boolean samePlaylist =
          playlist.isSamePlaylist(audioService.getPlaylist());
        // && binds tighter than ||, so this plays when the service is stopped, or when it is
        // paused on another playlist. Example: service paused on this same list, so no autoplay;
        // the request is still cleared on the next line.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // Without an autoplay request nothing more happens; autoPlayFirst is already false in that
        // case.
        if (!autoPlayFirst) {
          return;
        }
        boolean samePlaylist =
          playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      // only do this once
      autoPlayFirst = false;
    }
  }

  /**
   * Asks the manager to read Audio575837_playlist.json, passing maxAge as the MAX_AGE_MILLISECS
   * extra. The answer arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes
   * the receiver call expandPlaylist.
   */
  private void startPlaylistLoad(long maxAge) {
    Intent loader =
      new Intent("com.TalleLor.djmananaoffline.Audio575837.PlaylistManager.action.LOAD",
        null, this, Audio575837_PlaylistManager.class);
    loader.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME",
      "Audio575837_playlist.json");
    loader.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
      maxAge);
    startService(loader);
  }

  /**
   * Passes a playlist with path, modes and id but no tracks added, plus the resource
   * array ids, to the manager. The result arrives as PLAYLIST_EXPANDED and is read back through
   * getCurrentPlaylist.
   */
  private void expandPlaylist() {
    // The application context serves as the intent's context; only the action and target class
    // matter to startService here.
    Intent expander =
      new Intent("com.TalleLor.djmananaoffline.Audio575837.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio575837_PlaylistManager.class);
    Playlist.PlaylistExpander builder =
      new Playlist.PlaylistExpander(this);
    builder.path = "Audio575837/playlist_1016404_417767_575837";
    builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    // The playlist reaches the manager through this static call rather than the intent, so it has
    // to be in place before startService runs.
    Audio575837_PlaylistManager.setCurrentPlaylist(builder.build());
    expander.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio575837_track_files);
    expander.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio575837_track_titles);
    expander.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio575837_track_descriptions);
    expander.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio575837_track_types);
    expander.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME",
      "Audio575837_playlist.json");
    // SAVE_AFTER_EXPANDING asks the manager to write the result itself, and the PLAYLIST_EXPANDED
    // branch of the receiver does no save of its own.
    expander.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
      true);
    startService(expander);
    // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
    // PlaylistManagerReceiver.
    startRefreshAnimation();
  }

  /**
   * Clearing startProgressWhenReady as well keeps a menu created later from restarting a spinner
   * that has already been stopped.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Expands the refresh item's action view when the menu exists; otherwise records the request in
   * startProgressWhenReady, which onCreateOptionsMenu checks and onSaveInstanceState keeps.
   */
  private void startRefreshAnimation() {
    boolean startWhenReady;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startWhenReady = false;
    } else {
      // the menu item is not ready yet; start when it is created
      startWhenReady = true;
    }
    startProgressWhenReady = startWhenReady;
  }

  /**
   * From API 23 writing system settings needs the user's explicit grant, checked with
   * Settings.System.canWrite; below that there is no such runtime grant and true is returned.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE, as on a device without
   * a phone radio; a missing TelephonyManager counts as having telephony.
   */
  private boolean hasTelephony() {
    TelephonyManager telephony =
      (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephony == null
      || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Stores the list scroll position, and the playback state name and current index when a playlist
   * exists, in the activity's private preferences; runs on pause and before a manual refresh.
   */
  private void savePlaybackPosition() {
    if (layoutManager == null) {
      // don't save anything if the list was unable to be created for some reason
      return;
    }
    // save position in list
    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    // NO_POSITION (-1) comes back when no row is fully visible, for example with one very tall
    // row; 0 is stored instead so scrollToPosition later gets a valid index.
    if (listIndex == RecyclerView.NO_POSITION) {
      listIndex = 0;
    }
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putInt("listIndex", listIndex);
        if (playlist != null) {
          editor.putString("playerState", playlist.playbackState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * Binds to the audio service and registers the three local receivers, each at most once, then
   * redraws the controls from whatever service reference is still held.
   */
  @Override
  protected void onStart() {
    super.onStart();

    // Hook up to audioService, but don't stop it when this Activity is destroyed
    playerType = PodcastPreferences.getPlayerType(this);
    // bindRequested, not audioServiceBound, guards the bind because the connection arrives
    // asynchronously; without it a second bind could be issued before the first one connects.
    if (!audioServiceBound && !bindRequested) {
      bindRequested = true;
      Intent audioIntent =
        new Intent("com.TalleLor.djmananaoffline.audio.action.START", null, this,
          AudioService.class);
      // BIND_AUTO_CREATE creates the service if needed; binding alone delivers no start command,
      // so playback begins only with the startService calls in playTrack and onClick.
      audioIntent.putExtra("com.TalleLor.djmananaoffline.extra.PLAYER_TYPE", 0);
      bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Listen to updates from the service via a broadcast receiver
    if (audioServiceReceiver == null) {
      // These actions are local broadcasts from the audio service; AudioServiceReceiver drops them
      // all unless this screen's playlist is the one being played.
      IntentFilter filter =
        new IntentFilter("com.TalleLor.djmananaoffline.broadcast.STATE_CHANGED");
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

    // Ringtone results arrive as RINGTONE_SET or ERROR from SetRingtoneService, which
    // setRingtoneForItem starts.
    if (ringtoneReceiver == null) {
      IntentFilter filter =
        new IntentFilter("com.TalleLor.djmananaoffline.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.TalleLor.djmananaoffline.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    // Receives the answers to startPlaylistLoad, expandPlaylist and savePlaylist; onStop
    // unregisters it, so answers arriving while the screen is stopped are not seen, and onRestart
    // asks again based on the manager's stored status.
    if (playlistManagerReceiver == null) {
      IntentFilter filter =
        new IntentFilter(
          "com.TalleLor.djmananaoffline.Audio575837.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.TalleLor.djmananaoffline.Audio575837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.TalleLor.djmananaoffline.Audio575837.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.TalleLor.djmananaoffline.Audio575837.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.TalleLor.djmananaoffline.Audio575837.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // audioService is kept across onStop and only cleared in onDestroy, so after a restart the
    // controls reflect the old reference until onServiceConnected refreshes it.
    updateControls();
  }

  /**
   * Resolves two tints: normalColor for active controls and text, accentColor as an inactive shade
   * of it for the shuffle and repeat indicators. With -1 and no toolbar_theme attribute (resolved
   * id 0), normalColor keeps its previous value.
   */
  private void applyThemeColors(int toolbarSwatch) {
    if (toolbarSwatch == -1) {
      int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        toolbarSwatch = ThemeUtils.getTitleColor(ThemeUtils.getThemeContext(this, theme));
        normalColor = toolbarSwatch;
      }
    } else {
      normalColor = toolbarSwatch;
    }
    // accentColor starts equal to normalColor and only becomes the inactive shade when the toolbar
    // theme resolves.
    accentColor = normalColor;
    int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      accentColor =
        ThemeUtils.getInactiveColor(ThemeUtils.getThemeContext(this, theme), normalColor);
    }
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(normalColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(normalColor);
    }
    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(normalColor);
    }
  }

  /**
   * -1 as background means no swatch color, so the controls bar keeps its background, but the
   * title color is still applied; a -1 title color makes applyThemeColors fall back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarBackgroundColor, int titleTextColor) {
    if (toolbarBackgroundColor != -1) {
      swatchColor = toolbarBackgroundColor;
      LinearLayout layout =
        (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(swatchColor);
      }
    }
    applyThemeColors(titleTextColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Saving on pause rather than on stop keeps the list position even when another window only
   * partly covers this screen.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackPosition();
    configChanging = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Runs only for expandable lists when the screen returns from being stopped. The manager's
   * stored status decides the follow-up: EXPANDED re-expands from resources, SAVED reloads the
   * saved file with a one-day limit, any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.refresh();
      PlaylistStatus status = Audio575837_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();

    // save expandable playlist if there isn't an expansion in progress
    if (playlistExpandable && !Audio575837_PlaylistManager.isSavingOrExpanding(this)) {
      // The save is skipped while the manager is saving or expanding, since an expansion started
      // by expandPlaylist saves its own result.
      savePlaylist();
    }

    // Cancelling with true lets the task's loop stop at its next isCancelled check and keeps
    // onPostExecute from running.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Stop listening for status updates by unbinding from the audio service.
    // This does not stop the audioService from running in the background.
    if (bindRequested) {
      // bindRequested is cleared together with audioServiceBound so the next onStart binds again;
      // unbinding when only requested also withdraws a bind whose connection has not arrived yet.
      unbindService(audioConnection);
      audioServiceBound = false;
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

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Dropping seekBar also ends the progressUpdater loop, which returns without reposting when
    // seekBar is null; titleView is looked up again by setTitleText.
    titleView = null;
    seekBar = null;

    // Stops the spinner and clears the deferred start, so after a restart it only shows again if a
    // new expansion starts.
    stopRefreshAnimation();
  }

  /**
   * Cancels a running metadata lookup and forgets its item before the screen goes away.
   */
  @Override
  protected void onDestroy() {
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingInfoItem = null;
    // The blinker's main-looper ticks would otherwise outlive the activity.
    progressBlinker.stop();
    // The service reference is cleared only here, not in onStop.
    audioService = null;
    super.onDestroy();
  }

  /**
   * Writes every key onCreate reads back. The pending lookup item is stored only when one exists,
   * and the track info scroll offset only while the dialog is showing; otherwise no offset is
   * written and onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingInfoItem);
    }
    // LastBad7Html is the key under which lastFailedUrl is kept; it must match the key read in
    // onCreate.
    outState.putString("LastBad7Html", lastFailedUrl);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * True when the service's playlist is this screen's playlist, whatever the playback state; it
   * gates the controls, the service broadcasts and the previous and next buttons.
   */
  private boolean isCurrentPlaylistPlaying() {
    return audioService != null
      && playlist != null
      && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  // True if the cache file with the given name exists on storage
  private boolean cacheFileExists(String filename) {
    return audioCacheService != null && filename != null && filename.length() > 0
      && new File(audioCacheService.getCachePath(filename)).exists();
  }

  // Brings the service playlist in line with a newly loaded playlist,
  // keeping the track that the service is currently playing
  private void syncServicePlaylist(Playlist loadedPlaylist) {
    // Hands a freshly loaded or expanded playlist to the service. Callers assign it to playlist
    // first, so the matches check below compares the service copy with the new list. Nothing
    // happens while audioService or loadedPlaylist is null.
    if (audioService != null && loadedPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // When the service copy already matches, the loaded list keeps its own index and only the
        // playback state is copied.
        if (!servicePlaylist.matches(playlist)) {
          // A service busy with a different playlist is left alone: the method returns before any
          // hand-over.
          if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
            return;
          }
          // The service's index is trusted only if it still points at the item the service is
          // playing. Example: the service is at index 3, but after re-expansion index 3 holds
          // another track; the playing item is then searched in the loaded list, first as an item
          // and then by its uri, and found at, say, index 5.
          int currentTrack = servicePlaylist.getCurrentIndex();
          if (currentTrack == RecyclerView.NO_POSITION
            || !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
            audioService.getCurrentItem())) {
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
              currentTrack = loadedPlaylist.indexOf(audioItem);
              if (currentTrack == RecyclerView.NO_POSITION) {
                currentTrack = loadedPlaylist.indexOf(audioItem.uri);
              }
            } else {
              currentTrack = RecyclerView.NO_POSITION;
            }
          }
          // An index that was not found (-1) or is out of range leaves the loaded list's own index
          // unchanged.
          if (loadedPlaylist.isValidIndex(currentTrack)) {
            loadedPlaylist.setCurrentIndex(currentTrack);
          }
        }
        // The playback state is copied whenever the service had a playlist that matched or was the
        // same list.
        loadedPlaylist.playbackState = audioService.getPlaybackState();
      }
      // Also reached when the service had no playlist. startIndex is cleared on every playlist
      // hand-over, as in playTrack and onServiceConnected.
      audioService.setPlaylist(loadedPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Starts toggling the current-time label; resetProgressLabel stops it and makes the label
   * visible again.
   */
  private void startBlinking() {
    if (progressBlinker != null) {
      progressBlinker.start();
    }
  }

  /**
   * Redraws both indicators from the stored modes rather than from the playlist, so they agree
   * with what getShuffleMode and getRepeatMode report.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Puts the seek bar at 0 and the time at 0:00, finding the seek bar again if onStop cleared the
   * field.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Background pass that reconciles the cache service's record for every track with the files on
   * storage and with what the audio service is doing. The activity field must be set before
   * execute, as doInBackground reads everything through it; the Boolean result tells onPostExecute
   * whether any record changed.
   */
  final class CacheSyncTask extends AsyncTask {

    Audio575837 activity;

    @Override
    protected final void onCancelled() {
    }

    /**
     * Runs on a worker thread and reads the activity's playlist and service fields directly; it
     * checks isCancelled between tracks so the cancel in onStop ends the loop early.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      // Without a playlist or a bound cache service nothing is checked and false is returned.
      if (currentPlaylist != null && activity.audioCacheService != null) {
        boolean sdCardCaching = CacheSettings.isCacheEnabled();
        boolean favoriteQueueing = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          boolean thisPlaylistIsPlaying =
            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When another playlist is playing, the item from AudioItem.empty() is compared instead
          // of a real current item, so no row here is treated as current.
          AudioItem currentTrack = thisPlaylistIsPlaying
            ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = activity.playlist.size();
          changed = false;
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String uri = item.uri;
            boolean trackIsCurrent = item.isSameAs(currentTrack);
            // Only tracks the cache service already tracks are reconciled. An available item whose
            // file is gone, or whose caching is off, becomes unavailable; a DOWNLOADED but
            // unavailable item becomes available if its file exists, otherwise its status is reset
            // to NONE. Example: caching on, file present, DOWNLOADED and unavailable, so it is
            // marked available and changed is set.
            if (activity.audioCacheService.isTracked(uri)) {
              CacheItem cacheItem = activity.audioCacheService.getItemInfo(uri);
              if (cacheItem.available) {
                if (!(sdCardCaching && activity.cacheFileExists(cacheItem.fileName))) {
                  activity.audioCacheService.setItemAvailable(uri, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (sdCardCaching && activity.cacheFileExists(cacheItem.fileName)) {
                  activity.audioCacheService.setItemAvailable(uri, true);
                } else {
                  // force missing file to be re-downloaded
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
              // state comes from the record fetched before the updates above, so a reset to NONE
              // in this pass is not seen until the next pass.
              CacheItem.CacheState state = cacheItem.state;
              // With automatic downloading on, a QUEUED track is requested if it is downloadable
              // and not a live stream.
              if (favoriteQueueing && state == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  activity.audioCacheService.requestDownload(item.uri);
                }
              } else if ((state == CacheItem.CacheState.PLAYING
                || state == CacheItem.CacheState.STREAMING)
                && (!thisPlaylistIsPlaying || !trackIsCurrent)) {
                // it's no longer current or playing
                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }

            // The track the service is playing from this playlist gets its live status: STREAMING
            // or PLAYING while playing, PAUSED while paused; a stopped current track keeps what
            // the earlier checks set.
            if (thisPlaylistIsPlaying && trackIsCurrent) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                } else {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                }
                changed = true;
              } else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                changed = true;
              }
            }
          }
        } else {
          // Without a bound audio service only availability is reconciled, and tracks needing no
          // change are skipped with continue so they do not set changed.
          int trackCount = activity.playlist.size();
          changed = false;
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String uri = item.uri;
            if (activity.audioCacheService.isTracked(uri)) {
              CacheItem cacheItem = activity.audioCacheService.getItemInfo(uri);
              if (cacheItem.available) {
                if (sdCardCaching && activity.cacheFileExists(cacheItem.fileName)) {
                  continue;
                }
                activity.audioCacheService.setItemAvailable(uri, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (sdCardCaching && activity.cacheFileExists(cacheItem.fileName)) {
                  activity.audioCacheService.setItemAvailable(uri, true);
                } else {
                  // force missing file to be re-downloaded
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
              }
              changed = true;
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }

      return new Boolean(changed);
    }

    /**
     * Runs on the main thread; the list is redrawn only when the pass was not cancelled, changed
     * something and the recycler still exists.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        // update indicators in list
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Brings the seek bar, times, title and play or pause buttons in line with the service. The
   * active path needs the service playing this screen's playlist; otherwise everything is reset to
   * the idle look, so callers may invoke it at any time after the layout is set.
   */
  private void updateControls() {
    // The seek bar is looked up on each call because onStop clears the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) {
      // view hierarchy has not been inflated
      return;
    }
    if (audioService != null && isCurrentPlaylistPlaying()) {
      seekBar.setEnabled(true);

      // Before the service is prepared no duration or position is used, so the bar just sits at 0.
      if (audioService.isPrepared()) {
        seekBar.setMax(audioService.getDuration());
        // The title is replaced by the service's text only when no title view is cached, no text
        // is stored, or the no_track text is shown; any other text, such as an error, stays.
        if (titleView == null || statusText == null
          || statusText.equals(getString(R.string.no_track))) {
          setTitleText(audioService.getNowPlayingText());
        }
        int position = audioService.getCurrentPosition();
        String currentTimeString;
        // -1 from getCurrentPosition means no position is known; the bar and label then show 0 and
        // 0:00.
        if (position != -1) {
          seekBar.setProgress(position);
          currentTimeString = TimeFormat.format(position);
        } else {
          seekBar.setProgress(0);
          currentTimeString = "0:00";
        }
        setCurrentTimeText(currentTimeString);

        int duration = audioService.getDuration();
        setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

        // While playing, progressUpdater is scheduled on the seek bar 1000 ms ahead and then
        // reposts itself.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      } else {
        seekBar.setProgress(0);
      }
      // The listener is replaced on each call. Only user drags act; they seek the service only if
      // this playlist is still the played one, but the time label follows the thumb either way.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser && audioService != null) {
            if (isCurrentPlaylistPlaying()) {
              audioService.seekTo(progress);
            }
            setCurrentTimeText(TimeFormat.format(progress));
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });

      updatePlayPauseButtons(audioService.isPlaying());
      return;
    }

    // Disable the seekbar
    seekBar.setEnabled(false);
    // Idle look: no seeking, Play shown, zero times, no_track title, blinking stopped and the list
    // redrawn.
    seekBar.setProgress(0);

    // Show the play button
    updatePlayPauseButtons(false);

    // Display blank play length
    setCurrentTimeText("0:00");
    setTotalTimeText("0:00");
    setTitleText(getString(R.string.no_track));
    resetProgressLabel();
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Self-rescheduling tick that moves the seek bar once per second while the service plays. It
   * ends when the service reference or the seek bar is null, or when the service is no longer
   * playing.
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public void run() {
      if (audioService == null) {
        return;
      }
      if (seekBar == null) {
        return;
      }
      int position = audioService.getCurrentPosition();
      if (position != -1) {
        seekBar.setProgress(position);
        setCurrentTimeText(TimeFormat.format(position));
      } else {
        seekBar.setProgress(position);
        setCurrentTimeText("0:00");
      }
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000L);
      }
    }
  };

  private void setCurrentTimeText(String timeString) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeString);
    }
  }

  private void setTotalTimeText(String timeString) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeString);
    }
  }

  /**
   * statusText mirrors the shown title; it is compared with no_track elsewhere and saved in the
   * instance state, so every title change goes through here.
   */
  private void setTitleText(String titleString) {
    statusText = titleString;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(titleString);
    }
  }

  /**
   * Makes position the current track and asks the service to play it. The local index is set first
   * even when no service is bound; the item is taken from the adapter, and nothing more happens
   * when that lookup or the service is null.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(position) : null;
    if (item != null && audioService != null) {
      // The playlist is handed over with startIndex reset and autoplay off before the play action,
      // the same hand-over order used by the Play button and the cache context actions.
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent audioIntent =
        new Intent(audioService.getPlayAction(), null, this,
          audioService.getClass());
      // TRACK_INDEX carries the adapter position. Clearing titleView right after matters because
      // updateControls only takes the service's title when titleView is null or shows no_track.
      audioIntent.putExtra("com.TalleLor.djmananaoffline.extra.TRACK_INDEX", position);
      startService(audioIntent);

      // Force title to be changed
      titleView = null;

      // If the reference is held but the connection is gone, a new bind is made and updateControls
      // waits for onServiceConnected.
      if (!audioServiceBound) {
        bindRequested = true;
        bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateControls();
    }
  }

  /**
   * Stops the blinking and leaves the label visible; needs the label view, which
   * setCurrentTimeText looks up.
   */
  private void resetProgressLabel() {
    if (progressBlinker != null && currentTimeView != null) {
      progressBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // A playing service counts only if it plays this screen's playlist; otherwise Play is shown.
    // Exactly one of the two buttons is visible when both exist.
    isPlaying = isPlaying && isCurrentPlaylistPlaying();
    // Show either the Pause button or the Play button
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * A live stream's URL is worth fetching again only if it differs from lastFailedUrl; a null URL
   * never is, and a null lastFailedUrl makes every non-null URL new.
   */
  private boolean isNewFailedUrl(String url) {
    return url != null && !url.equals(lastFailedUrl);
  }

  // Audio575837_DownloadListener, _TrackInfoCallback and _ResetTask call these.
  static void showTrackInfo(Audio575837 activity, AudioItem item, TrackResult result) {
    // These static forwarders give the helper classes access to the private showTrackInfo and to
    // the lookup fields of a given activity instance.
    activity.showTrackInfo(item, result);
  }

  static void resetTrackInfoScroll(Audio575837 activity) {
    activity.trackInfoScrollY = 0;
  }

  static void clearTrackInfoTask(Audio575837 activity) {
    activity.metadataTask = null;
  }

  static void clearPendingInfoItem(Audio575837 activity) {
    activity.pendingInfoItem = null;
  }

  /**
   * Maps a RingtoneManager type to its display name for the error toasts; any other type throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    int id;
    switch (type) {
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
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(id);
  }

  /**
   * Checks, in order, that external storage is mounted, a playlist exists, the index is valid, the
   * item is not a live stream, and for ringtones that the device has telephony; the first failed
   * check shows a long toast. Only then is SetRingtoneService started with the item, the playlist
   * folder and the type.
   */
  private void setRingtoneForItem(int position, int type) {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      String message =
        getString(
          R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(type)
        );
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item = null;
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        item = playlist.getItem(position);
      }
      if (item != null) {
        if (item.type.isLiveStream()) {
          String message =
            getString(
              R.string.unable_to_set_live_stream,
              getRingtoneTypeName(type)
            );
          Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
            Toast.LENGTH_LONG).show();
        } else {
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra(
            "com.TalleLor.djmananaoffline.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra(
            "com.TalleLor.djmananaoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra(
            "com.TalleLor.djmananaoffline.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item,
          Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
        .show();
    }
  }

  /**
   * Publishes the current playlist through the manager's static setter, then asks it to write
   * Audio575837_playlist.json; the setter must come first so the list is in place when the service
   * starts.
   */
  private void savePlaylist() {
    Intent intent =
      new Intent("com.TalleLor.djmananaoffline.Audio575837.PlaylistManager.action.SAVE",
        null, this, Audio575837_PlaylistManager.class);
    intent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME",
      "Audio575837_playlist.json");
    Audio575837_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Fills the track info fields from a lookup result and opens the info dialog. The task and
   * pending item are cleared on the calling thread, while the dialog work is posted to the
   * main-thread handler.
   */
  private void showTrackInfo(final AudioItem pendingInfoItem,
                             final TrackResult trackInfo) {
    metadataTask = null;
    this.pendingInfoItem = null;
    if (handler != null) {
      handler.post(
        new Runnable() {
          @Override
          public void run() {
            // removeDialog also discards the managed progress dialog, so a later showDialog builds
            // a fresh one.
            removeDialog(Audio575837.Dialogs.GETTING_TRACK_INFO);
            String statusString;
            // TrackResult.empty() is compared by reference and treated like no result: the title
            // is the item's own title and the status block is empty.
            if (trackInfo != null && trackInfo != TrackResult.empty()) {
              String newLine = System.getProperty("line.separator");
              // Example: item title "Morning Mix" and song title "Track A" give "Morning Mix", two
              // line separators, then "Track A".
              if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle =
                  pendingInfoItem.title + newLine + newLine + trackInfo.getSongTitle();
              } else {
                trackInfoTitle = pendingInfoItem.title;
              }
              // The status block has five lines: online or offline, current and unique listeners,
              // peak listeners, maximum listeners and bitrate, joined with the platform line
              // separator.
              statusString =
                getString(trackInfo.online != 0
                  ? R.string.metadata_status_online
                  : R.string.metadata_status_offline)
                  + newLine
                  + getString(R.string.metadata_current_listeners,
                  trackInfo.currentListeners, trackInfo.uniqueListeners)
                  + newLine
                  + getString(R.string.metadata_peak_listeners,
                  trackInfo.peakListeners)
                  + newLine
                  + getString(R.string.metadata_max_listeners,
                  trackInfo.maxListeners)
                  + newLine
                  + getString(R.string.metadata_bitrate, trackInfo.bitrate);
            } else {
              trackInfoTitle = pendingInfoItem.title;
              statusString = "";
            }
            trackInfoShoutcast = statusString;
            // Artist, album and year are emptied, so onPrepareDialog hides those rows for every
            // lookup shown through here.
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = pendingInfoItem.description;
            trackInfoScrollY = 0;

            // showingTrackInfo must be set before showDialog, because onPrepareDialog fills the
            // view only when it is true.
            showingTrackInfo = true;
            showDialog(Audio575837.Dialogs.TRACK_INFO);

            isNewFailedUrl(pendingInfoItem.uri);
          }
        }
      );
    }
  }

  /**
   * Item ids carry the track position and group ids the action, as set in
   * onCreateTrackContextMenu; an item with id -1 goes to the base class. Every group handled here
   * returns true, even when a precondition fails and nothing happens.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position == RecyclerView.NO_POSITION) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    if (groupId == Audio575837.Menus.TRACK_INFO) {
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
          audioItem.type.isLiveStream();
          // The lookup itself starts in onPrepareDialog for GETTING_TRACK_INFO, which reads
          // pendingInfoItem.
          pendingInfoItem = audioItem;
          showDialog(Audio575837.Dialogs.GETTING_TRACK_INFO);
        }
      }
      return true;
    }

    Intent intent = null;
    boolean changed = false;

    menuSwitch:
    switch (groupId) {
      // The WRITE_EXTERNAL_STORAGE_SET_* codes (1 to 3) double as the action passed on, so
      // whichever permission step runs can resume the right sound type. Without settings access
      // the write-settings screen comes first, then the storage permission.
      case Audio575837.Menus.RINGTONE:
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            requestRingtoneSet(WRITE_EXTERNAL_STORAGE_SET_RINGTONE, position);
          } else {
            requestWriteSettings(WRITE_EXTERNAL_STORAGE_SET_RINGTONE, position);
          }
          return true;
        }
        break;
      case Audio575837.Menus.NOTIFICATION:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            requestRingtoneSet(WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION, position);
          } else {
            requestWriteSettings(WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION, position);
          }
          return true;
        }
        break;
      case Audio575837.Menus.ALARM:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            requestRingtoneSet(WRITE_EXTERNAL_STORAGE_SET_ALARM, position);
          } else {
            requestWriteSettings(WRITE_EXTERNAL_STORAGE_SET_ALARM, position);
          }
          return true;
        }
        break;
      // Shares text built from the track's tags; when no intent could be built a toast has been
      // shown and the case ends through break.
      case Audio575837.Menus.SHARE:
        if (shareMenuEnabled) {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String string = buildNowPlayingText(audioItem);
              if (string.length() == 0) {
                string =
                  getString(R.string.listening_to,
                    NowPlayingText.getText(this, appTitleResId));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, string);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
            return true;
          }
        }
        break;
      default:
        // Cache actions 11 to 19 are handled in a nested switch; a plain break leaves only the
        // inner switch and reaches the analytics calls below, while break menuSwitch leaves both.
        // Unknown groups go to the base class.
        switch (groupId) {
          case Audio575837.Menus.CACHE_TRACK: {
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              // Caching needs a downloadable item that is not a live stream; otherwise nothing is
              // done.
              if (audioItem != null
                && audioItem.isDownloadable()
                && !audioItem.type.isLiveStream()) {
                // Cache this item, not the current item in the service playlist
                int actionRequestCode = IdGenerator.next();
                // Separate IdGenerator request codes keep the play and load PendingIntents
                // distinct, since the system treats PendingIntents that differ only in their
                // extras as the same one.
                Playlist currentPlaylist = playlist;
                String itemTitle = audioItem.title;
                // The play intent carries the track index, player type 0, the playlist id, the
                // manager's action prefix and, when non-empty, the title.
                Intent playIntent =
                  new Intent("com.TalleLor.djmananaoffline.audio.action.PLAY",
                    null, this, AudioService.class);
                playIntent.putExtra("com.TalleLor.djmananaoffline.extra.TRACK_INDEX",
                  position);
                playIntent.putExtra("com.TalleLor.djmananaoffline.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                  playIntent.putExtra("com.TalleLor.djmananaoffline.extra.PLAYLIST_ID",
                    currentPlaylist.id);
                }
                playIntent.putExtra(
                  "com.TalleLor.djmananaoffline.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio575837_PlaylistManager.getActionPrefix());
                if (itemTitle != null && !itemTitle.isEmpty()) {
                  playIntent.putExtra("com.TalleLor.djmananaoffline.extra.TITLE",
                    itemTitle);
                }
                // This PendingIntent is used to load the playlist
                Intent loadIntent =
                  Audio575837_PlaylistManager.createLoadIntent(this,
                    "Audio575837_playlist.json");
                playIntent.putExtra(
                  "com.TalleLor.djmananaoffline.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                // This PendingIntent starts playback once the track is downloaded
                PendingIntent autoPlay =
                  PendingIntent.getService(this, actionRequestCode, playIntent, 0);
                // A bound cache service gets the request directly; otherwise the same download
                // with autoplay is requested through a DOWNLOAD intent to AudioCacheService.
                if (autoPlay != null) {
                  if (audioCacheService != null) {
                    audioCacheService.startDownload(audioItem.uri, false, true, autoPlay);
                    break;
                  }
                  Intent downloadIntent =
                    new Intent("com.TalleLor.djmananaoffline.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.TalleLor.djmananaoffline.extra.FROM_URI",
                    audioItem.uri);
                  downloadIntent.putExtra("com.TalleLor.djmananaoffline.extra.AUTOPLAY",
                    true);
                  downloadIntent.putExtra(
                    "com.TalleLor.djmananaoffline.extra.AUTOPLAY_INTENT", autoPlay);
                  startService(downloadIntent);
                  break;
                }
                // Reached only when PendingIntent.getService returned null.
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
                return true;
              }
            }
            break menuSwitch;
          }
          // Same checks as CACHE_TRACK, but the download is requested without playing afterwards.
          case Audio575837.Menus.CACHE_DOWNLOAD: {
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null
                && audioItem.isDownloadable()
                && !audioItem.type.isLiveStream()) {
                if (audioCacheService != null) {
                  audioCacheService.requestDownload(audioItem.uri);
                  return true;
                }
                intent =
                  new Intent("com.TalleLor.djmananaoffline.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.TalleLor.djmananaoffline.extra.FROM_URI",
                  audioItem.uri);
                intent.putExtra("com.TalleLor.djmananaoffline.extra.AUTOPLAY", false);
                startService(intent);
                return true;
              }
            }
            break menuSwitch;
          }
          // Cancelling needs the bound cache service; there is no intent route for it.
          case Audio575837.Menus.CACHE_CANCEL: {
            if (playlist != null && audioCacheService != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                audioCacheService.cancelDownload(audioItem.uri);
                return true;
              }
            }
            break menuSwitch;
          }
          // Play and resume both go through playTrack, then fall to the analytics calls and return
          // true.
          case Audio575837.Menus.CACHE_PLAY:
          case Audio575837.Menus.CACHE_RESUME:
            playTrack(position);
            break;
          // Pause and stop act only when this row is the current track of the playlist the service
          // is playing; for any other row the item does nothing.
          case Audio575837.Menus.CACHE_PAUSE: {
            if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist())
              && playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              intent = new Intent(audioService.getPauseAction(),
                null, this, audioService.getClass());
              startService(intent);
              return true;
            }
            break menuSwitch;
          }
          case Audio575837.Menus.CACHE_STOP: {
            if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist())
              && playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              intent = new Intent(audioService.getStopAction(),
                null, this, audioService.getClass());
              startService(intent);
              return true;
            }
            break menuSwitch;
          }
          case Audio575837.Menus.CACHE_RESTART: {
            if (audioService != null && playlist != null) {
              // Restart on the current playing row seeks the service to 0 and clears stored
              // progress; on any other row only the stored progress is cleared. The list is
              // redrawn when something changed.
              if (playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(position)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                audioService.seekTo(0);
                if (audioCacheService != null) {
                  audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                }
                changed = true;
              } else if (audioCacheService != null) {
                audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                changed = true;
              }
              if (changed) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                  return true;
                }
              }
            }
            break menuSwitch;
          }
          // Deletion uses the bound cache service when there is one, else a DELETE intent to
          // AudioCacheService with the track uri.
          case Audio575837.Menus.CACHE_DELETE: {
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                if (audioCacheService != null) {
                  audioCacheService.deleteItem(audioItem.uri);
                  return true;
                }
                intent =
                  new Intent("com.TalleLor.djmananaoffline.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.TalleLor.djmananaoffline.extra.FROM_URI",
                  audioItem.uri);
                startService(intent);
                return true;
              }
            }
            break menuSwitch;
          }
          default:
            return super.onContextItemSelected(item);
        }
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    return true;
  }

  /**
   * One Toast is reused with its text replaced, so quick taps on shuffle or repeat update the
   * message in place instead of queueing new toasts.
   */
  private void showToast(String string) {
    if (string != null && string.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(string);
        toast.show();
      }
    }
  }

  /**
   * SEQUENTIAL shows the shuffle icon in the inactive accentColor and SHUFFLE in normalColor; any
   * other value gets the inactive look.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = accentColor;
          break;
        case SHUFFLE:
          color = normalColor;
          break;
        default:
          button.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * OFF shows the repeat icon in accentColor; ONE_TRACK switches to the repeat-one icon and
   * ALL_TRACKS back to the repeat icon, both ending tinted with normalColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      int color;
      switch (mode) {
        case OFF:
          imageView.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = accentColor;
          break;
        case ONE_TRACK:
          imageView.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = normalColor;
          break;
        case ALL_TRACKS:
          imageView.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = normalColor;
          break;
        default:
          imageView.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Dispatches the control buttons by view id. Play and pause go straight to the service; previous
   * and next go to the service only when it plays this playlist, otherwise they just move the
   * local current track.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }

    int viewId = view.getId();

    // Play hands the local playlist to the service and plays its current index, or index 0 when
    // there is no playlist.
    if (viewId == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent audioIntent =
          new Intent(audioService.getPlayAction(), null, this,
            audioService.getClass());
        audioIntent.putExtra("com.TalleLor.djmananaoffline.extra.TRACK_INDEX",
          playlist != null ? playlist.getCurrentIndex() : 0);
        audioIntent.putExtra("com.TalleLor.djmananaoffline.extra.PLAYER_TYPE", 0);
        startService(audioIntent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    } else if (viewId == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null,
          this, audioService.getClass()));
      }
    } else if (viewId == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null,
          this, audioService.getClass()));
      }
    } else if (viewId == R.id.prev) {
      if (isCurrentPlaylistPlaying()) {
        startService(new Intent(audioService.getPreviousAction(), null,
          this, audioService.getClass()));
      } else if (playlist != null) {
        // Only the highlighted row moves; nothing plays until Play or a row is tapped.
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
      }
    } else if (viewId == R.id.next) {
      if (isCurrentPlaylistPlaying()) {
        startService(new Intent(audioService.getNextAction(), null,
          this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
      }
    } else if (viewId == R.id.indicator_shuffle) {
      // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
          getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
          getString(R.string.audio_shuffle_is_off));
      }
    } else if (viewId == R.id.indicator_repeat) {
      // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
      Playlist.RepeatMode mode = getRepeatMode();
      switch (mode) {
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
   * Share stays in the action bar with its icon when enabled, else it is removed; refresh is kept
   * only while needRefresh is true, and its reference is what the spinner methods expand and
   * collapse.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareOptionEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // A spinner requested before the menu existed starts here.
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  /**
   * Handles the options menu; unknown items, and the two shuffle items, also reach the base class
   * because handled stays false for them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      // Scrolls to the current index, or shows no_current_track when there is no playlist or the
      // index is -1.
      case R.id.goto_current_track:
        if (playlist != null && playlist.getCurrentIndex() != -1) {
          layoutManager.scrollToPosition(playlist.getCurrentIndex());
          handled = true;
          break;
        }
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // The list position is saved first, because expanding replaces the playlist and
      // refreshTrackList then restores the saved row.
      case R.id.refresh:
        savePlaybackPosition();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      // Repeat items need a playlist; without one handled stays false and the base class gets the
      // item.
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      // Share text prefers the service's now-playing text when it is prepared, appending the uri
      // for a remote item. Example: text "Song A" from a remote stream gives the listening_to text
      // for "Song A", a space and the stream uri. Otherwise the local current item is used, and
      // with no text at all the app title fills the listening_to format.
      case R.id.share: {
        String string = "";
        if (audioService != null && audioService.isPrepared()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0
            && !nowPlaying.equals(getString(R.string.no_track))) {
            string = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote()) {
            if (string.length() > 0) {
              string = string + " ";
            }
            string = string + audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          string = buildNowPlayingText(playlist.getCurrentItem());
        }
        String shareText = string.length() == 0
          ? getString(R.string.listening_to,
          NowPlayingText.getText(this, appTitleResId)) : string;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      // The stop action is sent only when a service reference exists, but the item counts as
      // handled either way.
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this,
            audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    if (!handled) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
   * is shown, so the radio state follows changes made with the buttons.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item;
    SubMenu subMenu;
    int itemId;

    item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      subMenu = item.getSubMenu();
      if (subMenu != null) {
        itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
          ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem modeItem = subMenu.findItem(itemId);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        itemId = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem modeItem = subMenu.findItem(itemId);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Builds "title (album, artist, year)" with only the parts present, adds the uri for remote
   * items and wraps the result in the listening_to format. Example: title "Intro", album "Live
   * Set", artist "Band" and no year give "Intro (Live Set, Band)". An item without a title uses
   * its uri alone; a null item gives the format with an empty string.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String nowPlayingText = "";
    if (audioItem != null) {
      String title = audioItem.title;

      if (title != null && title.length() > 0) {
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;

        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        if (hasAlbum || hasArtist || hasYear) {
          // "title (album, artist, year)"
          title += " (";
          if (hasAlbum) {
            title += album;
            if (hasArtist) {
              title += ", " + artist;
            }
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasArtist) {
            title += artist;
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasYear) {
            title += year;
          }
          title += ")";
        }

        nowPlayingText = title;

        if (audioItem.isRemote()) {
          if (nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }
          nowPlayingText += audioItem.uri;
        }
      } else {
        if (audioItem.uri != null && audioItem.uri.length() > 0) {
          nowPlayingText = audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, nowPlayingText);
  }

  /**
   * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
   */
  static class Dialogs {

    static final int TRACK_INFO = 2;
    static final int GETTING_TRACK_INFO = 3;
  }

  /**
   * Context menu group ids; onContextItemSelected switches on them, while the item id carries the
   * position.
   */
  private static class Menus {

    static final int TRACK_INFO = 6;
    static final int RINGTONE = 1;
    static final int NOTIFICATION = 2;
    static final int ALARM = 3;
    static final int SHARE = 4;
    static final int CACHE_TRACK = 11;
    static final int CACHE_DOWNLOAD = 12;
    static final int CACHE_CANCEL = 13;
    static final int CACHE_PLAY = 14;
    static final int CACHE_RESUME = 15;
    static final int CACHE_PAUSE = 16;
    static final int CACHE_STOP = 17;
    static final int CACHE_RESTART = 18;
    static final int CACHE_DELETE = 19;
  }

  /**
   * Records the type and position so a permission result can resume, then either asks for storage
   * permission or, if it is already granted, sets the sound at once and clears the record. The
   * type doubles as the permission request code.
   */
  private void requestRingtoneSet(int type, int newPosition) {
    pendingPermissionRequest = type;
    pendingTrackIndex = newPosition;
    // When the user has refused before, an explanation dialog comes first, and only its OK button
    // asks again; any other answer clears the pending record.
    if (ContextCompat.checkSelfPermission(
      this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener positive =
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(
                    Audio575837.this,
                    new String[] {
                      Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    pendingPermissionRequest);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingPermissionRequest = -1;
                  pendingTrackIndex = -1;
                  break;
              }
            }
          };
        DialogInterface.OnCancelListener cancel =
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingPermissionRequest = -1;
              pendingTrackIndex = -1;
            }
          };
        showPermissionDialog(
          getString(R.string.file_save_permission_request), positive, cancel);
      } else {
        ActivityCompat.requestPermissions(
          this,
          new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
          type);
      }
    } else {
      // Translates the request code into the matching RingtoneManager type; unknown codes do
      // nothing.
      switch (type) {
        case WRITE_EXTERNAL_STORAGE_SET_RINGTONE:
          setRingtoneForItem(newPosition, RingtoneManager.TYPE_RINGTONE);
          break;
        case WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION:
          setRingtoneForItem(newPosition, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case WRITE_EXTERNAL_STORAGE_SET_ALARM:
          setRingtoneForItem(newPosition, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Resumes the sound assignment stored by requestRingtoneSet when the storage permission was
   * granted; the pending record is cleared afterwards whatever the outcome, so a later result
   * cannot reuse it.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      case WRITE_EXTERNAL_STORAGE_SET_RINGTONE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION: {
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case WRITE_EXTERNAL_STORAGE_SET_ALARM: {
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions,
          grantResults);
        break;
    }
    // Clear the pending permission request
    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Stores the action and index, then explains why settings access is needed; OK opens the system
   * write-settings screen for this app with request code 50, and onActivityResult resumes from
   * there.
   */
  private void requestWriteSettings(int action, int index) {
    // Save the received values
    pendingPermissionRequest = action;
    pendingTrackIndex = index;
    DialogInterface.OnClickListener positive =
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent =
                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // ACTION_MANAGE_WRITE_SETTINGS takes a package: uri to open the page for a single
              // app.
              intent.setData(Uri.parse("package:com.TalleLor.djmananaoffline"));
              startActivityForResult(intent, 50);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingPermissionRequest = -1;
              pendingTrackIndex = -1;
              break;
          }
        }
      };
    DialogInterface.OnCancelListener cancel =
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingPermissionRequest = -1;
          pendingTrackIndex = -1;
        }
      };
    showPermissionDialog(
      getString(R.string.write_settings_permission_request), positive, cancel);
  }

  /**
   * The same click listener serves OK and Cancel and tells them apart by the button id; back or a
   * touch outside goes to the cancel listener.
   */
  private void showPermissionDialog(
    String message,
    DialogInterface.OnClickListener positive,
    DialogInterface.OnCancelListener cancel) {
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, positive)
      .setNegativeButton(android.R.string.cancel, positive)
      .setOnCancelListener(cancel)
      .create()
      .show();
  }

  @Override
  protected void onActivityResult(int requestCode,
                                  int resultCode, Intent data) {
    // 50 is the request code of the write settings screen
    if (requestCode == 50) {
      // The result code is not used; settings access is checked again, since the settings screen
      // returns no grant result.
      if (canWriteSettings()) {
        // The permission was granted
        if (pendingPermissionRequest != -1
          && pendingTrackIndex != -1) {
          // requestRingtoneSet may still stop for the storage permission before the sound is set.
          requestRingtoneSet(pendingPermissionRequest,
            pendingTrackIndex);
        }
      } else {
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Managed dialogs are built here once per id and reused; onPrepareDialog refreshes their content
   * on every showDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case Audio575837.Dialogs.TRACK_INFO: {
        // trackInfoView is kept for onPrepareDialog and for the scroll offset saved in
        // onSaveInstanceState.
        trackInfoView =
          LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        // Both OK and cancel clear showingTrackInfo, so onSaveInstanceState stops recording the
        // dialog as open.
        return new android.support.v7.app.AlertDialog.Builder(this)
          .setCancelable(true)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, 
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
          .setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).create();
      }
      case Audio575837.Dialogs.GETTING_TRACK_INFO: {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        // Cancelling the progress dialog stops the running lookup and forgets its item; with no
        // task running the dialog is only dismissed.
        dialog.setOnCancelListener(
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
              if (metadataTask != null) {
                metadataTask.cancel(true);
                metadataTask = null;
                pendingInfoItem = null;
                removeDialog(Audio575837.Dialogs.GETTING_TRACK_INFO);
              }
            }
          });
        return dialog;
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * For TRACK_INFO, writes each stored field into the inflated view and hides every section whose
   * text is empty. For GETTING_TRACK_INFO, starts the metadata lookup for pendingInfoItem with the
   * task type that suits the item.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == Audio575837.Dialogs.TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          // A missing or empty title shows the track_has_no_title text.
          textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
            ? trackInfoTitle
            : getString(R.string.track_has_no_title));
        }

        // Artist, album, year, status and description each have a heading, a separator and a text
        // view, all shown or hidden together.
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView =
          (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistTextView != null) {
            artistTextView.setText(trackInfoArtist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistTextView != null) {
            artistTextView.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView =
          (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumTextView != null) {
            albumTextView.setText(trackInfoAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumTextView != null) {
            albumTextView.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView =
          (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearTextView != null) {
            yearTextView.setText(trackInfoYear);
            yearTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearTextView != null) {
            yearTextView.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView =
          (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setText(trackInfoShoutcast);
            shoutcastTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setVisibility(View.GONE);
          }
        }

        View descriptionHeading =
          trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView =
          (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setText(trackInfoDescription);
            descriptionTextView.setVisibility(View.VISIBLE);
            // restore the scroll position of the track info
            final ScrollView scrollView =
              (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the dialog has laid out the text, when the
              // saved offset can be reached.
              scrollView.post(
                new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == Audio575837.Dialogs.GETTING_TRACK_INFO) {
      final AudioItem infoItem = this.pendingInfoItem;
      if (infoItem != null) {
        // Live streams query the stream URL with MetadataFetchTask, unless that URL is the last
        // one that failed, in which case the dialog is filled at once with an empty result.
        if (infoItem.type.isLiveStream()) {
          if (isNewFailedUrl(infoItem.uri)) {
            this.pendingInfoItem = infoItem;
            MetadataFetchTask.DownloadListener listener = new Audio575837_DownloadListener(this, infoItem);
            MetadataFetchTask task = new MetadataFetchTask(listener);
            metadataTask = task;
            task.execute(new String[] {infoItem.uri});
            return;
          }
          showTrackInfo(infoItem, TrackResult.empty());
          return;
        }
        this.pendingInfoItem = infoItem;
        // Asset and file items report through Audio575837_TrackInfoCallback instead of the
        // download listener.
        TrackInfoCallback listener = new Audio575837_TrackInfoCallback(this, infoItem);
        if (infoItem.isAsset()) {
          // The asset's folder is the playlist's. A dialog restored before the playlist is loaded
          // again waits for PlaylistManagerReceiver to prepare it.
          if (playlist == null) {
            return;
          }
          AssetMetadataTask assetTask = new AssetMetadataTask(listener);
          metadataTask = assetTask;
          try {
            String trackPath = infoItem.uri;
            String folder = playlist.folder;
            // Example: folder "music" and uri "intro.mp3" give the asset path "music/intro.mp3"; a
            // null or empty folder uses the uri alone.
            String assetPath = folder != null && !"".equals(folder)
              ? folder + "/" + trackPath : trackPath;
            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            metadataTask = null;
            this.pendingInfoItem = null;
            if (handler != null) {
              handler.post(new Audio575837_ResetTask(this, infoItem));
            }
            return;
          }
        }
        // Retrieve metadata from file
        FileTrackInfoTask task = new FileTrackInfoTask(listener);
        // Other items are read from the file named by their uri.
        metadataTask = task;
        task.execute(new String[] {infoItem.uri});
        return;
      }
      // With no pending item, the progress dialog is taken down and a long error is shown.
      if (handler != null) {
        handler.post(new Audio575837_ErrorToast(this));
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.TalleLor.djmananaoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.TalleLor.djmananaoffline.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Applies the manager's answers: a loaded or expanded list replaces the playlist field and is
   * pushed to the service where allowed, a missing saved list triggers an expansion, and an
   * expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.TalleLor.djmananaoffline.Audio575837.PlaylistManager.broadcast.PLAYLIST_LOADED"
        .equals(action)) {
        // Update the service playlist only if it has none or it is this playlist
        boolean updateService = true;
        // Decided against the old playlist, before it is replaced: the service is updated only if
        // it has no playlist or already plays this one. Example: service with no list, update;
        // service on another screen's list, no update; no service, no update.
        if (audioService == null
          || audioService.getPlaylist() != null
          && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          updateService = false;
        }
        // The stored modes override whatever the loaded file carried, so button choices made since
        // the last save are kept.
        Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio575837_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          // After the service sync, refreshTrackList rebinds the rows and may run a pending
          // autoplay.
          syncServicePlaylist(playlist);
          refreshTrackList();
          updateModeIndicators();
          // A restored track-info lookup that waited for the list starts now.
          if (pendingInfoItem != null && metadataTask == null) {
            showDialog(Audio575837.Dialogs.GETTING_TRACK_INFO);
          }
          // The loaded list, now carrying the stored modes, is saved again at once.
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateControls();
          // A paused service on this playlist restarts the blinking time label for this screen.
          if (audioService != null && isCurrentPlaylistPlaying()
            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
        return;
      }
      if ("com.TalleLor.djmananaoffline.Audio575837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
        .equals(action)) {
        // The playlist was not saved yet, so expand it from the resources
        expandPlaylist();
        return;
      }
      // Same handling as PLAYLIST_LOADED, without the save and the control refresh; the spinner
      // stops even when no playlist came back.
      if ("com.TalleLor.djmananaoffline.Audio575837.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
        .equals(action)) {
        boolean updateService = true;
        if (audioService == null
          || audioService.getPlaylist() != null
          && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio575837_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          syncServicePlaylist(playlist);
          refreshTrackList();
          updateModeIndicators();
          // A restored track-info lookup that waited for the list starts now.
          if (pendingInfoItem != null && metadataTask == null) {
            showDialog(Audio575837.Dialogs.GETTING_TRACK_INFO);
          }
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        stopRefreshAnimation();
        return;
      }
      // The first test is implied by the second, so this branch runs for ERROR only and
      // PLAYLIST_SAVED needs no action. The STATUS extra is parsed with PlaylistStatus.valueOf,
      // which throws for names outside the enum.
      if (!"com.TalleLor.djmananaoffline.Audio575837.PlaylistManager.broadcast.PLAYLIST_SAVED"
        .equals(action)
        && "com.TalleLor.djmananaoffline.Audio575837.PlaylistManager.broadcast.ERROR"
        .equals(action)) {
        String statusString =
          intent.getStringExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus errorStatus = PlaylistStatus.valueOf(statusString);
          switch (errorStatus) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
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
   * Turns service broadcasts into UI updates: state changes set buttons, title and blinking,
   * position changes move the seek bar, text changes set the title and errors replace it.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Skip broadcasts unless this playlist is the one being played
      if (!isCurrentPlaylistPlaying()) {
        return;
      }

      if ("com.TalleLor.djmananaoffline.broadcast.STATE_CHANGED".equals(action)) {
        String extra = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.STATE");
        intent.getIntExtra("com.TalleLor.djmananaoffline.extra.PLAYER_TYPE", 0);
        // valueOf throws if the STATE extra is missing or names no PlaybackState.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
        switch (state) {
          // Preparing already shows Pause, so the button reflects the requested playback before
          // sound starts.
          case Preparing:
            if (audioService != null) {
              setTitleText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            resetProgressLabel();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // Stopped clears the title unless it already reads no_track.
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            resetProgressLabel();
            if (statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
              setTitleText("");
            }
            break;
          case Playing:
            updateControls();
            updatePlayPauseButtons(true);
            resetProgressLabel();
            break;
          // Paused shows Play and blinks the time label until playback resumes or stops.
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }
        // The list is redrawn after every state change.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.TalleLor.djmananaoffline.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition =
            intent.getIntExtra("com.TalleLor.djmananaoffline.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormat.format(seekPosition));
        }
        return;
      }
      // Empty or missing text becomes the no_track text.
      if ("com.TalleLor.djmananaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String extra =
          intent.getStringExtra("com.TalleLor.djmananaoffline.extra.NOW_PLAYING_TEXT");
        if (extra != null && extra.length() != 0) {
          // keep an error message shown while playback is stopped
          if (audioService != null
            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
            && statusText != null
            && !statusText.equals(getString(R.string.no_track))) {
            // In that case the title is set to an empty string instead of the broadcast text.
            extra = "";
          }
        } else {
          extra = getString(R.string.no_track);
        }
        setTitleText(extra);
        return;
      }
      // As with the manager receiver, this reduces to the ERROR action; TRACK_CHANGED is received
      // but changes nothing here.
      if (!"com.TalleLor.djmananaoffline.broadcast.TRACK_CHANGED".equals(action)
        && "com.TalleLor.djmananaoffline.broadcast.ERROR".equals(action)) {
        String errorMessage =
          intent.getStringExtra("com.TalleLor.djmananaoffline.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTitleText(errorMessage);
        }
      }
    }
  }

  /**
   * Created while the activity is constructed on the main thread, so work posted to it from
   * background callbacks runs where views may be changed.
   */
  private final Handler handler = new Handler();
  private LocalBroadcastManager localBroadcastManager;
  private AudioService audioService;
  private boolean autoPlayFirst;
  /**
   * -1 means no pending autoplay track.
   */
  private int autoPlayTrack = -1;
  private CacheSyncTask cacheSyncTask;
  private int displayRotation = -1;
  /**
   * Set when a bind is issued, before the connection exists; audioServiceBound turns true only in
   * onServiceConnected, and onStop unbinds based on this flag.
   */
  private boolean bindRequested = false;
  private boolean configChanging;
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareOptionEnabled = true;
  private boolean progressLabelVisible = false;
  /**
   * A spinner asked for before the refresh menu item existed.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the refresh menu item is kept; true for expandable lists.
   */
  private boolean needRefresh;
  private MenuItem refreshMenuItem;
  protected LinearLayoutManager layoutManager;
  int appTitleResId = -1;
  /**
   * -1 in both pending fields means no ringtone request is waiting for a permission or settings
   * result.
   */
  private int pendingTrackIndex = -1;
  private int pendingPermissionRequest = -1;
  protected RecyclerView recyclerView;
  boolean showingTrackInfo;
  /**
   * True when the manager can expand the track list; decides whether onStop saves and onRestart
   * reloads.
   */
  private boolean playlistExpandable;
  /**
   * The list shown on screen; replaced by manager broadcasts and by the service's own copy in
   * onServiceConnected.
   */
  private Playlist playlist;
  private CacheCallback cacheBinder;
  private SetRingtoneReceiver ringtoneReceiver;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  /**
   * Last text given to setTitleText.
   */
  private String statusText;
  private int swatchColor;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private PlayerType playerType = PlayerType.STREAM;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private Toast toast = null;
  /**
   * Initial tints used until applyThemeColors resolves the theme colors.
   */
  private int normalColor = -536870913;
  private int accentColor = -536870913;
  private boolean audioServiceBound = false;
  private View trackInfoView;
  int trackInfoScrollY;
  /**
   * Contents of the track info dialog, filled by showTrackInfo and kept across recreation through
   * the instance state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched. Non-null with a null metadataTask means the lookup is
   * still to be started, which the manager receiver does once a playlist arrives.
   */
  AudioItem pendingInfoItem;
  MetadataTask metadataTask;
  /**
   * Compared by isNewFailedUrl before a live-stream metadata fetch and kept across recreation.
   */
  volatile String lastFailedUrl;
  /**
   * Request codes for the storage permission, one per sound type, also stored in
   * pendingPermissionRequest.
   */
  private static final int WRITE_EXTERNAL_STORAGE_SET_RINGTONE = 1;
  private static final int WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION = 2;
  private static final int WRITE_EXTERNAL_STORAGE_SET_ALARM = 3;
  /**
   * On connection, adopts the service's copy of this playlist when it holds the same non-empty
   * list, gives the service this list when it has none or an empty one, and leaves a service
   * holding another list alone; then runs any pending autoplay.
   */
  private ServiceConnection audioConnection =
    new ServiceConnection() {

      @Override
      public final void onServiceConnected(ComponentName name,
                                           IBinder service) {
        // The binder exposes the service through its serviceRef reference; updateControls follows
        // at once so the screen matches the running service.
        audioService =
          (AudioService) ((ServiceBinder) service).serviceRef.get();
        audioServiceBound = true;
        updateControls();

        if (audioService != null && isCurrentPlaylistPlaying()
          && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          startBlinking();
        }

        if (playlist != null && audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist != null && servicePlaylist.size() != 0) {
            // Using the service's own object as playlist keeps index and state changes on one
            // shared object for both.
            if (playlist.isSamePlaylist(servicePlaylist)) {
              // use the service's copy of this playlist
              playlist = servicePlaylist;
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(servicePlaylist);
              }
            }
          } else {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
          }
          // Pending autoplay runs here when the service was not bound yet at refreshTrackList
          // time, on the same terms: only when the service is stopped, or paused on another
          // playlist. Both flags are cleared so it happens only once.
          boolean mayPlay = audioService.isStopped() || audioService.isPaused()
            && !playlist.isSamePlaylist(audioService.getPlaylist());
          if (autoPlayTrack >= 0) {
            if (mayPlay) {
              playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayFirst = false;
          } else if (autoPlayFirst) {
            if (mayPlay) {
              playTrack(0);
            }
            autoPlayFirst = false;
          }
        }
        // Indicators are redrawn from the stored modes once the service is known.
        updateModeIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        audioServiceBound = false;
      }
    };
  /**
   * On connection, points the cache service at audio_cache.dat and merges in this screen's
   * Audio575837_cache.dat records.
   */
  private ServiceConnection cacheConnection =
    new ServiceConnection() {

      @Override
      public final void onServiceConnected(ComponentName name,
                                           IBinder service) {
        audioCacheService =
          (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        cacheServiceBound = true;
        audioCacheService.switchCurrentFile("audio_cache.dat");
        audioCacheService.loadAndMerge("Audio575837_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
        cacheServiceBound = false;
        cacheBinder = null;
      }
    };
  /**
   * Each tick flips the current-time label: with progressLabelVisible false it is hidden, on the
   * next tick shown, and so on; resetProgressLabel stops the timer and forces it visible.
   */
  private BlinkTimer progressBlinker =
    new BlinkTimer(new Runnable() {

      @Override
      public final void run() {
        if (currentTimeView != null) {
          if (progressLabelVisible) {
            currentTimeView.setVisibility(View.VISIBLE);
          } else {
            currentTimeView.setVisibility(View.INVISIBLE);
          }
          progressLabelVisible = !progressLabelVisible;
        }
      }
    });
}
