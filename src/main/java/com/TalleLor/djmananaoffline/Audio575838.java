/*
 * Shows one playlist of audio tracks, plays them through a bound AudioService and keeps the
 * on-screen controls in step with that service. The list is either built at once from resource
 * arrays or loaded, built and saved by Audio575838_PlaylistManager, whose answers come back as
 * local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver turns the service's state,
 * position and title broadcasts into button, seek bar and title changes, but only while the
 * service holds this same playlist. Shuffle and repeat modes go to a named preferences file, and
 * the list position and playback state go to the activity's own preferences. Long-pressing a track
 * starts the ringtone, share or track-info flows, which keep pending request fields alive across
 * permission prompts and activity recreation.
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
import android.graphics.Color;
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
import android.view.ViewGroup;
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
 * Besides the activity role, the class is its own click listener for the control buttons, and is
 * passed to PlaylistAdapter as the track-click and context-menu listener, so row taps reach
 * onTrackClick and long presses reach onCreateTrackContextMenu.
 */
public class Audio575838 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
   //**********************************************************************************************

   private static boolean trackInfoEnabled = true;

   /**
    * getPrefs opens this named file for the shuffle and repeat modes. The list position and
    * playback state go to getPreferences(0) instead, a separate file that belongs to this activity
    * only.
    */
   private static final String PlaylistSettingsFileName = "com.TalleLor.djmananaoffline.AudioActivity";    // file name for SharedPreferences storage

   /**
    * Holds ShuffleMode.name() and is read back through ShuffleMode.valueOf, so the stored text
    * must stay an exact enum constant name.
    */
   private static final String PlaylistModeKey = "PLAYLIST_MODE";    // key for shuffle/sequential playlist
   private static final String RepeatModeKey = "REPEAT_MODE";        // key for playlist repeat mode setting
   /**
    * This key and the next two are written by savePlaylistState. Only ListIndexKey is read back
    * here, by refreshPlaylistAdapter, to restore the scroll position.
    */
   private static final String TrackIndexKey = "currentTrack";       // key for current track in the playlist
   private static final String TrackStateKey = "playerState";        // key for current state of the playlist
   private static final String ListIndexKey = "listIndex";            // key for first visible track in the list

   /**
    * Every LOAD, SAVE and EXPAND intent sent to the playlist manager carries this extra with
    * FilenameValue, so all three work on the same JSON file.
    */
   private static final String FilenameKey = "com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME";
   private static final String FilenameValue = "Audio575838_playlist.json";

   /**
    * onCreate reads this intent extra into autoPlayTrack. The default of -1 means no track is
    * asked for.
    */
   private static final String AutoPlayTrackKey = "AutoPlayTrack";            // key for track number to auto play
   private static final String FromNotificationKey = "fromNotification";      // key to tell this activity was called from notification

   /**
    * These three keys are the bundle keys used by onSaveInstanceState and read back in onCreate.
    */
   private static final String PROPERTY_SHOW_TRACK_INFO = "ShowingTrackInfo";
   private static final String PROPERTY_SHOW_PLAYLIST_REFRESH = "StartProgressWhenActionReady";
   private static final String PROPERTY_REFRESH_ON_REASON = "NeedRefreshAction";

   //**********************************************************************************************

   private static final String AudioCacheActionDownload = "com.TalleLor.djmananaoffline.AudioCache.action.DOWNLOAD";
   private static final String AudioCacheActionDelete = "com.TalleLor.djmananaoffline.AudioCache.action.DELETE";
   private static final String AudioCacheExtraFromUri = "com.TalleLor.djmananaoffline.extra.FROM_URI";
   private static final String AudioCacheExtraAutoPlay = "com.TalleLor.djmananaoffline.extra.AUTOPLAY";
   private static final String AudioCacheExtraAutoplayIntent = "com.TalleLor.djmananaoffline.extra.AUTOPLAY_INTENT";

   /**
    * These are the RingtoneManager sound types handed to SetRingtoneService. getRingtoneTypeName
    * accepts only these three values.
    */
   private static final int RT_RINGTONE = RingtoneManager.TYPE_RINGTONE;
   private static final int RT_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
   private static final int RT_ALARM = RingtoneManager.TYPE_ALARM;

   /**
    * The first three codes go to requestPermissions and come back in onRequestPermissionsResult,
    * where the code alone decides between ringtone, notification and alarm. Code 50 goes to
    * startActivityForResult for the write-settings screen and is different from all three, so
    * onActivityResult can tell it apart.
    */
   private static final int FILE_SAVE_PERMISSION_REQUEST_CODE = 1;
   private static final int SAVE_NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
   private static final int SAVE_ALARM_PERMISSION_REQUEST_CODE = 3;
   private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

   /**
    * These dialog ids are passed to showDialog and removeDialog, and are switched on in
    * onCreateDialog and onPrepareDialog.
    */
   static final int DIALOG_TRACK_INFO = 2;
   static final int DIALOG_GETTING_TRACK_INFO = 3;

   // context menu group ids
   private static final int GroupIdSetRing = 1;
   /**
    * The group id of a context menu item picks the action in onContextItemSelected, and the item
    * id carries the playlist position. onCreateTrackContextMenu adds items only for the ring,
    * notification, alarm, share and track-info groups.
    */
   private static final int GroupIdSetNote = 2;
   private static final int GroupIdSetAlarm = 3;
   private static final int GroupIdShare = 4;
   private static final int GroupIdGetTrackInfo = 6;
   private static final int GroupIdDownload = 11;
   private static final int GroupIdQueueDownload = 12;
   private static final int GroupIdCancelDownload = 13;
   private static final int GroupIdPlay = 14;
   private static final int GroupIdPlayTop = 15;
   private static final int GroupIdPause = 16;
   private static final int GroupIdStop = 17;
   private static final int GroupIdResetPosition = 18;
   private static final int GroupIdDeleteDownload = 19;

   //**********************************************************************************************

   private static AndromoActivity.ParentReachability sharedState = new AndromoActivity.ParentReachability();
   private int toolbarColor;

   /**
    * serviceBound follows the connection callbacks. serviceBinding is set when bindService is
    * called and is cleared only in onStop, so onStart does not bind a second time and onStop
    * unbinds only when a bind was made.
    */
   private boolean serviceBound = false;                  // true if we are bound to the service
   private boolean serviceBinding = false;                // ensures there is only one bind operation happening

   private boolean cacheServiceBound;

   private LocalBroadcastManager broadcastManager;

   private SetRingtoneReceiver setRingtoneReceiver;

   /**
    * onStop cancels and clears this task, so a sync never runs on after the activity is stopped.
    */
   private Audio575838.CacheSyncTask syncTask;

   /**
    * -1 means no pending ringtone request. pendingTrackIndex holds the chosen playlist
    * position.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;

   /**
    * A single Toast is reused by showToast, so a new message replaces the text on screen instead
    * of queueing behind earlier toasts.
    */
   private Toast statusToast = null;

   /**
    * setTrackTitleText mirrors the title text here even when the view is missing. It is saved in
    * the bundle, and it is compared with the no_track string to tell a real title from the
    * placeholder.
    */
   private String statusText;

   /**
    * While true, the track-info dialog is open. Its value is saved so that a recreated activity
    * can fetch the info again, and the OK button or cancelling the dialog clears it.
    */
   boolean showingTrackInfo;
   private View trackInfoView;
   String trackInfoTitle;                                // track info data that we keep
   String trackInfoAlbum;                                // separately, because we want to restore
   String trackInfoArtist;                               // the values when user rotates device
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   int trackInfoScrollY;
   /**
    * This is the item whose info lookup is running or waiting. It is saved as a Parcelable, so
    * after recreation onCreate knows that a lookup is still pending.
    */
   AudioItem pendingInfoItem;
   /**
    * This field is compared in isTrackChanged and saved under the bundle key "LastBad7Html". It is
    * volatile because it may be written by the info lookup helpers as well as the UI thread.
    */
   volatile String lastBadHtml;
   /**
    * This is the running info lookup. Cancelling the progress dialog cancels it, onDestroy cancels
    * it, and it is cleared as soon as its result reaches showTrackInfo.
    */
   MetadataTask infoTask;

   /**
    * This is true when the track resources make up a list that the playlist manager must build and
    * save. It decides between loading and building in onCreate, and whether onStop and onRestart
    * talk to the manager.
    */
   private boolean playlistExpandable;
   /**
    * This asks for track 0 to be played once the service and the playlist are both ready.
    * onServiceConnected and refreshPlaylistAdapter consume it.
    */
   private boolean autoPlayPending;
   /**
    * It is set when the system asks for a retained instance and is cleared again in onPause.
    */
   private boolean retainingInstance;
   /**
    * When false, onCreateOptionsMenu removes the refresh item, so the refresh action appears only
    * for lists the manager builds.
    */
   private boolean needRefreshAction;
   /**
    * This remembers a refresh spinner that was asked for before the options menu existed.
    * onCreateOptionsMenu starts the spinner once the menu item is found.
    */
   private boolean refreshInProgress;
   private MenuItem refreshMenuItem;

   private Playlist playlist;                               // The currently loaded playlist
   private AudioService audioService;                       // reference to the audio service
   private AudioCacheService audioCacheService;             // reference to the audio cache service
   /**
    * The view is looked up in onCreate. Later methods call recyclerView.getAdapter() without a
    * null check and so depend on onCreate having run.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private AudioServiceReceiver audioServiceReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;

   /**
    * These flags decide which context menu items are added and whether their actions run. The
    * share action flag also decides whether the toolbar share item is kept.
    */
   private boolean showRingtoneMenu = true;
   private boolean showNotificationMenu = true;
   private boolean showAlarmMenu = true;
   private boolean showShareMenu = true;
   private boolean showShareAction = true;

   /**
    * onStart refreshes this from PodcastPreferences each time the activity becomes visible.
    */
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * This stays -1 until onCreate asks NowPlayingText for the default id. The share actions use it
    * to build the fallback "listening to" text.
    */
   int nowPlayingTextId = -1;

   /**
    * applyThemeColors overwrites this starting value. onCreate calls it with Color.WHITE, and
    * onToolbarSwatchReady calls it again once the toolbar colors are known.
    */
   private int accentColor = -536870913;
   private int iconTint = -536870913;

   // views that need to be referenced in more than one method
   private ImageButton playButton;
   private ImageButton pauseButton;
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView timeTotalView;
   private TextView trackTitleView;

   // blinker for the current time text while paused
   private boolean blinkVisible = false;
   /**
    * The Handler is created when the activity is constructed, on the main thread, so the runnables
    * posted through it by the track-info code run on the UI thread.
    */
   private final Handler uiHandler = new Handler();

   /**
    * onCreate records the display rotation here.
    */
   private int lastRotation = -1;
   /**
    * This track index is taken from the starting intent. Whichever runs first, onServiceConnected
    * or refreshPlaylistAdapter once both the service and the playlist exist, consumes it and
    * resets it to -1, even when the service state stops the track from being played.
    */
   private int autoPlayTrack = -1;

   /**
    * The cache connection clears this field when the service disconnects.
    */
   private CacheCallback cacheTask;

   /**
    * A connection can be followed by this callback being called again after a reconnect, so
    * everything below recomputes from the live service state rather than from fields set earlier.
    */
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName container, IBinder binder)
      {
            // get service
         audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
         serviceBound = true;

         // The controls are redrawn before the playlist is reconciled, so they first show the
         // service state as it stood when the connection was made.
         updatePlayerControls();    // set up for current state

         // A service that is already paused on this playlist gets the blinking time display at
         // once, as a Paused broadcast would have done.
         if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            startBlinking();

            // If the service already holds the same playlist, use its object so both stay in step;
            // otherwise hand our playlist to the service.
         if (playlist != null && audioService != null)
         {
            // When the service already holds a non-empty playlist that is the same as ours, we
            // take over its object, so the current index and state are shared by both. When it
            // holds a different non-empty list, neither branch runs and the service keeps its own
            // list.
            Playlist playlistX = audioService.getPlaylist();
            if (playlistX != null && playlistX.size() != 0)
            {
               if (playlist.isSamePlaylist(playlistX))
               {
                  playlist = playlistX;
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  // The adapter is pointed at the adopted object, so the row highlights follow the
                  // service's current index.
                  PlaylistAdapter clAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (clAdapter != null)
                     clAdapter.setPlaylist(playlistX);
               }
            }
            else
            {
               // The service has no playlist or an empty one, so it gets ours. startIndex 0 and
               // autoplay off keep it from starting playback by itself.
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }

               // Autoplay the requested track, if any, on the terms of refreshPlaylistAdapter: only
               // when the service is stopped, or paused on another playlist.
            boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
            // An explicit track index from the intent wins over autoPlayPending. Both requests are
            // cleared here, so a later reconnect will not replay them.
            if (autoPlayTrack >= 0)
            {
               if (mayPlay)
                  playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
               if (mayPlay)
                  playTrack(0);
               autoPlayPending = false;
            }

         } // end if (playlist != null && audioService != null)

         // The indicators are redrawn from the stored preferences, which are now the source for
         // both lists.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName container)
      {
         // Only serviceBound is cleared. serviceBinding stays true, so onStart does not bind
         // again, and onStop still calls unbindService for the bind that is still in place.
         serviceBound = false;
      }
   };   // end playerConnection ServiceConnection object

   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName container, IBinder binder)
      {
         // get service
         audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
         cacheServiceBound = true;

         // The cache service is first switched to the general cache file. The records kept in this
         // playlist's own cache file are then merged into it.
         audioCacheService.switchCurrentFile("audio_cache.dat");
         audioCacheService.loadAndMerge("Audio575838_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName container)
      {
         cacheServiceBound = false;
         cacheTask = null;
      }
   };   // end cacheConnection ServiceConnection object

   // toggles the visibility of the current time text while the player is paused
   private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
   {
      @Override
      public final void run()
      {
         if (timeCurrentView != null)
         {
            timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });   // end blinkHelper BlinkTimer object

   // Updates the seek bar and current time once a second while the service is playing.
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public final void run()
      {
         if (audioService != null && seekBar != null)
         {
            int pos = audioService.getCurrentPosition();
            // A position of -1 means the service has none to give. The time text then shows 0:00
            // instead of a formatted value.
            if (pos != -1)
            {
               seekBar.setProgress(pos);
               String timeStr = TimeFormat.format(pos);
               setCurrentTimeText(timeStr);
            }
            else
            {
               seekBar.setProgress(pos);
               setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying())
               seekBar.postDelayed(progressUpdater, 1000L);
         }  // end if (audioService != null && seekBar != null)

      } // end Runnable.run()
   }; // end progressUpdater Runnable


//**********************************************************************************************

   private static String buildEventName()
   {
      // The method lowercases "Audio" and gives back "audio_event".
      return "Audio".toLowerCase() + "_event";
   }

//**********************************************************************************************

   /*
       Returns a "listening to" text for the given item, used for sharing. Ok to pass null.

       The text is the title followed by album, artist and year in parentheses where present,
       and the uri if the item has extended info. Without a title, the uri is used.
    */

   private String describeItem(AudioItem item)
   {
      String nowPlaying = "";
      if (item != null)
      {
         String title, album, artist, year;

         title = item.title;
         if (title != null && title.length() > 0)
         {
            album = item.album;
            artist = item.artist;
            year = item.year;

            boolean albumExists = false;
            boolean artistExists = false;
            boolean yearExists = false;

            if (album != null && album.length() > 0)
               albumExists = true;

            if (artist != null && artist.length() > 0)
               artistExists = true;

            if (year != null && year.length() > 0)
               yearExists = true;

            // Parts that are present are joined by ", " inside one pair of parentheses. Example:
            // title "Song", no album, artist "Ann", year "1999" gives "Song (Ann, 1999)". With
            // only a year it gives "Song (1999)".
            if (albumExists || artistExists || yearExists)
            {
               title += " (";
               if (albumExists)
               {
                  title += album;
                  if (artistExists)
                     title += ", " + artist;
                  if (yearExists)
                     title += ", " + year;
               }
               else if (artistExists)
               {
                  title += artist;
                  if (yearExists)
                     title += ", " + year;
               }
               else if (yearExists)
                  title += year;
               title += ")";
            }

            // For remote items the uri is added after a space. Example: "Song (Ann) http-uri".
            // Local items never get their uri added.
            if (item.isRemote())
            {
               if (title.length() > 0)
                  title += " ";
               title += item.uri;
            }
            nowPlaying = title;
         }
         else
         {
            // Without a title, the uri is used as the whole text. With neither title nor uri,
            // nowPlaying stays "" and only the listening_to format text is left.
            String uri = item.uri;
            if (uri != null && uri.length() > 0)
               nowPlaying = item.uri;
         }

      }
      return getString(R.string.listening_to, nowPlaying);
   }

   /**
    * requestCode picks the sound type (ringtone, notification or alarm); trackIndex carries the
    * playlist position. Both are kept in the pending fields until the permission flow ends.
    */
   private void setRingtoneWithPermission(int requestCode, int trackIndex)
   {
      String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

      // The request is stored before any prompt is shown. The dialog callbacks and
      // onRequestPermissionsResult run later and read these fields, not the method arguments.
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;

         // get any needed permissions
      int permCheck = ContextCompat.checkSelfPermission(this, permission);
      // Without storage permission, the method either explains first or asks at once, and then
      // returns. When the permission is granted, the write goes on in onRequestPermissionsResult,
      // which uses the same request code to pick the sound type.
      if (permCheck != PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
         {
            showConfirmDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public final void onClick(DialogInterface dialog, int which)
                  {
                     switch (which)
                     {
                        case Dialog.BUTTON_POSITIVE:
                           // pendingRequestCode is passed as the request code, so
                           // onRequestPermissionsResult gets back the same ringtone, notification
                           // or alarm selector.
                           ActivityCompat.requestPermissions(Audio575838.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                           break;
                        // A refusal, or any other button, drops the pending request, so a later
                        // permission result cannot act on a stale track.
                        case Dialog.BUTTON_NEGATIVE:
                        default:
                           pendingRequestCode = -1;
                           pendingTrackIndex = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void onCancel(DialogInterface dialog)
                  {
                     pendingRequestCode = -1;
                     pendingTrackIndex = -1;
                  }
               }
            );
         }
         else
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
         return;
      }

         //write operation
      switch (requestCode)
      {
         // With permission already granted, the request code is mapped straight to the
         // RingtoneManager type, and the pending fields are cleared once the request has been
         // handed off.
         case FILE_SAVE_PERMISSION_REQUEST_CODE:
            setRingtoneFromItem(trackIndex, RT_RINGTONE);
            break;
         case SAVE_NOTIFICATION_PERMISSION_REQUEST_CODE:
            setRingtoneFromItem(trackIndex, RT_NOTIFICATION);
            break;
         case SAVE_ALARM_PERMISSION_REQUEST_CODE:
            setRingtoneFromItem(trackIndex, RT_ALARM);
            break;
         default:
            break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;

   }  // end setRingtoneWithPermission()

   /*
      Loads a playlist through the Audio Playlist Manager.

      age            The maximum allowable playlist file age in milliseconds.
   */

   private void loadPlaylist(long age)
   {
      // The playlist manager service loads the file and answers by local broadcast, either
      // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles. A file
      // older than age is not accepted.
      Intent intent = new Intent
      (
         "com.TalleLor.djmananaoffline.Audio575838.PlaylistManager.action.LOAD",   // intent action
         null,                                                     // intent data
         this,                                                     // Context
         Audio575838_PlaylistManager.class               // class object of service to call
      );
      intent.putExtra(FilenameKey, FilenameValue);
      intent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", age);

      startService(intent);

   }  // end loadPlaylist()

   /**
    * The lookup fields are cleared at once on the calling thread, and the dialog work is posted to
    * the UI thread. The method can therefore be called from the lookup helpers, whatever thread
    * they deliver on.
    */
   private void showTrackInfo(final AudioItem item, final TrackResult result)
   {
      infoTask = null;
      pendingInfoItem = null;
      if (uiHandler != null)
         uiHandler.post(new Runnable()
         {
            @Override
            public final void run()
            {
               // The "getting info" progress dialog is removed, not dismissed, so the next lookup
               // builds a new one through onCreateDialog.
               removeDialog(DIALOG_GETTING_TRACK_INFO);

               String lineDelim = System.getProperty("line.separator");

                  // Without stream info, only the item title is shown.
               if (result == null || result == TrackResult.empty())
               {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               else
               {
                  String title = "";
                  // A song title from the stream goes under the item title after a blank line.
                  // Example: item "Radio One" and song "Blue" give "Radio One", an empty line, and
                  // then "Blue".
                  if (result.getSongTitle().length() > 0)
                     title = item.title + lineDelim + lineDelim + result.getSongTitle();
                  else
                     title = item.title;
                  trackInfoTitle = title;

                  // The stream status text is built from five lines: online or offline, current
                  // and unique listeners, peak listeners, maximum listeners and bitrate. Each line
                  // comes from a formatted string resource.
                  String description = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineDelim
                                       + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineDelim
                                       + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineDelim
                                       + getString(R.string.metadata_max_listeners, result.maxListeners) + lineDelim
                                       + getString(R.string.metadata_bitrate, result.bitrate);

                  trackInfoShoutcast = description;
               }

               // These are not provided.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";

               trackInfoDescription = item.description;

               // The new content starts scrolled to the top. onPrepareDialog applies this value
               // after layout.
               trackInfoScrollY = 0;

               showingTrackInfo = true;
               // showDialog leads to onPrepareDialog, which fills the dialog views from the
               // trackInfo fields set above. The fields must therefore be set before this call.
               showDialog(DIALOG_TRACK_INFO);

               isTrackChanged(item.uri);

            } // end Runnable.run()
         });// end Runnable()

   }  // end showTrackInfo()

   /**
    * The mode is applied to both the activity's list and the service's list, redrawn, and stored
    * in preferences. Those stored preferences are what getShuffleMode reads from then on.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }

      Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
      if (audioPlaylist != null)
      {
            // Set the shuffle mode, and shuffle if not the same playlist.
         audioPlaylist.shuffleMode = shuffleMode;
         // The service's list is reshuffled only when it does not match the local list, which has
         // already been shuffled above. A list shared with the service is thus not shuffled a
         // second time.
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioPlaylist.matches(playlist) : true))
            audioPlaylist.shuffle();
      }
      if (recyclerView.getAdapter() != null)
         recyclerView.getAdapter().notifyDataSetChanged();

      updateShuffleIndicator(shuffleMode);

        // Save the definitive current settings.
      SharedPreferences settings = getPrefs();
      if (settings != null)
      {
         SharedPreferences.Editor prefsEditor = settings.edit();
         if (prefsEditor != null)
         {
            prefsEditor.putString(PlaylistModeKey, shuffleMode.name());
            prefsEditor.commit();
         }
      }

      if (message != null && message.length() > 0)
         showToast(message);
   
   } // end setShuffleMode()
   
   /**
    * For SHUFFLE, the icon already in place is kept and tinted with the accent color. For
    * SEQUENTIAL, the shuffle icon is set again and tinted with the inactive icon tint.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
   {
      ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (indicator != null)
      {
         int color;
         switch (shuffleMode)
         {
            case SEQUENTIAL:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = iconTint;
               break;
            case SHUFFLE:
               color = accentColor;
               break;
            default:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
               return;
         }
         indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }  // end if (indicator != null)

   }  // end updateShuffleIndicator()

   /**
    * The order is service first, then the local list, then the indicator, and the preference last.
    * The service applies the new mode to its playback even if it holds a different playlist
    * object.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
   {
      if (audioService != null)
         audioService.setRepeatMode(repeatMode);

      if (playlist != null)
         playlist.repeatMode = repeatMode;

      updateRepeatIndicator(repeatMode);

      // Save the definitive current settings.
      SharedPreferences settings = getPrefs();
      if (settings != null)
      {
         SharedPreferences.Editor prefsEditor = settings.edit();
         if (prefsEditor != null)
         {
            prefsEditor.putString(RepeatModeKey, repeatMode.name());
            prefsEditor.commit();
         }
      }

      if (message != null && message.length() > 0)
         showToast(message);
   
   } // end setRepeatMode()
   
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
   {
      // Each mode has its own icon, and only ONE_TRACK uses the repeat-one drawable. OFF uses the
      // inactive tint, while ONE_TRACK and ALL_TRACKS end with the accent color.
      ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
      if (indicator != null)
      {
         int color;
         switch (repeatMode)
         {
            case OFF:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = iconTint;
               break;
            case ONE_TRACK:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = accentColor;
               break;
            case ALL_TRACKS:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               color = accentColor;
               break;
            default:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
               return;
         }
         indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }  // end if (indicator != null)

   }  // end updateRepeatIndicator()

   /**
    * One listener serves both buttons and tells them apart by the which argument. Back or a touch
    * outside the dialog goes to cancelListener instead, so callers clear their pending state in
    * both places.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener)
   {
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, confirmListener)
         .setNegativeButton(android.R.string.cancel, confirmListener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();

   }

   /**
    * The pause button is shown only when setPlay is true and the service holds this playlist; in
    * every other case the play button is shown. One of the two is always visible and the other
    * gone, when both views exist.
    */
   private void updatePlayPauseButtons(boolean setPlay)
   {
      boolean playSet = setPlay && isPlayingCurrentPlaylist();

      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
         if (playSet)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);

      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
         if (playSet)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);

   }  // end updatePlayPauseButtons()

   /**
    * The result is true only for a non-null address that differs from lastBadHtml. A null address
    * gives false. onPrepareDialog uses it to decide whether a live stream's info should be
    * fetched.
    */
   private boolean isTrackChanged(String trackAddr)
   {
      if (trackAddr != null && !trackAddr.equals(lastBadHtml))
         return true;
      return false;
   }

   // Audio575838_DownloadListener, _TrackInfoCallback and _ResetTask call these.
   static void showTrackInfo(Audio575838 activity, AudioItem item, TrackResult result)
   {
      activity.showTrackInfo(item, result);
   }

   /**
    * The static helpers below let helper classes in the same package change this activity's lookup
    * fields through an explicit activity reference.
    */
   static void resetTrackInfoScroll(Audio575838 activity)
   {
      activity.trackInfoScrollY = 0;
   }

   static void clearTrackInfoTask(Audio575838 activity)
   {
      activity.infoTask = null;
   }

   static void clearPendingInfoItem(Audio575838 activity)
   {
      activity.pendingInfoItem = null;
   }

   // returns true if the cached file exists on disk
   private boolean isCachedFile(String fileName)
   {
      return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
   }

   /**
    * This is used on devices where the app may not yet change system settings. The system screen
    * is opened for this package, and the answer comes back in onActivityResult under
    * WRITE_SETTINGS_PERMISSION_REQUEST_CODE, while the pending fields hold the request.
    */
   private void requestWriteSettingsPermission(int requestCode, int trackIndex)
   {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;

      showConfirmDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener()
         {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
               switch (which)
               {
                  case Dialog.BUTTON_POSITIVE:
                  {
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     // The "package:" uri points the settings screen at this app's own entry.
                     intent.setData(Uri.parse("package:com.TalleLor.djmananaoffline"));
                     startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                     break;
                  }
                  case Dialog.BUTTON_NEGATIVE:
                  default:
                     pendingRequestCode = -1;
                     pendingTrackIndex = -1;
               }
            }
         },
         new DialogInterface.OnCancelListener()
         {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
               pendingRequestCode = -1;
               pendingTrackIndex = -1;
            }
         }
      );

   }  // end requestWriteSettingsPermission()

   // Hands the playlist to the service, keeping the service's current track if it plays the same list.
   private void expandInline(Playlist playlist)
   {
      if (audioService != null && playlist != null)
      {
         Playlist _svcPlaylist = audioService.getPlaylist();
         if (_svcPlaylist != null)
         {

            // If the service's list does not match the activity's list, the new list can take over
            // only when it is the same playlist. In that case the service's current track is
            // carried over. Otherwise the method returns without touching the service.
            if (!_svcPlaylist.matches(this.playlist))
            {
               if (!_svcPlaylist.isSamePlaylist(playlist))
                  return;

               // The service's own index is kept when it still points at the item the service is
               // playing. Otherwise the playing item is looked up in the new list, first as an
               // item and then by uri. Example: the service plays item 4 of an older list; found
               // at 6 in the new list, 6 becomes current.
               int idx = _svcPlaylist.getCurrentIndex();
               if (idx == -1 || !AudioItem.areSame(_svcPlaylist.getItem(idx), audioService.getCurrentItem()))
               {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null)
                  {
                     idx = playlist.indexOf(currentItem);
                     if (idx == -1)
                        idx = playlist.indexOf(currentItem.uri);
                  }
                  else
                     idx = -1;
               }

               // An index that is not found stays -1 and fails isValidIndex, so the new list keeps
               // its own current index.
               if (playlist.isValidIndex(idx))
                  playlist.setCurrentIndex(idx);
            }

            // The playback state is copied from the service, so the row state and the saved state
            // agree with what is actually playing.
            playlist.playbackState = audioService.getPlaybackState();
         }

         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
      }

   }   // end expandInline()

   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         // The Toast is made lazily with empty text and reused afterwards, so only setText changes
         // between calls.
         if (statusToast == null)
            statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if (statusToast != null)
         {
            statusToast.setText(message);
            statusToast.show();
         }
      }

   }  // end showToast()

   //**********************************************************************************************

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio575838_activity_title);
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      // The answer comes from the shared static state, queried for this activity with the key
      // "material".
      return sharedState.isReachable(this, "material");
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected void setContentView()
   {
      // The layout set here must contain the recycler, music_controls stub, seek bar and time
      // views that onCreate and the update methods look up.
      setContentView(R.layout.audio_main);
   }

   /**
    * Color.WHITE here means that no accent was given. The toolbar theme's title color is then used
    * if a toolbar theme exists; if none exists, accentColor keeps its previous value.
    */
   private void applyThemeColors(int toolbarAccent)
   {
      // Use the toolbar theme's primary color unless an accent is given.
      if (toolbarAccent == Color.WHITE)
      {
         int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (themeId != 0)
         {
            Context themeContext = ThemeUtils.getThemeContext(this, themeId);
            accentColor = ThemeUtils.getTitleColor(themeContext);
         }
      }
      else
         accentColor = toolbarAccent;

      // Then derive the icon tint from the accent if a toolbar theme is set;
      // otherwise the accent is also used for icon tint.
      iconTint = accentColor;
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
         Context themeContext = ThemeUtils.getThemeContext(this, themeId);
         iconTint = ThemeUtils.getInactiveColor(themeContext, accentColor);
      }

      // The play, pause, previous and next buttons, the title and both time texts take the accent
      // color. Only the two mode indicators take iconTint.
      ImageView imageView = (ImageView) findViewById(R.id.play);
      if (imageView != null)
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

      imageView = (ImageView) findViewById(R.id.pause);
      if (imageView != null)
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

      TextView titleView = (TextView) findViewById(R.id.track_title);
      if (titleView != null)
         titleView.setTextColor(accentColor);

      TextView currentTimeView = (TextView) findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setTextColor(accentColor);

      imageView = (ImageView) findViewById(R.id.prev);
      if (imageView != null)
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

      imageView = (ImageView) findViewById(R.id.next);
      if (imageView != null)
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

      imageView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (imageView != null)
         imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

      imageView = (ImageView) findViewById(R.id.indicator_repeat);
      if (imageView != null)
         imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

      TextView totalTimeView = (TextView) findViewById(R.id.time_total);
      if (totalTimeView != null)
         totalTimeView.setTextColor(accentColor);

   }

   // Color the music controls and tinted views when the toolbar colors are known.
   @Override
   protected void onToolbarSwatchReady(int toolbarColor, int primaryAccent)
   {
      // A white toolbar color leaves the control bar's background untouched. The accent is still
      // applied below.
      if (toolbarColor != Color.WHITE)
      {
         this.toolbarColor = toolbarColor;

         // Color our custom toolbar.
         LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
         if (audioControls != null)
            audioControls.setBackgroundColor(this.toolbarColor);
      }

      applyThemeColors(primaryAccent);

   }

   //**********************************************************************************************
   //
   // Activity callbacks
   //
   //**********************************************************************************************

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // This manager is the same per-process instance used by the services, so the receivers
      // registered in onStart hear their broadcasts.
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio575838_activity_title);

      // inflate our custom audio controls layout and assign listeners
      ViewStub contentControlsStub = (ViewStub) findViewById(R.id.music_controls);
      if (contentControlsStub != null)
      {
         // The stub is replaced by the music_controls layout. NO_ID keeps the inflated view from
         // taking a new id. If inflation gives nothing, the stub is hidden.
         contentControlsStub.setLayoutResource(R.layout.music_controls);
         contentControlsStub.setInflatedId(ViewGroup.NO_ID);
         View controls = contentControlsStub.inflate();
         if (controls == null)
            contentControlsStub.setVisibility(View.GONE);
      }

      // The buttons are cached here, so updatePlayPauseButtons can later switch their visibility
      // without looking them up again.
      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);

      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      ImageButton btn = (ImageButton) findViewById(R.id.prev);
      if (btn != null)
         btn.setOnClickListener(this);

      btn = (ImageButton) findViewById(R.id.next);
      if (btn != null)
         btn.setOnClickListener(this);

      btn = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (btn != null)
         btn.setOnClickListener(this);

      btn = (ImageButton) findViewById(R.id.indicator_repeat);
      if (btn != null)
         btn.setOnClickListener(this);

      // The recycler must be present in the layout, since the next line calls it without a null
      // check.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (nowPlayingTextId == -1)
         nowPlayingTextId = NowPlayingText.getDefaultId(this);

      boolean gettingTrackInfo = false;

      // The track-info state comes back from the bundle. gettingTrackInfo becomes true when the
      // dialog was open or a lookup was pending, and it later forces a fresh playlist load.
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean(PROPERTY_SHOW_TRACK_INFO);
         gettingTrackInfo = showingTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingInfoItem != null)
            gettingTrackInfo = true;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         // A restored status text is shown at once, before the service connects and sends new
         // titles.
         if (statusText != null)
            setTrackTitleText(statusText);

         refreshInProgress = savedInstanceState.getBoolean(PROPERTY_SHOW_PLAYLIST_REFRESH);
         needRefreshAction = savedInstanceState.getBoolean(PROPERTY_REFRESH_ON_REASON);
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

         // Get any intent values.
      Intent intent = getIntent();
      if (intent != null)
      {
            // If > -1, a track to auto play, e.g., from service notification.
         autoPlayTrack = intent.getIntExtra(AutoPlayTrackKey, -1);
         intent.getBooleanExtra(FromNotificationKey, false);
      }
      autoPlayPending = false;

         // If the playlist manager is not busy with this playlist, load or build it here;
         // otherwise it is picked up when the manager reports back.
      if (!Audio575838_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio575838_track_types, R.array.Audio575838_track_files);

         if (playlistExpandable)
         {
            needRefreshAction = true;
            // A file up to one day old is accepted. When track info was showing or
            // pending, a maximum age of 0 is passed instead.
            loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
         }
         else
         {
            // A list that needs no manager is built synchronously from the four parallel resource
            // arrays, with the stored shuffle and repeat modes applied before build().
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Audio575838/playlist_1016404_417767_575838";
            Playlist.PlaylistExpander loaded = expander.addTracks
            (
               this,
               R.array.Audio575838_track_files,
               R.array.Audio575838_track_titles,
               R.array.Audio575838_track_descriptions,
               R.array.Audio575838_track_types
            );
            loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
            loaded.shuffleMode = getShuffleMode();
            loaded.repeatMode = getRepeatMode();
            // The class name serves as the playlist id, and the download action sends it as
            // PLAYLIST_ID.
            loaded.id = getClass().getName();
            playlist = loaded.build();

               // Do an initial display of the playlist (even though nothing is playing yet).
            refreshPlaylistAdapter();

         }

      } // end if (!Audio575838_PlaylistManager.isLoadingOrExpanding())
      else
      {
         // On a fresh start while the manager is busy, the expandable flag is computed here, since
         // no bundle supplies it. needRefreshAction takes the same value, so the refresh menu item
         // appears for a list the manager builds.
         if (savedInstanceState == null)
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio575838_track_types, R.array.Audio575838_track_files);

         // If the manager is building the list right now, the refresh spinner is shown at once, or
         // as soon as the menu exists.
         if (Audio575838_PlaylistManager.isExpanding(this))
            updateRefreshAction();
      }

      // set volume control stream so that hardware volume shortcuts will control stream music
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display currentDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (currentDisplay != null)
         lastRotation = currentDisplay.getRotation();

      // The defaults are applied first. onToolbarSwatchReady applies them again later with the
      // real toolbar accent.
      applyThemeColors(Color.WHITE);
      
   }  // end onCreate()

   /**
    * Managed dialogs are created once per id and reused until removeDialog. Per-showing content is
    * therefore filled in onPrepareDialog, not here.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      switch (id)
      {
         case DIALOG_TRACK_INFO:
            // The inflated view is kept in a field, so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
               .setCancelable(true)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  @Override
                  public final void onClick(DialogInterface dialog, int which)
                  {
                     // Both OK and cancel clear the flag, so a closed dialog is not reopened after
                     // recreation.
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void onCancel(DialogInterface dialog)
                  {
                     showingTrackInfo = false;
                  }
               })
               .create();
         case DIALOG_GETTING_TRACK_INFO:
         {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  // Cancelling the progress dialog stops the running lookup and forgets its item.
                  // If no task is running, the dialog just closes.
                  if (infoTask != null)
                  {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingInfoItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });
            return progressDialog;
         }
         default:
            return super.onCreateDialog(id);
      }
   }

   /**
    * This runs on every showDialog. For track info it shows or hides each section by whether its
    * field is empty. For the progress dialog it starts the lookup that suits the pending item.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      if (id == DIALOG_TRACK_INFO)
      {
         if (showingTrackInfo && trackInfoView != null)
         {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
               titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section hides its heading, divider and text together when its value is empty.
            // showTrackInfo sets artist, album and year to "", so those three sections stay hidden
            // after a lookup.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (artistHeading != null)
                  artistHeading.setVisibility(View.VISIBLE);
               if (artistLine != null)
                  artistLine.setVisibility(View.VISIBLE);
               if (artistText != null)
               {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (artistHeading != null)
                  artistHeading.setVisibility(View.GONE);
               if (artistLine != null)
                  artistLine.setVisibility(View.GONE);
               if (artistText != null)
                  artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (albumHeading != null)
                  albumHeading.setVisibility(View.VISIBLE);
               if (albumLine != null)
                  albumLine.setVisibility(View.VISIBLE);
               if (albumText != null)
               {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (albumHeading != null)
                  albumHeading.setVisibility(View.GONE);
               if (albumLine != null)
                  albumLine.setVisibility(View.GONE);
               if (albumText != null)
                  albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (yearHeading != null)
                  yearHeading.setVisibility(View.VISIBLE);
               if (yearLine != null)
                  yearLine.setVisibility(View.VISIBLE);
               if (yearText != null)
               {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (yearHeading != null)
                  yearHeading.setVisibility(View.GONE);
               if (yearLine != null)
                  yearLine.setVisibility(View.GONE);
               if (yearText != null)
                  yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            // This section shows the multi-line stream status built in showTrackInfo. It is empty
            // for items without stream info.
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.VISIBLE);
               if (shoutcastLine != null)
                  shoutcastLine.setVisibility(View.VISIBLE);
               if (shoutcastText != null)
               {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.GONE);
               if (shoutcastLine != null)
                  shoutcastLine.setVisibility(View.GONE);
               if (shoutcastText != null)
                  shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (descriptionHeading != null)
                  descriptionHeading.setVisibility(View.VISIBLE);
               if (descriptionLine != null)
                  descriptionLine.setVisibility(View.VISIBLE);
               if (descriptionText != null)
               {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);

                     // restore the scroll position once the text is laid out
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                     scrollView.post(new Runnable()
                     {
                        @Override
                        public final void run()
                        {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  return;
               }
            }
            else
            {
               if (descriptionHeading != null)
                  descriptionHeading.setVisibility(View.GONE);
               if (descriptionLine != null)
                  descriptionLine.setVisibility(View.GONE);
               if (descriptionText != null)
                  descriptionText.setVisibility(View.GONE);
            }
            return;
         }
      }
      else if (id == DIALOG_GETTING_TRACK_INFO)
      {
         // The lookup depends on the item type: live streams read stream info, assets are read
         // from the APK's assets, and anything else is read through its uri.
         final AudioItem infoItem = pendingInfoItem;
         if (infoItem != null)
         {
            if (infoItem.type.isLiveStream())
            {
                  // live stream: read the stream info unless the last attempt for it failed
               if (isTrackChanged(infoItem.uri))
               {
                  pendingInfoItem = infoItem;
                  MetadataFetchTask streamTask = new MetadataFetchTask(new Audio575838_DownloadListener(this, infoItem));
                  infoTask = streamTask;
                  streamTask.execute(new String[]{infoItem.uri});
                  return;
               }
               showTrackInfo(infoItem, TrackResult.empty());
               return;
            }

            pendingInfoItem = infoItem;
            TrackInfoCallback metadataListener = new Audio575838_TrackInfoCallback(this, infoItem);

            if (infoItem.isAsset())
            {
               // The asset's folder is the playlist's. A dialog restored before the playlist is
               // loaded again waits for PlaylistManagerReceiver to prepare it.
               if (playlist == null)
                  return;
               AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
               infoTask = assetTask;
               try
               {
                  String uri = infoItem.uri;
                  String folder = playlist.folder;
                  // The asset path is the playlist folder joined to the item uri. Example: folder
                  // "music" and uri "a.mp3" give "music/a.mp3". A null or empty folder gives
                  // "a.mp3".
                  String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                  assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  return;
               }
               catch (IOException e)
               {
                  e.printStackTrace();
                  infoTask = null;
                  pendingInfoItem = null;
                  if (uiHandler != null)
                     uiHandler.post(new Audio575838_ResetTask(this, infoItem));
                  return;
               }
            }

            // Items that are neither live streams nor assets are read by FileTrackInfoTask from
            // their uri.
            FileTrackInfoTask remoteTask = new FileTrackInfoTask(metadataListener);
            infoTask = remoteTask;
            remoteTask.execute(new String[]{infoItem.uri});
            return;
         }

         // Nothing to look up: the progress dialog is removed and an error shown in a posted step,
         // after preparation has finished.
         if (uiHandler != null)
            uiHandler.post(new Audio575838_ErrorToast(this));
      }
   }

   /**
    * All saved values are read back in onCreate, so nothing needs to be done here beyond the
    * superclass call.
    */
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);

   }  // end onRestoreInstanceState()

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      super.onSaveInstanceState(savedInstanceState);

      // The pending item is saved only when present. onCreate then reads null and knows that no
      // lookup was pending.
      if (pendingInfoItem != null)
         savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);

      savedInstanceState.putString("LastBad7Html", lastBadHtml);

      savedInstanceState.putBoolean(PROPERTY_SHOW_TRACK_INFO, showingTrackInfo);
      // The scroll offset is read from the live dialog view at save time, since only the view
      // knows how far the user scrolled.
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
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

      savedInstanceState.putBoolean(PROPERTY_SHOW_PLAYLIST_REFRESH, refreshInProgress);
      savedInstanceState.putBoolean(PROPERTY_REFRESH_ON_REASON, needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      savedInstanceState.putString("StatusText", statusText);
   }

   @Override
   protected void onStart()
   {
      // The service bind and the three receiver registrations done here are undone in onStop, so
      // they exist only while the activity is visible.
      super.onStart();

         // get our mode settings
      playerType = PodcastPreferences.getPlayerType(this);

         // bind to Service
      if (!serviceBound && !serviceBinding)
      {
         serviceBinding = true;
         Intent i = new Intent("com.TalleLor.djmananaoffline.audio.action.START", null, this, AudioService.class);
         // The player type extra is always 0 here, even though playerType was just read from
         // preferences.
         i.putExtra("com.TalleLor.djmananaoffline.extra.PLAYER_TYPE", 0);
         bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
      }

         // create/register Audio service receiver
      if (audioServiceReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.TalleLor.djmananaoffline.broadcast.STATE_CHANGED");
         filter.addAction("com.TalleLor.djmananaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.TalleLor.djmananaoffline.broadcast.POSITION_CHANGED");
         filter.addAction("com.TalleLor.djmananaoffline.broadcast.TRACK_CHANGED");
         filter.addAction("com.TalleLor.djmananaoffline.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }

         // create/register SetRingtone receiver
      if (setRingtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.TalleLor.djmananaoffline.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.TalleLor.djmananaoffline.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }

         // create/register PlaylistManager receiver
      if (playlistManagerReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.TalleLor.djmananaoffline.Audio575838.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.TalleLor.djmananaoffline.Audio575838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.TalleLor.djmananaoffline.Audio575838.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.TalleLor.djmananaoffline.Audio575838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.TalleLor.djmananaoffline.Audio575838.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }

         // update UI
      updatePlayerControls();

   }  // end onStart()

   @Override
   protected void onStop()
   {
      super.onStop();

      // Only a list the manager builds is saved, and only when the manager is not already saving
      // or building one.
      if (playlistExpandable && !Audio575838_PlaylistManager.isSavingOrExpanding(this))
         savePlaylist();

      if (syncTask != null)
      {
         syncTask.cancel(true);
         syncTask = null;
      }

         // Stop any audio connection.
      if (serviceBinding)
      {
         unbindService(playerConnection);
         serviceBound = false;
         serviceBinding = false;
      }

         // unregister receivers
      if (audioServiceReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Clearing the cached views makes them be looked up afresh. The broadcast handlers check
      // seekBar for null before using it.
      trackTitleView = null;
      seekBar = null;
      stopRefreshAction();

   }  // end onStop()

   @Override
   protected void onRestart()
   {
      super.onRestart();

      // On return to a list the manager builds, a status of EXPANDED starts a new build, and SAVED
      // reloads the saved file up to one day old. Other status values do nothing.
      if (playlistExpandable)
      {
         AdLoader.refresh();
         PlaylistStatus status = Audio575838_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED)
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
   }

   @Override
   protected void onResume()
   {
      super.onResume();

   }  // end onResume()

   @Override
   protected void onPause()
   {
      super.onPause();

      // Each pause records the scroll position and the playlist's state, which
      // refreshPlaylistAdapter uses to scroll back after recreation.
      savePlaylistState();

      retainingInstance = false;
   }

   @Override
   protected void onDestroy()
   {
      // A running info lookup is cancelled, so it does not deliver into a destroyed activity.
      if (infoTask != null)
      {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingInfoItem = null;
      // The blinker's main-looper ticks would otherwise outlive the activity.
      blinkHelper.stop();
      audioService = null;
      super.onDestroy();
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * This is true when the service holds the same playlist, whether it is playing, paused or
    * stopped. Most UI updates from the service are allowed only when it is true.
    */
   private boolean isPlayingCurrentPlaylist()
   {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * The system-settings write check exists from API 23. Below it the permission is granted at
    * install, so true is returned.
    */
   private boolean canWriteSettings()
   {
      boolean ready;
      if (Build.VERSION.SDK_INT >= 23)
         ready = Settings.System.canWrite(this);
      else
         ready = true;
      return ready;
   }

   /**
    * A device whose phone type is NONE is not treated as a phone. If the TelephonyManager service
    * is missing, the device still counts as a phone.
    */
   private boolean isPhoneDevice()
   {
      boolean telephonyAvailable = true;
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      if (telephonyManager != null)
      {
         int phoneType = telephonyManager.getPhoneType();
         if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            telephonyAvailable = false;
      }
      return telephonyAvailable;
   }

   // Shows the refresh progress now, or once the refresh menu item exists.
   private void updateRefreshAction()
   {
      // When the menu item exists, its action view is expanded as a spinner and nothing remains
      // pending. Otherwise refreshInProgress waits for onCreateOptionsMenu to apply it.
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         refreshInProgress = false;
      }
      else
         refreshInProgress = true;
   }

   private void stopRefreshAction()
   {
      if (refreshMenuItem != null)
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      refreshInProgress = false;
   }

   /**
    * Only the three ringtone types are mapped; any other value throws IllegalArgumentException. In
    * this class the method is called only with the RT constants.
    */
   private String getRingtoneTypeName(int type)
   {
      int id = 0;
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
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(id);
   }

   private void setRingtoneFromItem(int position, int ringtoneType)
   {
      // The checks run in order: storage mounted, playlist present, index valid, not a live
      // stream, and for ringtones a phone device. The first check that fails shows its toast and
      // stops.
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         if (playlist != null)
         {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null)
            {
               if (item.type.isLiveStream())
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                  return;
               }
               if (!isPhoneDevice() && ringtoneType == RT_RINGTONE)
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               // The item, the playlist folder and the type go to SetRingtoneService, which
               // reports back through the RINGTONE_SET or ERROR broadcasts.
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.TalleLor.djmananaoffline.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.TalleLor.djmananaoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.TalleLor.djmananaoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               startService(intent);
               return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
   }

   private void savePlaylistState()
   {
      if (layoutManager != null)
      {
         // The first fully visible row is saved. When no row is fully visible the result is -1,
         // which is stored as 0.
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == -1)
            listIndex = 0;

         SharedPreferences settings = getPreferences(0);
         if (settings != null)
         {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null)
            {
               prefsEditor.putInt(ListIndexKey, listIndex);
               if (playlist != null)
               {
                  // The state is stored by enum name and the index as given by the playlist, which
                  // may be -1 when nothing is current.
                  prefsEditor.putString(TrackStateKey, playlist.playbackState.name());
                  prefsEditor.putInt(TrackIndexKey, playlist.getCurrentIndex());
               }
               prefsEditor.commit();
            }
         }  // end if (settings != null)
      }
   }

   private void refreshPlaylistAdapter()
   {
      if (recyclerView == null)
         return;

      // The adapter is made once and later only given the new playlist, so the RecyclerView keeps
      // the same adapter object.
      if (recyclerView.getAdapter() == null)
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio575838));
      else
      {
         PlaylistAdapter clAdapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (clAdapter != null)
            clAdapter.setPlaylist(playlist);
      }

         // Now that there's a list to scroll, go to where it was when we left.
      SharedPreferences settings = getPreferences(0);
      if (settings != null)
      {
         // The list scrolls to the row saved by savePlaylistState, or to the top when nothing was
         // saved.
         int listIndex = settings.getInt(ListIndexKey, 0);
         if (layoutManager != null)
            layoutManager.scrollToPosition(listIndex);
      }

         // Play a pending auto play track if the service is stopped, or paused on another playlist.
      if (playlist != null && audioService != null)
      {
         boolean serviceRunning = false;
         // Java binds && tighter than ||, so this plays when the service is stopped, or when it is
         // paused on another playlist. The requested track index is consumed even when nothing is
         // played.
         if (autoPlayTrack >= 0)
         {
            serviceRunning = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !serviceRunning)
               playTrack(autoPlayTrack);
            autoPlayTrack = -1;
         }
         else if (autoPlayPending)
         {
            serviceRunning = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !serviceRunning)
               playTrack(0);
         }
         else
            return;
         autoPlayPending = false;
      }
   }

   private void savePlaylist()
   { 
      Intent intent = new Intent
      (
         "com.TalleLor.djmananaoffline.Audio575838.PlaylistManager.action.SAVE",   // intent action
         null,                                            // intent data
         this,                                            // Context
         Audio575838_PlaylistManager.class              // class object of service to call
      );
      // The playlist object itself is handed over through the manager's static slot, not in the
      // intent. The slot must be set before the service starts.
      intent.putExtra(FilenameKey, FilenameValue);
      Audio575838_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);

   }  // end savePlaylist()

   private void expandPlaylist()
   {
      // The application context is used for the intent. Completion is reported with the
      // PLAYLIST_EXPANDED or ERROR broadcast.
      Intent intent = new Intent
      (
         "com.TalleLor.djmananaoffline.Audio575838.PlaylistManager.action.EXPAND",   // intent action
         null,                                             // intent data
         getApplicationContext(),                          // Context
         Audio575838_PlaylistManager.class               // class object of service to call
      );

      // The expander sets only the list's identity and modes. The manager fills in the tracks from
      // the resource ids passed as extras.
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Audio575838/playlist_1016404_417767_575838";
      expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.id = getClass().getName();
      Audio575838_PlaylistManager.setCurrentPlaylist(expander.build());

      intent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio575838_track_files);
      intent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio575838_track_titles);
      intent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio575838_track_descriptions);
      intent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio575838_track_types);

      intent.putExtra(FilenameKey, FilenameValue);
      // The manager saves the list itself after building it, so the PLAYLIST_EXPANDED handler does
      // not call savePlaylist.
      intent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      // The refresh spinner stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
      // it.
      updateRefreshAction();

   }  // end expandPlaylist()

   //==============================================================================================

   /*
      Makes the track at 'index' current and starts playing it through the audio service.
   */

   private void playTrack(int index)
   {
      // The playlist is made current at this index before the adapter lookup, so the saved state
      // and the row highlight match the track being started.
      if (playlist != null)
         playlist.setCurrentIndex(index);

      PlaylistAdapter clAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      // The item comes from the adapter. If there is no adapter, or no item at this index, nothing
      // is played.
      AudioItem item = clAdapter != null ? clAdapter.getItem(index) : null;
      if (item != null)
      {
         if (audioService != null)
         {
               // ensure player service has latest list
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.TalleLor.djmananaoffline.extra.TRACK_INDEX", index);
            startService(intent);

            // The title view is dropped, so updatePlayerControls takes the service's now-playing
            // text instead of keeping the old title.
            trackTitleView = null;

            // When no bind is active, the same play intent is used to bind, and onServiceConnected
            // redraws the controls once it arrives.
            if (!serviceBound)
            {
               serviceBinding = true;
               bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
               updatePlayerControls();
         }
      }
   }  // end playTrack()

   // set current time text
   private void setCurrentTimeText(String timeStr)
   {
      // The view is looked up on first use and cached. If the layout has no such view, nothing is
      // shown.
      if (timeCurrentView == null)
         timeCurrentView = (TextView) findViewById(R.id.time_current);
      if (timeCurrentView != null) timeCurrentView.setText(timeStr);
   }

   // set total time text
   private void setTotalTimeText(String timeStr)
   {
      if (timeTotalView == null) timeTotalView = (TextView) findViewById(R.id.time_total);
      if (timeTotalView != null) timeTotalView.setText(timeStr);
   }

   private void setTrackTitleText(String titleStr)
   {
      // statusText is recorded even when the view is missing, so the bundle still saves the latest
      // title.
      statusText = titleStr;

      if (trackTitleView == null)
         trackTitleView = (TextView) findViewById(R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setText(titleStr);

   }  // end setTrackTitleText()

   // resets the seek bar and current time to the start
   private void resetProgress()
   {
      if (seekBar == null)
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null)
         seekBar.setProgress(0);
      setCurrentTimeText("0:00");
   }

   //==============================================================================================

   @Override
   public void onClick(View v)
   {
      Intent intent;

      if (v != null)
      {
         int id = v.getId();
         // Play resumes at the list's current index, or at 0 when there is no playlist. The list
         // is pushed into the service first, so the index refers to it.
         if (id == R.id.play)
         {
            if (audioService != null)
            {
                  // ensure player service has latest list
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;

               intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.TalleLor.djmananaoffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.TalleLor.djmananaoffline.extra.PLAYER_TYPE", 0);
               startService(intent);

               buildEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause)
            {
               if (audioService != null)
               {
                  intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
            else if (id == R.id.stop)
            {
               if (audioService != null)
               {
                  intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
         else if (id == R.id.prev)
         {
            // When the service plays this list, previous is delegated to it. Otherwise only the
            // local current index moves back and the rows are redrawn, and nothing starts playing.
            if (isPlayingCurrentPlaylist())
            {
               intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null)
            {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         else if (id == R.id.next)
         {
            if (isPlayingCurrentPlaylist())
            {
               intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null)
            {
               // Next moves the local index with a MANUAL advance reason when the service is not
               // playing this list.
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         else if (id == R.id.indicator_shuffle)
         {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored mode, not the
            // list's own field.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
         else if (id == R.id.indicator_repeat)
         {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (repeatMode)
            {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }

   // updatePlayerControls() -- set buttons, seek bar and time texts for the current service state
   //--------------------------------------------------------------------------------------------

   private void updatePlayerControls()
   { 
      // The seek bar is looked up afresh on each call. If it is missing, the whole update is
      // skipped, the buttons included.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         if (audioService != null && isPlayingCurrentPlaylist())
         {
            seekBar.setEnabled(true);

            if (audioService.isPrepared())
            {
               seekBar.setMax(audioService.getDuration());

               // The service's now-playing text replaces the title only when there is no view, no
               // title, or the no_track placeholder. Other text, such as an error message, is
               // kept.
               if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                  setTrackTitleText(audioService.getNowPlayingText());

               int pos = audioService.getCurrentPosition();
               String timeStr = "";
               if (pos != -1)
               {
                  seekBar.setProgress(pos);
                  timeStr = TimeFormat.format(pos);
               }
               else
               {
                  seekBar.setProgress(0);
                  timeStr = "0:00";
               }
               setCurrentTimeText(timeStr);

               // A duration of -1 means unknown, and 0:00 is shown.
               int ofs = audioService.getDuration();
               timeStr = (ofs != -1) ? TimeFormat.format(ofs) : "0:00";
               setTotalTimeText(timeStr);

               // The one-second progress loop starts only while playing. progressUpdater stops
               // itself once playback ends.
               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000L);
            }  // end if (audioService.isPrepared())
            else
               seekBar.setProgress(0);      // no audio loaded in the player service

               // seek when the user drags the bar
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public final void onStartTrackingTouch(SeekBar seekBar)
               {

               }

               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  // Only drags by the user seek, and only when the service plays this list. The
                  // time text follows the thumb in both cases.
                  if (fromUser && audioService != null)
                  {
                     if (isPlayingCurrentPlaylist())
                        audioService.seekTo(progress);
                     String timeStr = TimeFormat.format(progress);
                     setCurrentTimeText(timeStr);
                  }
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar)
               {

               }
            });

            updatePlayPauseButtons(audioService.isPlaying());
            return;
         }
         else
         {
            // When the service is not playing this list, the controls show idle: the bar is
            // disabled and set to zero, the times read 0:00, and the title shows no_track.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }

   }  // end updatePlayerControls()

   private void startBlinking()
   {
      if (blinkHelper != null)
         blinkHelper.start();
   }

   /**
    * Blinking stops only when the time view is known, and the text is left visible, whatever the
    * last tick did.
    */
   private void stopBlinking()
   {
      if (blinkHelper != null && timeCurrentView != null)
      {
         blinkHelper.stop();
         timeCurrentView.setVisibility(View.VISIBLE);
      }
   }

   //==============================================================================================

   @Override
   public final void onTrackClick(int position)
   {
      // Negative positions, such as -1 from a row that is no longer in the adapter, are ignored.
      if (position < 0)
         return;

      playTrack(position);

      buildEventName();
      getActivityTitleForAnalytics();

   }  // end onTrackClick()

   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int position)
   {
      // Use the track title as header, or the generic title if there is no item.
      if (playlist != null && playlist.isValidIndex(position))
      {
         AudioItem ctrack = playlist.getItem(position);
         if (ctrack != null)
         {
            menu.setHeaderTitle(ctrack.title);
            menu.add(GroupIdGetTrackInfo, position, 0, R.string.audio_context_menu_track_info);
         }
         else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

         // The ringtone entry is added only on phone devices. Notification, alarm and share depend
         // only on their flags.
         if (showRingtoneMenu && isPhoneDevice())
            menu.add(GroupIdSetRing, position, 0, R.string.audio_context_menu_ringtone);
         if (showNotificationMenu)
            menu.add(GroupIdSetNote, position, 0, R.string.audio_context_menu_notification_sound);
         if (showAlarmMenu)
            menu.add(GroupIdSetAlarm, position, 0, R.string.audio_context_menu_alarm_sound);
         if (showShareMenu)
            menu.add(GroupIdShare, position, 0, R.string.audio_context_menu_share);
      }
   }  // end onCreateTrackContextMenu()

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      Intent intent = null;

      // onCreateTrackContextMenu stores the playlist position as the item id, and the group id selects the
      // action.
      int position = item.getItemId();
      // The item id is the playlist position. -1 goes to the superclass, as do unknown group ids.
      if (position != -1)
      {
         AudioItem clItem;
         int groupId = item.getGroupId();
         switch (groupId)
         {
            case GroupIdSetRing:
               if (showRingtoneMenu)
               {
                  // Without permission to change system settings, the user is first sent to that
                  // screen. onActivityResult then goes on to the storage permission step.
                  if (canWriteSettings())
                     setRingtoneWithPermission(FILE_SAVE_PERMISSION_REQUEST_CODE, position);
                  else
                     requestWriteSettingsPermission(FILE_SAVE_PERMISSION_REQUEST_CODE, position);
                  return true;
               }
               break;
            case GroupIdSetNote:
               if (showNotificationMenu)
               {
                  if (canWriteSettings())
                     setRingtoneWithPermission(SAVE_NOTIFICATION_PERMISSION_REQUEST_CODE, position);
                  else
                     requestWriteSettingsPermission(SAVE_NOTIFICATION_PERMISSION_REQUEST_CODE, position);
                  return true;
               }
               break;
            case GroupIdSetAlarm:
               if (showAlarmMenu)
               {
                  if (canWriteSettings())
                     setRingtoneWithPermission(SAVE_ALARM_PERMISSION_REQUEST_CODE, position);
                  else
                     requestWriteSettingsPermission(SAVE_ALARM_PERMISSION_REQUEST_CODE, position);
                  return true;
               }
               break;
            case GroupIdShare:
               if (showShareMenu)
               {
                  if (playlist != null)
                  {
                     AudioItem audioItem = playlist.getItem(position);
                     if (audioItem != null)
                     {
                        // The share text is built from the item's metadata, and a fallback is used
                        // only if that text is empty.
                        String nowPlaying = describeItem(audioItem);
                        if (nowPlaying.length() == 0)
                        {
                           nowPlaying = getString(R.string.listening_to, NowPlayingText.getText(this, nowPlayingTextId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                     }
                     else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                  }
                  else
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                  if (intent != null)
                  {
                     startActivity(intent);
                     return true;
                  }
               }
               break;
            case GroupIdGetTrackInfo:
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null)
                  {
                     audioItem.type.isLiveStream();
                     // pendingInfoItem must be set before showDialog, because onPrepareDialog
                     // reads it to start the lookup.
                     pendingInfoItem = audioItem;
                     showDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
               break;
            case GroupIdDownload:
               if (playlist != null)
               {
                  clItem = playlist.getItem(position);
                  if (clItem != null && clItem.isDownloadable() && !clItem.type.isLiveStream())
                  {
                     // Two IdGenerator codes are used, one for the play action and one for the
                     // nested load intent. PendingIntents that differ only in extras would
                     // otherwise be treated as the same one and reuse each other's extras.
                     int playReqCode = IdGenerator.next();
                     Playlist plist = playlist;
                     String title = clItem.title;
                     intent = new Intent("com.TalleLor.djmananaoffline.audio.action.PLAY", null, this, AudioService.class);
                     intent.putExtra("com.TalleLor.djmananaoffline.extra.TRACK_INDEX", position);
                     intent.putExtra("com.TalleLor.djmananaoffline.extra.PLAYER_TYPE", 0);
                     if (plist != null)
                     {
                        intent.putExtra("com.TalleLor.djmananaoffline.extra.PLAYLIST_ID", plist.id);
                     }

                     intent.putExtra("com.TalleLor.djmananaoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio575838_PlaylistManager.getActionPrefix());
                     if (title != null && !title.isEmpty())
                        intent.putExtra("com.TalleLor.djmananaoffline.extra.TITLE", title);

                        // separate request codes keep the pending intents distinct
                     Intent loadIntent = Audio575838_PlaylistManager.createLoadIntent(this, FilenameValue);
                     // The play intent carries a PendingIntent that reloads this playlist's file,
                     // so the service can get the list when it starts from the download.
                     intent.putExtra("com.TalleLor.djmananaoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                     PendingIntent playAction = PendingIntent.getService(this, playReqCode, intent, 0);
                     if (playAction != null)
                     {
                        // A bound cache service gets the download directly, with the play action
                        // to fire when it finishes. Otherwise an equivalent DOWNLOAD intent with
                        // autoplay is started.
                        if (audioCacheService != null)
                           audioCacheService.startDownload(clItem.uri, false, true, playAction);
                        else
                        {
                           Intent i = new Intent(AudioCacheActionDownload, null, getApplicationContext(), AudioCacheService.class);
                           i.putExtra(AudioCacheExtraFromUri, clItem.uri);
                           i.putExtra(AudioCacheExtraAutoPlay, true);
                           i.putExtra(AudioCacheExtraAutoplayIntent, playAction);

                           startService(i);
                        }
                     }  // end if (playAction != null)
                     else
                     {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                     }

                     buildEventName();
                     getActivityTitleForAnalytics();
                  }
               }
               break;
            case GroupIdQueueDownload:
               if (playlist != null)
               {
                  clItem = playlist.getItem(position);
                  if (clItem != null && clItem.isDownloadable() && !clItem.type.isLiveStream())
                  {
                     // Queueing uses the same download action but without autoplay or a play
                     // intent.
                     if (audioCacheService != null)
                        audioCacheService.requestDownload(clItem.uri);
                     else
                     {
                        intent = new Intent(AudioCacheActionDownload, null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(AudioCacheExtraFromUri, clItem.uri);
                        intent.putExtra(AudioCacheExtraAutoPlay, false);

                        startService(intent);
                     }
                  }
               }
               break;
            case GroupIdCancelDownload:
               // Cancelling needs the bound cache service; without it nothing happens.
               if (playlist != null && audioCacheService != null)
               {
                  clItem = playlist.getItem(position);
                  if (clItem != null)
                     audioCacheService.cancelDownload(clItem.uri);
               }
               break;
            case GroupIdPlay:
            case GroupIdPlayTop:
               playTrack(position);
               buildEventName();
               getActivityTitleForAnalytics();
               break;
            case GroupIdPause:
               // Pause and stop act only when the chosen row is the current track of the list the
               // service is playing.
               if (audioService != null && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
               {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               break;
            case GroupIdStop:
               if (audioService != null && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
               {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               break;
            case GroupIdResetPosition:
               if (audioService != null && playlist != null)
               {
                  boolean reset = false;
                  // For the current track the service seeks to 0 and, if present, the cache
                  // record's progress is reset. For other tracks only the cache record is reset,
                  // and only when the cache service is bound.
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);
                     if (audioCacheService != null)
                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                     reset = true;
                  }
                  else if (audioCacheService != null)
                  {
                     audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                     reset = true;
                  }

                  if (reset)
                  {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null)
                        adapter.notifyDataSetChanged();
                  }
               }
               break;
            case GroupIdDeleteDownload:
               if (playlist != null)
               {
                  clItem = playlist.getItem(position);
                  if (clItem != null)
                  {
                     if (audioCacheService != null)
                        audioCacheService.deleteItem(clItem.uri);
                     else
                     {
                        intent = new Intent(AudioCacheActionDelete, null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(AudioCacheExtraFromUri, clItem.uri);

                        startService(intent);
                     }
                  }
               }
               break;
            default:
               return super.onContextItemSelected(item);
         }
         // Every group handled above returns true, even when its conditions stopped the action, so
         // the menu event is consumed.
         return true;
      }
      return super.onContextItemSelected(item);

   }  // end onContextItemSelected()

   //==============================================================================================

    // Returns from the write settings screen; continues the pending ringtone request if allowed.

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent)
   {
      if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE)
      {
         if (canWriteSettings())
         {
            // The pending request is resumed only when both fields are set. It may still stop at
            // the storage permission prompt in setRingtoneWithPermission.
            if (pendingRequestCode != -1 && pendingTrackIndex != -1)
            {
               setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
            }
         }
         else
         {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, intent);

   }  // end onActivityResult()

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      boolean permitted;
      switch (requestCode)
      {
         case FILE_SAVE_PERMISSION_REQUEST_CODE:
         {
            // An empty grantResults array, as when the request is interrupted, counts as a denial.
            permitted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (permitted)
            {
               // pendingTrackIndex holds the playlist position chosen in the context menu.
               setRingtoneFromItem(pendingTrackIndex, RT_RINGTONE);
            }
            break;
         }
         case SAVE_NOTIFICATION_PERMISSION_REQUEST_CODE:
         {
            permitted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (permitted)
            {
               setRingtoneFromItem(pendingTrackIndex, RT_NOTIFICATION);
            }
            break;
         }
         case SAVE_ALARM_PERMISSION_REQUEST_CODE:
         {
            permitted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (permitted)
            {
               setRingtoneFromItem(pendingTrackIndex, RT_ALARM);
            }
            break;
         }
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      // The pending fields are cleared after every result, including unknown codes, so no request
      // outlives its prompt.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;

   }  // end onRequestPermissionsResult()

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // The flag records that a configuration change is retaining this instance. onPause resets
      // it.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   //==============================================================================================

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (showShareAction)
      {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null)
         {
            // The share item is pinned to the toolbar and given its icon. When sharing is off, the
            // item is removed.
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null)
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
         menu.removeItem(R.id.share);

      // The refresh item exists only when needRefreshAction is set. A spinner that was asked for
      // before the menu existed is started now.
      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshInProgress)
            updateRefreshAction();
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;

      switch (item.getItemId())
      {
         case R.id.repeat_mode_off:
            // The repeat choices are applied only when a playlist is loaded. Shuffle choices are
            // applied even without one.
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         case R.id.share:
            String nowPlaying = "";
            // With a prepared service, its now-playing text is shared, plus the uri for remote
            // items. Otherwise the current item's metadata is used, and the default now-playing
            // text is the last fallback.
            if (audioService != null && audioService.isPrepared())
            {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                  nowPlaying = getString(R.string.listening_to, title);

               AudioItem audioItem = audioService.getCurrentItem();
               if (audioItem != null && audioItem.isRemote())
               {
                  if (nowPlaying.length() > 0)
                     nowPlaying += " ";
                  nowPlaying += audioItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               AudioItem audioItem = playlist.getCurrentItem();
               nowPlaying = describeItem(audioItem);
            }

            if (nowPlaying.length() == 0)
            {
               nowPlaying = getString(R.string.listening_to, NowPlayingText.getText(this, nowPlayingTextId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            handled = true;
            break;
         case R.id.stop:
            if (audioService != null)
            {
               Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(serviceIntent);
            }
            handled = true;
            break;
         case R.id.refresh:
            // The list position is saved before the rebuild, so refreshPlaylistAdapter can scroll
            // back when the new list arrives.
            savePlaylistState();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         case R.id.goto_current_track:
            if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               // This scrolls to the current index. With no current track, a toast is shown
               // instead.
               layoutManager.scrollToPosition(playlist.getCurrentIndex());
               handled = true;
               break;
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         default:
            break;
      }
      if (!handled)
         if (super.onOptionsItemSelected(item))
            return true;
         else
            return false;
      else
         return true;

   }  // end onOptionsItemSelected()

   //----------------------------------------------------------------------------------------------

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // The radio items in the shuffle and repeat submenus are checked from the stored modes each
      // time the menu opens.
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null)
      {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null)
         {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            int checkId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            item = subMenu.findItem(checkId);
            if (item != null)
               item.setChecked(true);
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if (item != null)
      {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null)
         {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int checkId = R.id.repeat_mode_off;
            switch (repeatMode)
            {
               case ONE_TRACK:
                  checkId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  checkId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            item = subMenu.findItem(checkId);
            if (item != null)
               item.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

//**********************************************************************************************

   private SharedPreferences getPrefs()
   {
      return getSharedPreferences(PlaylistSettingsFileName, 0);
   }   // end getPrefs()

   //**********************************************************************************************

   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode shuffleMode = null;

      SharedPreferences settings = getPrefs();
      if (settings != null)
         shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(PlaylistModeKey, Playlist.ShuffleMode.SEQUENTIAL.name()));

      if (shuffleMode == null)
         if (playlist != null)
            shuffleMode = playlist.shuffleMode;
         else if (audioService != null)
            shuffleMode = audioService.getShuffleMode();
         else
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

      return shuffleMode;
   }  // end getShuffleMode()

   /**
    * This works like getShuffleMode, with OFF as the default. The stored text must be a RepeatMode
    * name, or valueOf throws.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode repeatMode = null;

      SharedPreferences settings = getPrefs();
      if (settings != null)
         repeatMode = Playlist.RepeatMode.valueOf(settings.getString(RepeatModeKey, Playlist.RepeatMode.OFF.name()));

      if (repeatMode == null)
         if (playlist != null)
            repeatMode = playlist.repeatMode;
         else if (audioService != null)
            repeatMode = audioService.getRepeatMode();
         else
            repeatMode = Playlist.RepeatMode.OFF;

      return repeatMode;
   }  // end getRepeatMode()

   // Receives the audio service broadcasts; they only affect the UI while this playlist is playing.
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
            // Get action and data from the intent
         final String action = intent.getAction();

         // Broadcasts about another playlist are ignored, so they cannot change these controls.
         if (!isPlayingCurrentPlaylist())
            return;

         if ("com.TalleLor.djmananaoffline.broadcast.STATE_CHANGED".equals(action))
         {
            String paramState = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.STATE");
            intent.getIntExtra("com.TalleLor.djmananaoffline.extra.PLAYER_TYPE", 0);
            // valueOf needs the STATE extra to be a PlaybackState name. A missing extra makes
            // valueOf throw.
            AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(paramState);
            switch (newState)
            {
               // Preparing shows the new title and the pause button, and resets the progress to
               // zero.
               case Preparing:
                  if (audioService != null)
                     setTrackTitleText(audioService.getNowPlayingText());
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
                  break;
               case Stopped:
                  resetProgress();
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  // On Stopped, a real title is blanked, while the no_track placeholder is left in
                  // place.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     setTrackTitleText("");
                  break;
               case Playing:
                  updatePlayerControls();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;
               default:
                  break;
            }
            // Every state change redraws the rows, so their play-state markers follow the service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();

            return;
         }

         if ("com.TalleLor.djmananaoffline.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               // A missing SEEK_POSITION extra counts as 0, which shows 0:00.
               int pos = intent.getIntExtra("com.TalleLor.djmananaoffline.extra.SEEK_POSITION", 0);
               seekBar.setProgress(pos);
               String timeStr = TimeFormat.format(pos);
               setCurrentTimeText(timeStr);
            }
            return;
         }

         if ("com.TalleLor.djmananaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String newString = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.NOW_PLAYING_TEXT");
            // An empty text shows no_track. While the service is stopped, a real title already
            // showing is blanked instead of replaced.
            if (newString == null || newString.length() == 0)
               newString = getString(R.string.no_track);
            else if ((audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
              (statusText != null && !statusText.equals(getString(R.string.no_track))))
            {
               newString = "";
            }
            setTrackTitleText(newString);
            return;
         }

         if ("com.TalleLor.djmananaoffline.broadcast.TRACK_CHANGED".equals(action))
         {
            return;
         }

         if ("com.TalleLor.djmananaoffline.broadcast.ERROR".equals(action))
         {
            // The service's error message replaces the title. A missing message leaves the title
            // as it is.
            String paramState = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.ERROR_MESSAGE");
            if (paramState != null)
               setTrackTitleText(paramState);
            return;
         }

      }  // end onReceive()
   }  // end AudioServiceReceiver inner class

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         final String action = intent.getAction();
         // Both ringtone results are recognised and return without changing the UI.
         if ("com.TalleLor.djmananaoffline.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            return;
         }
         if ("com.TalleLor.djmananaoffline.SetRingtoneService.ERROR".equals(action))
         {
            return;
         }
      }
   }  // end SetRingtoneReceiver inner class

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }  // end AudioCacheServiceReceiver inner class

   public class PlaylistManagerReceiver extends BroadcastReceiver
   { 
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Get action and data from the intent
         final String action = intent.getAction();

         if ("com.TalleLor.djmananaoffline.Audio575838.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
               // The service gets the new list if it has none or plays the same list.
            boolean serviceRunning;
            // This is computed before the playlist field is replaced, so it compares the service's
            // list with the old list. A service with no list counts as matching.
            serviceRunning = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

               // Keep the current repeat and shuffle settings.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

               // Assign the list read by PlaylistManager to this activity.
            Playlist playlistX = Audio575838_PlaylistManager.getCurrentPlaylist();
            if (playlistX != null)
            {
               playlist = playlistX;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // expandInline carries over the service's current track and state before the
               // adapter is redrawn, so the rows show the right highlight.
               expandInline(playlist);

               refreshPlaylistAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
                  // A restored track-info lookup that waited for the list starts now.
               if (pendingInfoItem != null && infoTask == null)
                  showDialog(DIALOG_GETTING_TRACK_INFO);
               // The loaded list is saved again, with the modes and current track that were just
               // applied.
               savePlaylist();

               if (serviceRunning)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               updatePlayerControls();

               if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                  startBlinking();

            }  // end if (playlistX != null)

            return;

         } // end load broadcast

         if ("com.TalleLor.djmananaoffline.Audio575838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
               // The list could not be loaded, so build it.
            expandPlaylist();
            return;

         } // end load fail broadcast

         if ("com.TalleLor.djmananaoffline.Audio575838.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
               // The service gets the new list if it has none or plays the same list.
            boolean serviceRunning = false;
            serviceRunning = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

               // Keep the current repeat and shuffle settings.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

               // Assign the list expanded by PlaylistManager to this activity.
            Playlist playlistX = Audio575838_PlaylistManager.getCurrentPlaylist();
            if (playlistX != null)
            {
               playlist = playlistX;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // This mirrors the load case, but without savePlaylist, since the manager was told
               // to save after building. The refresh spinner is stopped afterwards.
               expandInline(playlist);

               refreshPlaylistAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
                  // A restored track-info lookup that waited for the list starts now.
               if (pendingInfoItem != null && infoTask == null)
                  showDialog(DIALOG_GETTING_TRACK_INFO);

               if (serviceRunning)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

            }  // end if (playlistX != null)

            stopRefreshAction();
            return;

         } // end expand broadcast

         if ("com.TalleLor.djmananaoffline.Audio575838.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            return;

         if ("com.TalleLor.djmananaoffline.Audio575838.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String paramState = intent.getStringExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.STATUS");
            if (paramState != null)
            {
               // valueOf needs the STATUS extra to name a PlaylistStatus constant. Only
               // ERROR_EXPANDING changes the UI, by stopping the refresh spinner.
               PlaylistStatus status = PlaylistStatus.valueOf(paramState);
               switch (status)
               {
                  case ERROR_EXPANDING:
                     stopRefreshAction();
                     break;
                  case ERROR_LOADING:
                     break;
                  case ERROR_SAVING:
                     break;
                  default:
                     break;
               }
            }
            return;

         } // end error broadcast
      }  // end onReceive()

   }  // end PlaylistManagerReceiver inner class

   // Brings the cache records of the playlist items in line with the files on disk and the
   // current player state.
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * The task reads all of its state through this activity reference rather than the enclosing
       * instance.
       */
      Audio575838 activity;

      @Override
      protected final Object doInBackground(Object... params)
      {
         boolean cacheEnabled;
         boolean autoDownloadOK;

         boolean changed = false;
         // Nothing is synced without both a playlist and a bound cache service, and the result
         // then stays false.
         if (activity.playlist != null && activity.audioCacheService != null)
         {
            cacheEnabled = CacheSettings.isCacheEnabled();
            autoDownloadOK = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null)
            {
               boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

               // When the service plays another list, the empty item is used, so isSameAs matches
               // no row and none is treated as playing.
               AudioItem playingItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
               // The loop checks isCancelled on every item, so onStop's cancel ends it before the
               // next item.
               for (int i = 0, itemCount = activity.playlist.size(); i < itemCount && !isCancelled(); i++)
               {
                  AudioItem clItem = activity.playlist.getItem(i);
                  if (clItem == null)
                     continue;

                  String key = clItem.uri;
                  boolean isCurrentItem = clItem.isSameAs(playingItem);

                  if (activity.audioCacheService.isTracked(key))
                  {
                     CacheItem ci = activity.audioCacheService.getItemInfo(key);
                     if (!ci.available)
                     {
                        // An unavailable DOWNLOADED item is marked available again only if caching is
                        // on and its file exists; otherwise its state drops to NONE.
                        if (ci.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           if (cacheEnabled && activity.isCachedFile(ci.fileName))
                              activity.audioCacheService.setItemAvailable(key, true);
                           else
                              activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                           changed = true;
                        }
                     }
                     else        // available
                     {
                        // An available item keeps its state and is only marked unavailable when
                        // caching is off or its file is gone.
                        if (!cacheEnabled || !activity.isCachedFile(ci.fileName))
                        {
                           activity.audioCacheService.setItemAvailable(key, false);
                           changed = true;
                        }
                     }

                     // Queued items start downloading when auto-download is allowed and the item
                     // can be downloaded and is not a live stream.
                     if (autoDownloadOK && ci.state == CacheItem.CacheState.QUEUED)
                     {
                        if (clItem.isDownloadable() && !clItem.type.isLiveStream())
                           activity.audioCacheService.requestDownload(clItem.uri);
                     }
                     else if (ci.state == CacheItem.CacheState.PLAYING || ci.state == CacheItem.CacheState.STREAMING)
                     {
                        if (!isCurrentList || !isCurrentItem)
                        {
                           activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                  }  // end if (activity.audioCacheService.isTracked(key))

                  // The current track's record is overwritten with the live service state:
                  // STREAMING or PLAYING while playing, PAUSED while paused. Stopped playback
                  // leaves the record as it is.
                  if (isCurrentList && isCurrentItem)
                  {
                     if (activity.audioService.isPlaying())
                     {
                        if (activity.audioService.isStreaming())
                           activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                        else
                           activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                        changed = true;
                     }
                     else if (activity.audioService.isPaused())
                     {
                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                        changed = true;
                     }
                  }  // end if (isCurrentList && isCurrentItem)

               }  // end for

            }  // end if (activity.audioService != null)

            else                    // no audio service
            {    
               for (int i = 0, itemCount = activity.playlist.size(); i < itemCount && !isCancelled(); i++)
               {
                  AudioItem clItem = activity.playlist.getItem(i);
                  if (clItem == null)
                     continue;

                  String key = clItem.uri;
                  if (activity.audioCacheService.isTracked(key))
                  {
                     CacheItem ci = activity.audioCacheService.getItemInfo(key);
                     if (ci.available)
                     {
                        if (!cacheEnabled || !activity.isCachedFile(ci.fileName))
                        {
                           activity.audioCacheService.setItemAvailable(key, false);
                           changed = true;
                        }
                     }
                     else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                     {
                        if (cacheEnabled && activity.isCachedFile(ci.fileName))
                           activity.audioCacheService.setItemAvailable(key, true);
                        else
                           activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                        changed = true;
                     }
                  }
               }
            }

         }    // end if (activity.playlist != null && activity.audioCacheService != null)
         else if (activity.playlist != null)
         {
            AudioCacheService service = activity.audioCacheService;
         }

         // The result is true when any cache record was changed, so onPostExecute knows whether
         // the rows need redrawing.
         return new Boolean(changed);
      }

      @Override
      protected final void onPostExecute(Object result)
      {
         Boolean resultX = (Boolean) result;
         // The rows are redrawn only when something changed and the task was not cancelled, so a
         // stopped activity does not redraw.
         if (!isCancelled() && resultX && activity.recyclerView != null)
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }

      @Override
      protected final void onCancelled()
      {
      }
   } // end CacheSyncTask inner Class

}
