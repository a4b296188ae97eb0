/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, seek, previous and next requests to AudioService by starting that
 * service with action intents. The activity binds to the service in onStart and unbinds in onStop.
 * It keeps its own Playlist reference in step with the service's copy through serviceConnection,
 * syncServicePlaylist and the playlist-manager broadcasts. Shuffle and repeat modes are stored in
 * shared preferences and pushed to both playlists whenever they change. Context-menu actions set
 * tones through SetRingtoneService after permission checks, share track text, drive
 * AudioCacheService downloads, and open a track-info dialog that background metadata tasks fill
 * in.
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
 * Acts as the click listener for the player buttons and as PlaylistAdapter's track-click and
 * context-menu listener, so row taps and long-presses on the list come back to this activity.
 */
public class Audio575845 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    private Playlist playlist;
    /**
     * Starts as STREAM and is overwritten on every onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * normalColor tints the play, pause, previous and next buttons and the time and title texts.
     * activeColor tints the shuffle and repeat indicators. Both start equal, and applyThemeColors
     * replaces them from the toolbar theme or the toolbar swatch.
     */
    private int normalColor = 0xdfffffff;
    private int activeColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * serviceBound becomes true only once onServiceConnected runs. serviceBindRequested becomes
     * true as soon as bindService is called, so onStart does not bind twice while a connection is
     * pending, and onStop knows it must call unbindService.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which context-menu entries onCreateTrackContextMenu adds. They also
     * decide whether onContextItemSelected acts on the ringtone, notification, alarm and share
     * groups.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean resumed;
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity. showTrackInfo and the track-info fallback and error tasks go through
     * it.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheCallback pendingCache;
    /**
     * Holds -1 until onCreate reads the default display's rotation.
     */
    private int rotation = -1;
    /**
     * These trackInfo fields hold the text for track-info dialog 2. onPrepareDialog copies them
     * into the views. onSaveInstanceState and onCreate carry them across recreation so a showing
     * dialog comes back with the same content and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private MenuItem refreshItem;
    
    private boolean refreshProgress;   // Carry over state of whether we were showing
                                        // the progress item when destroyed
    private boolean refreshNeeded;     // Carry over current state of the refresh item
                                        // so we know whether we need one

    private int autoPlayTrack = -1;
    /**
     * -1 means nothing is pending. Otherwise these hold a request code from 1 to 3 and a playlist
     * position between a permission prompt and its result. They are needed because the result
     * arrives in a separate callback, onRequestPermissionsResult or onActivityResult.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Cancelled and dropped in onStop, and doInBackground checks isCancelled on every playlist
     * item.
     */
    private CacheSyncTask cacheTask;
    /**
     * When true, the playlist comes through Audio575845_PlaylistManager (load, expand, save). When
     * false, onCreate builds it synchronously from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Each receiver is non-null only while it is registered. onStart creates and registers it, and
     * onStop unregisters it and sets it back to null, so it is registered at most once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A request to play track 0 once both the playlist and the service are ready.
     * refreshPlaylistView or onServiceConnected consumes it and resets it to false.
     */
    private boolean pendingAutoPlay;
    
    /**
     * The receivers are registered and unregistered through LocalBroadcastManager, so they only
     * hear broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so every instance of this activity shares one checker. isParentReachable queries it.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    
    private static boolean debugEnabled = true;
    
    /**
     * -1 until onCreate fills it from NowPlayingText.getDefaultId. It is passed to
     * NowPlayingText.getText when share text falls back to the now-playing text.
     */
    int accentColor = -1;
    
    /**
     * Mirrors the text last given to setTrackTitle. It is saved in the instance bundle and
     * compared with the no_track string to decide whether service text may overwrite the title.
     */
    private String statusText;
    /**
     * Inflated in onCreateDialog for dialog 2. onPrepareDialog and onSaveInstanceState look up the
     * section views and the scroll view inside it.
     */
    private View trackInfoView;
    
    /**
     * trackInfoShowing is true from showTrackInfo until dialog 2 is confirmed or cancelled.
     * pendingItem is the item whose info is being fetched. pendingTask is the running lookup,
     * which is cancelled by the progress dialog's cancel and by onDestroy.
     */
    boolean trackInfoShowing;
    AudioItem pendingItem;
    MetadataTask pendingTask;
    /**
     * volatile because lastBadHtml is read and written from more than one thread.
     */
    volatile String lastBadHtml;
    
    /**
     * Asks for storage permission, then sets a ringtone, notification sound or alarm sound.
     * Request codes 1, 2 and 3 map to those three types and match the context menu group ids. The
     * request and the playlist position are stored first, because onRequestPermissionsResult reads
     * the position from pendingTrackIndex.
     */
    private void requestStoragePermission (int requestCode, int position) {
        // Stored before any branch, because the rationale dialog's listeners,
        // onRequestPermissionsResult and onActivityResult all read these fields after this method
        // has returned.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = position;
        // When the permission is already granted, none of this block runs and the switch below
        // sets the tone straight away.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the explanation dialog comes first.
            // The system prompt is requested only if the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Cancel, and any button other than OK, drops the pending request so
                            // that nothing stale is acted on later.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The code passed to the system is the stored
                                // pendingPermissionRequest, which equals requestCode here.
                                // onRequestPermissionsResult gets it back and picks the tone type
                                // from it.
                                ActivityCompat.requestPermissions(Audio575845.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog by back or an outside touch also drops the pending
                        // request.
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed, so the system prompt appears directly. The tone is set later in
            // onRequestPermissionsResult if the user grants it.
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }
        
        // Permission already held. Code 1 sets a ringtone, 2 a notification sound and 3 an alarm
        // sound, and any other code does nothing.
        switch (requestCode) {
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        
        // Cleared here because no result callback will follow when the permission was already
        // granted.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Starts Audio575845_PlaylistManager with the LOAD action for Audio575845_playlist.json,
     * passing maxAgeMillis as the MAX_AGE_MILLISECS extra. onCreate passes one day normally and 0
     * while track info is being restored. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist (long maxAgeMillis) {
        Intent i =
            (new Intent ("com.TalleLor.djmananaoffline.Audio575845.PlaylistManager.action.LOAD", null, this,
                    Audio575845_PlaylistManager.class)).
            putExtra ("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME", "Audio575845_playlist.json").
            putExtra ("com.TalleLor.djmananaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService (i);
    }
    
    /**
     * Receives the result of a metadata lookup and opens dialog 2. pendingTask and pendingItem are
     * cleared first, so a later onPrepareDialog for dialog 3 does not start the lookup again and
     * the progress dialog's cancel has no finished task to cancel. The dialog work is posted
     * through handler, so callers need not be on that handler's thread.
     */
    void showTrackInfo (final AudioItem item, final TrackResult metadata) {
        pendingTask = null;
        pendingItem = null;
        
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                // Removes the progress dialog 3 before the info dialog 2 replaces it.
                removeDialog(3);
                String shoutcast;
                // This is a reference comparison, so only the exact instance returned by
                // TrackResult.empty() counts as having no statistics.
                if (metadata != null && metadata != TrackResult.empty()) {
                    // Example: item title "Live" with song title "Track A" gives "Live", two line
                    // separators, then "Track A". An empty song title leaves the item title alone.
                    String separator = System.getProperty("line.separator");
                    if (metadata.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // online selects the online or offline status string. Then current and unique
                    // listeners, peak listeners, max listeners and bitrate follow, each on its own
                    // line.
                    shoutcast =
                        getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                        separator +
                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                        separator +
                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                        separator +
                        getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                        separator +
                        getString(R.string.metadata_bitrate, metadata.bitrate);
                } else {
                    // With no statistics the shoutcast text is empty, so onPrepareDialog hides
                    // that whole section.
                    trackInfoTitle = item.title;
                    shoutcast = "";
                }
                
                trackInfoShoutcast = shoutcast;
                // Artist, album and year are set to empty on this path, so their sections are
                // hidden in the dialog. Only the title, statistics and the item's description can
                // show.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // The scroll offset goes back to 0 so the new info opens at the top rather than at
                // a previous dialog's position.
                trackInfoScrollY = 0;
                trackInfoShowing = true;
                // showDialog runs onPrepareDialog for dialog 2, which reads the fields set above,
                // so they must be assigned before this call.
                showDialog(2);
                hasNewHtml (item.uri);
            }
        });
    }
    
    /**
     * SEQUENTIAL and any unexpected mode reset the shuffle icon and tint it with activeColor.
     * SHUFFLE keeps the current drawable and tints it with normalColor. An absent button is
     * ignored.
     */
    private void updateShuffleIndicator (Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode is applied to the activity's playlist and to the service's playlist. The service
     * list is shuffled only when matches reports that it is not the list just shuffled, so
     * that one list is not shuffled twice. The mode is then saved under PLAYLIST_MODE, where
     * getShuffleMode reads it back.
     */
    private void setShuffleMode (Playlist.ShuffleMode mode, String message) {
        // The activity's list is updated even when no service is connected, so the mode applies to
        // later playback.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        
        Playlist servicePlaylist;
        if (audioService != null) servicePlaylist = audioService.getPlaylist(); else servicePlaylist = null; 
        
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.matches(playlist)))
                servicePlaylist.shuffle();
        }
        // Redraws the rows so they reflect the new order and current item.
        if (trackList.getAdapter() != null) trackList.getAdapter().notifyDataSetChanged();
        
        updateShuffleIndicator (mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode and onPrepareOptionsMenu read the
                // new value right away.
                editor.putString ("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The menu callers pass null, so the radio-item path changes the mode without a toast. The
        // button toggle passes a message.
        if (message != null && message.length() > 0) showToast (message);
    }

    /**
     * OFF shows the plain repeat icon tinted with activeColor. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both tinted with normalColor. An absent view is ignored.
     */
    private void updateRepeatIndicator (Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
            case OFF:
                view.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                view.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    /**
     * Pushes the mode to the service and to the activity's playlist, then updates the indicator
     * and stores the mode under REPEAT_MODE, where getRepeatMode reads it back. The indicator
     * button cycles through OFF, ONE_TRACK and ALL_TRACKS in that order.
     */
    private void setRepeatMode (Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        
        updateRepeatIndicator (mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString ("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast (message);
    }
    
    /**
     * The same click listener serves both buttons, so callers switch on which to tell OK from
     * Cancel. The cancel listener covers dismissal by back or an outside touch.
     */
    private void showConfirmDialog (String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).
        setPositiveButton(android.R.string.ok, clickListener).
        setNegativeButton(android.R.string.cancel, clickListener).
        setOnCancelListener(cancelListener).
        create().show();
    }

    /**
     * Shows pause only while playing and while the service's playlist is this activity's playlist.
     * Otherwise play is shown, so one of the two is visible. Both buttons are looked up once and
     * then cached.
     */
    private void updatePlayPauseButtons (boolean playing) {
        boolean showPause = false;
        if (playing && isPlayingCurrentPlaylist()) showPause = true;
        
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
        
    }
    
    /**
     * This is true only for a non-null value that differs from lastBadHtml. A null value always
     * counts as not new.
     */
    private boolean hasNewHtml (String html) {
        return html != null && !html.equals (lastBadHtml);
    }

    // The track-info helpers AudioInfoCallback and AudioInfoFallbackTask call these.
    void clearTrackInfoTask() {
        pendingTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearPendingInfoItem() {
        pendingItem = null;
    }

    /**
     * Used on Android M and later when Settings.System.canWrite is false. WRITE_SETTINGS is not a
     * runtime prompt, so OK opens the system screen for this package with request code 50.
     * onActivityResult then checks again and continues with requestStoragePermission using the
     * stored request code and position.
     */
    private void requestWriteSettingsPermission (int requestCode, int position) {
        // Stored before the dialog because they must survive the trip to the system settings
        // activity and back.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = position;
        showConfirmDialog (getString (R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent i = (new Intent ("android.settings.action.MANAGE_WRITE_SETTINGS")).
                        setData (Uri.parse ("package:" + getPackageName()));
                    startActivityForResult(i, 50);
                    break;
                default:
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The view is looked up lazily and cached. If the layout has no time_total view, the call does
     * nothing.
     */
    private void setTotalTime (String time) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }
    
    /**
     * Takes a foreground color, where -1 means use the toolbar theme's title color. If no toolbar
     * theme resolves, normalColor keeps its previous value. activeColor is derived from
     * normalColor through ThemeUtils.getInactiveColor when a toolbar theme exists, and otherwise
     * equals normalColor. The colors are then applied to every control that exists in the layout.
     */
    private void applyThemeColors (int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTitleColor(ThemeUtils.getThemeContext(this, themeId));
                normalColor = color;
            }
        } else {
            normalColor = color;
        }
        
        // Reset here so that, without a toolbar theme, the indicators end up with the same tint as
        // the buttons.
        activeColor = normalColor;
        
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            activeColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeContext(this, toolbarThemeId), normalColor);
        }
        
        ImageView image = (ImageView) findViewById(R.id.play); 
        if (image != null) image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        
        image = (ImageView) findViewById(R.id.pause); 
        if (image != null) image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) text.setTextColor (normalColor);
        
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) text.setTextColor (normalColor);
        
        image = (ImageView) findViewById(R.id.prev); 
        if (image != null) image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        
        image = (ImageView) findViewById(R.id.next); 
        if (image != null) image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        
        // The shuffle and repeat indicators get activeColor. The play, pause, previous and next
        // buttons and the texts get normalColor.
        image = (ImageView) findViewById (R.id.indicator_shuffle); 
        if (image != null) image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        
        image = (ImageView) findViewById(R.id.indicator_repeat); 
        if (image != null) image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) text.setTextColor (normalColor);
    }
    
    /**
     * Checks in order: external storage mounted, item present, not a live stream, and for
     * ringtones a phone radio. Each failed check shows a long toast and stops. On success it
     * starts SetRingtoneService with the item, the playlist folder and the tone type. Callers pass
     * only the three RingtoneManager types that getRingtoneTypeName accepts.
     */
    private void setAsRingtone (int position, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String typeName = getRingtoneTypeName (type);
            Toast.makeText (this, getString
                    (R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
            return;
        }
        
        if (playlist != null) {
            AudioItem item = null;
            // isValidIndex guards against stale positions. For example, onRequestPermissionsResult
            // may pass -1 from pendingTrackIndex; that index is invalid, item stays null, and the
            // "could not get selected item" toast appears.
            if (playlist.isValidIndex (position)) item = playlist.getItem (position);
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String typeName = getRingtoneTypeName(type);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            typeName), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only ringtones need a phone radio. Notification and alarm sounds are still
                // allowed on devices where isPhoneEnabled is false.
                if (!isPhoneEnabled() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText (this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent i = new Intent(this, SetRingtoneService.class);
                i.putExtra("com.TalleLor.djmananaoffline.SetRingtoneService.AUDIO_ITEM", item);
                i.putExtra("com.TalleLor.djmananaoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                i.putExtra("com.TalleLor.djmananaoffline.SetRingtoneService.RINGTONE_TYPE", type);
                startService(i);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    
    private void setCurrentTime (String time) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }
    
    /**
     * Sets the activity list's current index, then plays the adapter's item at that index. Nothing
     * is sent when the adapter has no such item or when audioService is null. audioService can be
     * non-null while serviceBound is false, because onStop unbinds without clearing it, and in
     * that case the service is bound again.
     */
    private void playTrack (int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        if (adapter != null) item = adapter.getItem(index);
        
        if (item != null && audioService != null) {
            // The service is handed this playlist, with startIndex 0 and autoplay off, before the
            // play intent. The TRACK_INDEX extra then picks the track.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.TalleLor.djmananaoffline.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing titleView makes the next refreshPlayerUi replace the title with the
            // service's now-playing text instead of keeping the old status.
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                // After this bind, onServiceConnected calls refreshPlayerUi. When already bound,
                // the UI is refreshed here instead.
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }
    
    /**
     * Builds "audio" + "_event", which gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Builds the share text for one item. Examples: title "Song", artist "A", year "1999", no
     * album gives "Song (A, 1999)". Album "B" alone gives "Song (B)". Year alone gives "Song
     * (1999)". A remote item then gets a space and its uri appended. An item with an empty title
     * uses its uri alone. The text is always wrapped in the listening_to format string, even when
     * item is null.
     */
    private String describeItem (AudioItem item) {
        String result = "";
        
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) text += ", " + album;
                        if (hasYear) text += ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear) text += year;
                    } else {
                        text += album;
                        if (hasYear) text += ", " + year;
                    }
                    
                    text += ")";
                }
                
                if (item.isRemote()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
                
                result = text;
            } else {
                text = item.uri;
                if (text != null && text.length() > 0) result = item.uri;
            }
        }
        
        return getString (R.string.listening_to, result);
    }
    
    /**
     * Maps the three RingtoneManager types to their display names. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName (int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException ("Invalid type: " + type);
        }
        
        return getString (resId);
    }
    
    /**
     * Request code 50 comes from requestWriteSettingsPermission. If writing settings is now
     * allowed and a request is still stored, the flow continues with the storage-permission step.
     * Otherwise the stored request is dropped. super runs for every code.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                        requestStoragePermission (pendingPermissionRequest, pendingTrackIndex);
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        
        super.onActivityResult (requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Dispatches on the clicked view's id. Pause and stop send their action to the service and are
     * ignored while no service is connected. Previous and next let the service move when it is
     * playing this playlist. Otherwise they only move the activity list's current index and redraw
     * it.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this playlist and starts it at the playlist's current
                    // index, or 0 when there is no playlist, with PLAYER_TYPE 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) index = playlist.getCurrentIndex();
                    playIntent.putExtra("com.TalleLor.djmananaoffline.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.TalleLor.djmananaoffline.extra.PLAYER_TYPE", 0);
                    startService (playIntent);
                    
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist is true only with a connected service, so audioService
                // is non-null inside this branch.
                if (isPlayingCurrentPlaylist()) {
                  Intent intent = new Intent(audioService.getPreviousAction (),
                        null, this, audioService.getClass());
                  startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                  Intent intent = new Intent(audioService.getNextAction (),
                        null, this, audioService.getClass());
                  startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved preference rather than the playlist field, so it
                // flips whatever mode was last stored.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for each step.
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
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }
    
    /**
     * Each entry's item id is the row position and its group id is the action.
     * onContextItemSelected switches on the group and looks the item up by the id. Nothing is
     * added for an invalid position. The track-info entry appears only when the item exists.
     */
    @Override
    public void onCreateTrackContextMenu (ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, the same rule setAsRingtone applies.
            if (ringtoneEnabled && isPhoneEnabled()) 
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
    
    /**
     * Handles menu entries whose group id selects the action and whose item id is a playlist
     * position. An id of -1 and unknown groups go to super. Every other group returns true,
     * including a tone or share group whose feature flag is off, because its break leads to the
     * final return.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item) {
        int id = item.getItemId(), gid = item.getGroupId();
        
        if (id != -1) {
            switch (gid) {
                // Stores the item and opens progress dialog 3. onPrepareDialog for that dialog
                // starts the metadata lookup for pendingItem.
                case 6:
                    if (playlist != null) {
                        AudioItem itemx = playlist.getItem(id);
                        if (itemx != null) {
                            itemx.type.isLiveStream();
                            pendingItem = itemx;
                            showDialog(3);
                        }
                    }
                    break;
                // Tones need the WRITE_SETTINGS grant first and then storage permission. Without
                // the grant the user is sent to the system settings screen, and onActivityResult
                // continues the flow.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                        return(true);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                        return(true);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                        return(true);
                    }
                    break;
                // Shares the item's description as plain text through ACTION_SEND. A missing
                // playlist or item shows a toast and nothing is started.
                case 4:
                    Intent shareIntent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem itemx = playlist.getItem(id);
                            if (itemx != null) {
                                String shareText = describeItem(itemx);
                                // Falls back to the now-playing text when the described text comes
                                // out empty.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            NowPlayingText.getText(this, accentColor));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", (String)
                                        shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return (true);
                        }
                    }
                    break;
                // Downloads a downloadable, non-live item and plays it once cached. A PLAY intent
                // for AudioService, carrying the track index, the playlist id, the manager's
                // action prefix, the title and a PendingIntent that reloads the saved playlist, is
                // wrapped in a PendingIntent and handed to the cache service.
                case 11:
                    if (playlist != null) {
                        AudioItem itemx = playlist.getItem(id);
                        if (itemx != null && (itemx.isDownloadable()) && !itemx.type.isLiveStream()) {
                            
                            // A fresh IdGenerator code for each PendingIntent keeps separate
                            // requests from matching one another, because Android treats
                            // PendingIntents with the same request code and equal intents as one.
                            int requestCode = IdGenerator.next();
                            Playlist current = playlist;
                            String itemTitle = itemx.title;
                            Intent play = new Intent (
                                "com.TalleLor.djmananaoffline.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                            play.putExtra ("com.TalleLor.djmananaoffline.extra.TRACK_INDEX", id);
                            play.putExtra ("com.TalleLor.djmananaoffline.extra.PLAYER_TYPE", 0);
                            if (current != null)
                                play.putExtra ("com.TalleLor.djmananaoffline.extra.PLAYLIST_ID",
                                    current.id);
                            play.putExtra ("com.TalleLor.djmananaoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio575845_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty())
                                play.putExtra("com.TalleLor.djmananaoffline.extra.TITLE", itemTitle);
                            Intent loadIntent = Audio575845_PlaylistManager.createLoadIntent(
                                this,
                                "Audio575845_playlist.json");
                            
                            PendingIntent loadPending = PendingIntent.getService (
                                this,
                                IdGenerator.next(),
                                loadIntent,
                                    0);
                                    
                            play.putExtra (
                                "com.TalleLor.djmananaoffline.extra.PLAYLIST_LOAD_INTENT",
                                    loadPending);
                            
                            PendingIntent autoplay = PendingIntent.getService (
                                this,
                                requestCode,
                                play,
                                0);
                            
                            if (autoplay != null) {
                                // With the cache service bound, the download is asked for
                                // directly. Otherwise AudioCacheService is started with a DOWNLOAD
                                // intent carrying the uri, the autoplay flag and the autoplay
                                // PendingIntent.
                                if (cacheService != null) {
                                    cacheService.startDownload(itemx.uri, false, true, autoplay);
                                } else {
                                    Intent download = new Intent(
                                        "com.TalleLor.djmananaoffline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    download.putExtra ("com.TalleLor.djmananaoffline.extra.FROM_URI",
                                        itemx.uri);
                                    download.putExtra ("com.TalleLor.djmananaoffline.extra.AUTOPLAY",
                                        true);
                                    download.putExtra ("com.TalleLor.djmananaoffline.extra.AUTOPLAY_INTENT",
                                        autoplay);
                                    startService(download);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a download without autoplay, either through the bound cache service or
                // through a DOWNLOAD intent with AUTOPLAY false. Live streams and non-downloadable
                // items are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem itemx = playlist.getItem(id);
                        if (itemx != null && itemx.isDownloadable() && !itemx.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(itemx.uri);
                            } else {
                                Intent download = new Intent(
                                        "com.TalleLor.djmananaoffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                download.putExtra ("com.TalleLor.djmananaoffline.extra.FROM_URI",
                                        itemx.uri);
                                download.putExtra ("com.TalleLor.djmananaoffline.extra.AUTOPLAY",
                                        false);
                                startService(download);
                            }
                        }
                    }
                    break;
                // Cancelling works only through a bound cache service. Without one the entry does
                // nothing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem itemx = playlist.getItem(id);
                        if (itemx != null) cacheService.cancelDownload (itemx.uri);
                    }
                    break;
                // Both groups play the track at the chosen position.
                case 14:
                case 15:
                    playTrack(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pauses only when the chosen row is the current track of the playlist the service
                // is playing. Other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id));
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent;
                            pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                // Stops under the same rule as pause: only for the service's current track on this
                // playlist.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id));
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // Rewinds a track. For the service's current track it seeks the player to 0 and,
                // if the cache service is bound, resets the cached progress too. For any other
                // track it only resets the cached progress. The list is redrawn when either
                // happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay (false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(id), 0);
                            }
                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(id), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the item's cached copy, directly through the bound cache service or by
                // starting AudioCacheService with a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem itemx =
                            playlist.getItem(id);
                        if (itemx != null) {
                            
                            if (cacheService != null) {
                                cacheService.deleteItem(itemx.uri);
                            } else {
                                Intent delete = new Intent (
                                    "com.TalleLor.djmananaoffline.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                delete.putExtra ("com.TalleLor.djmananaoffline.extra.FROM_URI",
                                    itemx.uri);
                                startService(delete);
                            }
                        }
                    }
                    break;
                default:
                    return (super.onContextItemSelected (item));
            }
            
        } else {
            return (super.onContextItemSelected (item));
        }
        
        return (true);
    }
    
    @Override
    public void onCreate(Bundle b) {
        // super runs first, and the views looked up below are expected to exist after it returns.
        super.onCreate(b);
        
        broadcastManager = LocalBroadcastManager.getInstance (this);
        
        setToolbarTitle(R.string.Audio575845_activity_title);
        
        // The ViewStub is replaced by the music_controls layout. The player buttons found below
        // exist only after this inflate. NO_ID leaves the inflated root with the id from its own
        // layout.
        ViewStub s = (ViewStub) findViewById(R.id.music_controls);
        if (s != null) {
            s.setLayoutResource (R.layout.music_controls);
            s.setInflatedId (View.NO_ID);
            if (s.inflate() == null) s.setVisibility (View.GONE);
        }
        
        // Buttons that the layout lacks are skipped. Each one found routes its clicks to onClick.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);
        // Get the list
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager (this);
        trackList.setLayoutManager(listLayoutManager);
        // Filled only while it still holds its initial -1.
        if (accentColor == -1) accentColor = NowPlayingText.getDefaultId(this);
        // Restore state
        boolean restoringTrackInfo = false;
        // Reads back the keys written by onSaveInstanceState. A restored pendingItem means a
        // track-info lookup was running, so it also counts as restoring track info.
        if (b != null) {
            restoringTrackInfo = b.getBoolean ("ShowingTrackInfo");
            trackInfoShowing = restoringTrackInfo;
            lastBadHtml = b.getString ("LastBad7Html");
            
            pendingItem = b.getParcelable ("GettingTrackInfo");
            if (pendingItem != null) restoringTrackInfo = true;
            
            trackInfoTitle = b.getString ("TrackInfoTitle");
            trackInfoAlbum = b.getString ("TrackInfoAlbum");
            trackInfoArtist = b.getString ("TrackInfoArtist");
            trackInfoYear = b.getString ("TrackInfoYear");
            trackInfoShoutcast = b.getString ("TrackInfoShoutcast");
            trackInfoDescription = b.getString ("TrackInfoDescription");
            trackInfoScrollY = b.getInt ("TrackInfoScrollY", 0);
            
            statusText = b.getString ("StatusText");
            // Restores the title text before the service connects, so the last status stays
            // visible.
            if (statusText != null) setTrackTitle (statusText);
            
            refreshProgress = b.getBoolean ("StartProgressWhenActionReady");
            refreshNeeded = b.getBoolean ("NeedRefreshAction");
            
            playlistExpandable = b.getBoolean ("PlaylistIsExpandable");
        }
        
        // Intent-specific parameters
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent has no AutoPlayTrack extra. A value of 0 or more is played once,
            // by refreshPlaylistView or onServiceConnected, whichever sees both the playlist and
            // the service first.
            autoPlayTrack = intent.getIntExtra ("AutoPlayTrack", -1);
            intent.getBooleanExtra ("fromNotification", false);
        }
        
        pendingAutoPlay = false;
        // When the manager is idle, the playlist source is chosen here. An expandable playlist is
        // loaded from the saved file and arrives by broadcast. Otherwise it is built synchronously
        // from resource arrays. When the manager is already loading or expanding, no new request
        // is made and the result arrives through PlaylistManagerReceiver.
        if (!Audio575845_PlaylistManager.isLoadingOrExpanding (this)) {
            playlistExpandable = Playlist.isExpandable (
                this,
                R.array.Audio575845_track_types,
                R.array.Audio575845_track_files); 
            if (playlistExpandable) {
                refreshNeeded = true;
                // Accept a saved playlist up to one day old unless track info is being restored
                if (!trackInfoShowing && !restoringTrackInfo) loadPlaylist (DateUtils.DAY_IN_MILLIS);
                else loadPlaylist (0);
            } else {
                // Builds the playlist from the resource arrays, with modes from preferences and
                // the activity class name as id, which is the same id expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio575845/playlist_1016404_417767_575845";
                expander = expander.addTracks (this,
                    R.array.Audio575845_track_files,
                    R.array.Audio575845_track_titles,
                    R.array.Audio575845_track_descriptions,
                    R.array.Audio575845_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh launch the flags are computed again. After recreation they came from the
            // bundle.
            if (b == null) {
                playlistExpandable = Playlist.isExpandable (
                    this,
                    R.array.Audio575845_track_types,
                    R.array.Audio575845_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Shows refresh progress again when an expansion is still under way.
            if (Audio575845_PlaylistManager.isExpanding (this)) updateRefreshItem();
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream (AudioManager.STREAM_MUSIC);
        AdLoader.loadAd (this, (LinearLayout)findViewById (R.id.contentAdLayout));
        // Rotation is read from the default display only when it is available, and otherwise stays
        // -1.
        Display dp = ((WindowManager) getSystemService (WINDOW_SERVICE)).getDefaultDisplay();
        if (dp != null) {
            rotation = dp.getRotation();
        }
        // Applies theme colors at once. onToolbarSwatchReady applies them again once the toolbar
        // colors are known.
        applyThemeColors(-1);
    }
    
    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the views
                // inside it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).
                setView(trackInfoView).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        // Clearing the flag on OK or cancel means onSaveInstanceState no longer
                        // records the dialog as showing.
                        trackInfoShowing = false;
                    }
                }).
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface di) {
                        trackInfoShowing = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog (this);
                progress.setMessage (getString (R.string.getting_track_info));
                progress.setIndeterminate (true);
                // Cancelling the progress dialog cancels the running lookup and clears the pending
                // item, but only when a task is running.
                progress.setOnCancelListener (new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface di) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        
        return dialog;
    }
    
    /**
     * The share item is kept and shown as an action with the share icon when shareMenuVisible is
     * set, and removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate (R.menu.audio_list_options_menu, menu);
        
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                
                if (shareItem != null) {
                    
                    shareItem.setShowAsAction (2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem (R.id.share);
        }
        
        // The refresh item exists only for expandable playlists. Its reference is cached for
        // updateRefreshItem and hideRefreshProgress. Progress recorded while the menu did not yet
        // exist is applied now.
        if (refreshNeeded) {
            refreshItem = menu.findItem (R.id.refresh);
            if (refreshProgress) updateRefreshItem();
        } else {
            refreshItem = null;
            menu.removeItem (R.id.refresh);
        }
        return super.onCreateOptionsMenu (inflater, menu, false);
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString (R.string.Audio575845_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray (R.array.activity_000_classes);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again after the base class's delayed ad load.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected void onDestroy() {
        // Cancels a running metadata lookup, passing true so it may be interrupted, so it cannot
        // call back into a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        // The blinker's main-looper ticks would otherwise outlive the activity.
        blinker.stop();
        // Dropped so the destroyed activity no longer holds the service.
        audioService = null;
        super.onDestroy();
    }
    
    /**
     * Returns true for items handled here. Unhandled items, including the shuffle radio items,
     * which change the mode but leave handled false, are passed on to super.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the current track when there is one. With no playlist or a current
                // index of -1 a toast says there is no current track.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listLayoutManager.scrollToPosition(playlist.getCurrentIndex());
                    handled = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // A prepared service supplies the share text. The no_track placeholder is not
                // shared, and a remote current item adds its uri. Without a prepared service the
                // current item of the activity's playlist is described.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem itemx = playlist.getCurrentItem();
                    shareText = describeItem(itemx);
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to,
                            NowPlayingText.getText(this, accentColor));
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", (String)
                        shareText);
                startActivity(intent);
                
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position and playback state before expandPlaylist replaces the
                // playlist.
                savePlaybackState();
                expandPlaylist();
                
                handled = true;
                
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode (Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items act only when a playlist is loaded. Otherwise they fall through
                // to super.
                if (playlist != null) {
                    setRepeatMode (Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected (item)) return (true);
        } else return (true);
        
        return false;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list position, playback state and current track each time the activity leaves
        // the foreground, and refreshPlaylistView reads the position back.
        savePlaybackState();
        resumed = false;
        
    }
    
    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker, passing "material".
        return parentChecker.isReachable (this, "material");
    }
    
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog (id, dialog);
        
        switch (id) {
        case 2:
            // Fills the dialog from the trackInfo fields. Each section's heading, line and text
            // are shown only when its text is non-empty and hidden otherwise. An empty title shows
            // the track_has_no_title string.
            if (trackInfoShowing && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById (R.id.title_text);
                if (titleText != null) titleText.setText (trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                    trackInfoTitle :
                    getString (R.string.track_has_no_title));
                
                View artistTitle = trackInfoView.findViewById (R.id.artist_heading);
                View artistLine = trackInfoView.findViewById (R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById (R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistTitle != null) artistTitle.setVisibility (View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility (View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText (trackInfoArtist);
                        artistText.setVisibility (View.VISIBLE);
                    }
                } else {
                    if (artistTitle != null) artistTitle.setVisibility (View.GONE);
                    if (artistLine != null) artistLine.setVisibility (View.GONE);
                    if (artistText != null) artistText.setVisibility (View.GONE);
                }
                
                View albumTitle = trackInfoView.findViewById (R.id.album_heading);
                View albumLine = trackInfoView.findViewById (R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById (R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumTitle != null) albumTitle.setVisibility (View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility (View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText (trackInfoAlbum);
                        albumText.setVisibility (View.VISIBLE);
                    }
                } else {
                    if (albumTitle != null) albumTitle.setVisibility (View.GONE);
                    if (albumLine != null) albumLine.setVisibility (View.GONE);
                    if (albumText != null) albumText.setVisibility (View.GONE);
                }
                
                View yearTitle = trackInfoView.findViewById (R.id.year_heading);
                View yearLine = trackInfoView.findViewById (R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById (R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearTitle != null) yearTitle.setVisibility (View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility (View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText (trackInfoYear);
                        yearText.setVisibility (View.VISIBLE);
                    }
                } else {
                    if (yearTitle != null) yearTitle.setVisibility (View.GONE);
                    if (yearLine != null) yearLine.setVisibility (View.GONE);
                    if (yearText != null) yearText.setVisibility (View.GONE);
                }
                
                View shoutcastTitle = trackInfoView.findViewById (R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById (R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById (R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastTitle != null) shoutcastTitle.setVisibility (View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility (View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText (trackInfoShoutcast);
                        shoutcastText.setVisibility (View.VISIBLE);
                    }
                } else {
                    if (shoutcastTitle != null) shoutcastTitle.setVisibility (View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility (View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility (View.GONE);
                }
                
                View descriptionTitle = trackInfoView.findViewById (R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById (R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById (R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionTitle != null) descriptionTitle.setVisibility (View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility (View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText (trackInfoDescription);
                        descriptionText.setVisibility (View.VISIBLE);
                        
                        // Scrolling is posted so it runs after the dialog's views are laid out.
                        // trackInfoScrollY is 0 for new info or the value restored from the
                        // bundle.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById (R.id.scrollview);
                        if (scroller != null) {
                            scroller.post (new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo (0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionTitle != null) descriptionTitle.setVisibility (View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility (View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility (View.GONE);
                }
            }
            break;
        // Picks the metadata source for the pending item. A live stream is fetched only when
        // hasNewHtml reports a new uri, and otherwise shows empty statistics. An asset is read
        // from the APK. Anything else goes to FileTrackInfoTask.
        case 3:
            final AudioItem pendingItemx = pendingItem;
            
            if (pendingItemx != null) {
                if (pendingItemx.type.isLiveStream()) {
                    // hasNewHtml is false when the uri is null or equals lastBadHtml. In that case
                    // the dialog opens with empty statistics and no fetch.
                    if (hasNewHtml(pendingItemx.uri)) {
                        
                        pendingItem = pendingItemx;
                        
                        AudioLoadCallback callback = new AudioLoadCallback (
                            this,
                            pendingItemx);
                        
                        MetadataFetchTask task = new MetadataFetchTask (
                            callback);
                        pendingTask = task;
                        // The callback receives the fetch result and calls showTrackInfo, which
                        // clears pendingTask and pendingItem.
                        task.execute (new String[] { pendingItemx.uri });
                    } else {
                        showTrackInfo (pendingItemx, TrackResult.empty());
                    }
                } else {
                    pendingItem = pendingItemx;
                    AudioInfoCallback callback = new AudioInfoCallback(
                        this, pendingItemx);
                    if (pendingItemx.isAsset()) {
                        // The asset's folder is the playlist's. A dialog restored before the
                        // playlist is loaded again waits for PlaylistManagerReceiver to prepare it.
                        if (playlist == null) break;
                        AssetMetadataTask task = new AssetMetadataTask (callback);
                        pendingTask = task;
                        try {
                            String path = pendingItemx.uri;
                            String folder = playlist.folder;
                            // Example: folder "tracks" and uri "a.mp3" open the asset
                            // "tracks/a.mp3". An empty or null folder opens the uri as it is.
                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + path;
                            
                            task.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) handler.post(
                                    new AudioInfoFallbackTask(this,
                                            pendingItemx));
                        }
                    } else {
                        // Items that are neither live streams nor assets are read by
                        // FileTrackInfoTask, using the item's uri.
                        FileTrackInfoTask task = new FileTrackInfoTask (callback);
                        pendingTask = task;
                        task.execute(new String[] { pendingItemx.uri });
                    }
                }
            } else {
                // Reached when dialog 3 is prepared with no pending item. The error task is posted
                // instead.
                if (handler != null) handler.post(
                        new AudioInfoErrorTask(this));
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Checks the radio items that match the saved modes. Shuffle defaults to on unless the mode is
     * SEQUENTIAL, and repeat defaults to off unless it is ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) itemId = R.id.shuffle_mode_off;
                MenuItem subItem = sub.findItem(itemId);
                if (subItem != null) subItem.setChecked(true);
            }
        }
        
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
                case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
                default: break;
                }
                MenuItem subItem = sub.findItem(itemId);
                if (subItem != null) subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu (menu);
    }
    
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions,
            int[] grantResults) {
        // Codes 1 to 3 come from requestStoragePermission. On a grant the tone is set for the
        // stored position. A denial, or an empty result from a cancelled prompt, sets nothing.
        // Other codes go to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone (pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone (pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone (pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult (requestCode, permissions, grantResults);
                break;
        }
        // The stored request is cleared for every code, so a later result cannot reuse it.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        
        // For expandable playlists, the ad is refreshed and the playlist is resynced with the
        // manager's stored status. EXPANDED runs expandPlaylist again and SAVED reloads the saved
        // file. Other statuses do nothing.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus state = Audio575845_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (state == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle b) {
        super.onRestoreInstanceState (b);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumed = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState (Bundle bundle) {
        super.onSaveInstanceState (bundle);
        
        // Written only when a lookup is pending. An absent key restores as null in onCreate.
        if (pendingItem != null) bundle.putParcelable ("GettingTrackInfo", pendingItem);
        bundle.putString ("LastBad7Html", lastBadHtml);
        
        bundle.putBoolean ("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read only while the info dialog is showing. Otherwise the key is
        // absent and onCreate falls back to 0.
        if (trackInfoShowing && trackInfoView != null) {
            View view = trackInfoView.findViewById (R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt ("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        bundle.putString ("TrackInfoTitle", trackInfoTitle);
        bundle.putString ("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString ("TrackInfoArtist", trackInfoArtist);
        bundle.putString ("TrackInfoYear", trackInfoYear);
        bundle.putString ("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString ("TrackInfoDescription", trackInfoDescription);
        
        bundle.putBoolean ("StartProgressWhenActionReady", refreshProgress);
        bundle.putBoolean ("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean ("PlaylistIsExpandable", playlistExpandable);
        
        bundle.putString ("StatusText", statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and PLAYER_TYPE 0 unless a bind is already requested.
        // onServiceConnected then fills audioService.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent playIntent = new Intent (
                "com.TalleLor.djmananaoffline.audio.action.START",
                null,
                this,
                AudioService.class);
            playIntent.putExtra ("com.TalleLor.djmananaoffline.extra.PLAYER_TYPE", 0);
            bindService (playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers are registered only when their fields are null, so they are not registered
        // twice before onStop unregisters them.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TalleLor.djmananaoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.TalleLor.djmananaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.TalleLor.djmananaoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.TalleLor.djmananaoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.TalleLor.djmananaoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver (
                    audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.TalleLor.djmananaoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.TalleLor.djmananaoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver (
                    ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TalleLor.djmananaoffline.Audio575845.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.TalleLor.djmananaoffline.Audio575845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.TalleLor.djmananaoffline.Audio575845.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.TalleLor.djmananaoffline.Audio575845.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.TalleLor.djmananaoffline.Audio575845.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver (
                    playlistReceiver, filter);
        }
        // Runs before the service has connected on a first start, so the controls show the stopped
        // state until onServiceConnected refreshes them again.
        refreshPlayerUi();
    }
    
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Saves an expandable playlist unless the manager is already saving or expanding.
            if (!Audio575845_PlaylistManager.isSavingOrExpanding (this)) savePlaylist();
        }
        
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService is called only after a bind was requested, since unbinding a connection
        // that was never bound throws IllegalArgumentException.
        if (serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Cached view references are dropped. progressUpdater stops rescheduling once seekBar is
        // null, and refreshPlayerUi looks both up again.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void onToolbarSwatchReady (int backgroundColor, int foregroundColor) {
        // A background color of -1 leaves the control bar background as it is. The foreground
        // color goes to applyThemeColors, where -1 means the theme default.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(foregroundColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    public void onTrackClick (int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) return;
        playTrack (position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    
    private void savePlaylist() {
        Intent intent = new Intent("com.TalleLor.djmananaoffline.Audio575845.PlaylistManager.action.SAVE", null, this,
                Audio575845_PlaylistManager.class);
        intent.putExtra("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME", "Audio575845_playlist.json");
        // The playlist is handed over through the manager's static setCurrentPlaylist before SAVE
        // is started, so the service finds it there when the intent runs.
        Audio575845_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    private void startBlink() {
        if (blinker != null) blinker.start();
    }
    
    private void stopBlink() {
        // Acts only when the time view is cached, and leaves it visible, because a blink tick may
        // have hidden it.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Both indicators are read from preferences, so they match the saved modes rather than
     * whichever playlist is current.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    
    /**
     * False while the cache service is unbound or the name is empty. Otherwise it tests whether
     * the cache path for that name exists on disk. CacheSyncTask calls it from its background
     * thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getCachePath(fileName)).exists();
    }
    
    // Hands a freshly loaded playlist to the service, keeping the current track if it is still there
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // When the service's list matches the activity's old list, no index work is
                // needed. A service list for a different playlist is left alone. Otherwise the
                // service's current track is located again in the new list.
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newList)) {
                        return;
                    }
                    int curTrack = current.getCurrentIndex();
                    // Example: the service plays an item whose index in its old list no longer
                    // points at that item. The item is looked up in newList, first as an object
                    // and then by uri. If it now sits at index 5, newList's current index becomes
                    // 5. An index that is not found (-1) is not applied.
                    if (curTrack == -1 ||
                            !AudioItem.areSame(current.getItem(curTrack), audioService.getCurrentItem())) {
                        AudioItem cur = audioService.getCurrentItem();
                        if (cur != null) {
                            curTrack = newList.indexOf(cur);
                            if (curTrack == -1)
                                curTrack = newList.indexOf(cur.uri);
                        } else curTrack = -1;
                    }
                    if (newList.isValidIndex(curTrack)) {
                        newList.setCurrentIndex(curTrack);
                    }
                }
                // The service's playback state is copied so the new list starts with the same
                // state.
                newList.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist yet. The new list is handed over
            // directly, with startIndex 0.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }
    
    /**
     * Seeds the manager with a playlist carrying the path, modes and id, built without addTracks,
     * then starts EXPAND with the resource array ids and SAVE_AFTER_EXPANDING. The result comes
     * back as PLAYLIST_EXPANDED or an ERROR broadcast, and refresh progress is shown meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.TalleLor.djmananaoffline.Audio575845.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio575845_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio575845/playlist_1016404_417767_575845";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio575845_PlaylistManager.setCurrentPlaylist (expander.build());
        intent.putExtra ("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio575845_track_files);
        intent.putExtra ("com.TalleLor.djmananaoffline.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio575845_track_titles);
        intent.putExtra ("com.TalleLor.djmananaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio575845_track_descriptions);
        intent.putExtra ("com.TalleLor.djmananaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio575845_track_types);
        intent.putExtra ("com.TalleLor.djmananaoffline.PlaylistManager.extra.FILENAME", "Audio575845_playlist.json");
        intent.putExtra ("com.TalleLor.djmananaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }
    
    /**
     * Creates the adapter on first use and otherwise swaps its playlist. It then scrolls to the
     * listIndex that savePlaybackState stored in the activity's own preferences, defaulting to 0.
     */
    private void refreshPlaylistView() {
        if (trackList == null) return;
        
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter (this, 
                this, this,
                    playlist, R.layout.audio_list_row_audio575845));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null) listLayoutManager.scrollToPosition (index);
        }
        
        // Autoplay needs both the playlist and the service. Otherwise the request stays for
        // onServiceConnected. An explicit track is played only when the service is stopped, or
        // paused on another playlist, and it is consumed either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent;
                isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                
                autoPlayTrack = -1;
            } else {
                // Without a pending autoplay there is nothing more to do. pendingAutoPlay is
                // already false on this path.
                if (!pendingAutoPlay) return;
                
                boolean isCurrent;
                isCurrent = playlist.isSamePlaylist (audioService.getPlaylist());
                
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            }
            
            pendingAutoPlay = false;
        }
    }
    
    /**
     * With the refresh item present, its action view is expanded to show progress. Otherwise
     * refreshProgress is set to true so onCreateOptionsMenu applies it once the menu exists.
     */
    private void updateRefreshItem() {
        boolean pending = false;
        if (refreshItem != null) {
            
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            
        } else pending = true;
        
        refreshProgress = pending;
    }

    /**
     * Collapses the refresh item when present, and always clears the recorded progress so a later
     * menu creation does not show it again.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null)
            
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            
        refreshProgress = false;
    }

    /**
     * A private named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences(0), which holds the list position and playback state.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs =
            getSharedPreferences(
                "com.TalleLor.djmananaoffline.AudioActivity",
                    android.content.Context .MODE_PRIVATE);
        return (prefs);
    }

    /**
     * Defaults to OFF when nothing is stored. Enum.valueOf throws on an unknown stored name rather
     * than returning null, so the fallbacks below apply only when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        
        if (prefs != null) {
            String name = prefs.getString (
                "REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        
        if (mode == null) {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        
        return (mode);
    }

    /**
     * Same scheme as getRepeatMode: defaults to SEQUENTIAL, and the playlist or service mode is
     * consulted only when preferences are unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        
        if (prefs != null) {
            String name = prefs.getString (
                "PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        
        return (mode);
    }

    private void savePlaybackState() {
        if (listLayoutManager != null) {
            int index = 0;
            
            // The first completely visible row is saved, and NO_POSITION, as in an empty list, is
            // stored as 0.
            index = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            
            SharedPreferences prefs = getPreferences (0);
            if (prefs != null) {
                
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt ("listIndex", index);
                    // The playback state name and current index are written only when a playlist
                    // exists. The list position is written regardless.
                    if (playlist != null) {
                        editor.putString ("playerState",
                            playlist.playbackState.name());
                        editor.putInt ("currentTrack",
                            playlist.getCurrentIndex());
                    }
                    
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is connected and its playlist is the same playlist as the
     * activity's.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean current = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) current = true;
        }
        return current;
    }

    /**
     * Below Android M there is no WRITE_SETTINGS check, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite (this);
        } else {
            canWrite = true;
        }
        
        return canWrite;
    }

    /**
     * True when no telephony service is available. False only for PHONE_TYPE_NONE.
     */
    private boolean isPhoneEnabled() {
        boolean ret = true;
        TelephonyManager t = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (t != null) {
            int curPhone = t.getPhoneType();
            ret = (curPhone != TelephonyManager.PHONE_TYPE_NONE);
        }
        return ret;
    }
    
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName name, IBinder binder) {
            // The service comes from the binder's serviceRef. The checks below allow for a null
            // result.
            audioService =
                    (AudioService) ((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            
            refreshPlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
            }
            
            // If the service has no playlist or an empty one, it is given the activity's. If it
            // holds the same playlist, the activity adopts the service's instance so the list
            // shows the service's position and state. A different non-empty playlist is left as it
            // is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay (false);
                    
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                
                // An autoplay request that arrived before the service connected is carried out
                // here and then consumed, so it runs only once. As in refreshPlaylistView it plays
                // only when the service is stopped, or paused on another playlist.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track takes priority over the generic track-0 request, and both are
                // consumed here.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    if (mayPlay) playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            
            updateModeIndicators();
        }
        @Override
        public void onServiceDisconnected (ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName name, IBinder binder) {
            // After connecting, the cache service switches to "audio_cache.dat" and then loads and
            // merges "Audio575845_cache.dat", in that order.
            cacheService =
                    (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            
            cacheService.switchCurrentFile ("audio_cache.dat");
            cacheService.loadAndMerge (
                "Audio575845_cache.dat");
        }
        @Override
        public void onServiceDisconnected (ComponentName name) {
            // pendingCache is dropped with the connection.
            cacheBound = false;
            pendingCache = null;
        }
    };
    
    private void showToast (String message) {
        // Reuse a single toast so repeated presses replace the text instead of queueing toasts
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /**
     * Each tick alternates the current-time view between visible and invisible. startBlink runs it
     * while paused, and stopBlink leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Updates the seek bar and time from the service's position and posts itself again after 1000
     * ms while playing. The loop ends when playback stops, the service is gone, or onStop clears
     * seekBar. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable () {
        @Override
        public void run() {
            int position = 0;
            if (audioService == null) return;
            if (seekBar != null) {
                position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String timestamp = TimeFormat.format(position);
                    setCurrentTime(timestamp);
                } else {
                    seekBar.setProgress(position);
                    String timestamp = "0:00";
                    setCurrentTime(timestamp);
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    
    /**
     * Looks seekBar up again each time, because onStop clears it. When the service plays this
     * playlist, the bar is enabled and filled from the service. Otherwise every field is reset to
     * the idle "0:00" and no_track state.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced from the service when titleView was cleared, no status
                    // exists, or the status is the no_track placeholder. An explicit status such
                    // as an error message is kept.
                    if (titleView == null || statusText == null ||
                            statusText.equals (getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position;
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timestamp = TimeFormat.format(position);
                        setCurrentTime(timestamp);
                    } else {
                        seekBar.setProgress(0);
                        String timestamp = "0:00";
                        setCurrentTime(timestamp);
                    }
                    // A duration of -1 shows "0:00" as the total.
                    int duration = audioService.getDuration();
                    String timestamp;
                    if (duration != -1) timestamp = TimeFormat.format(duration);
                    else timestamp = "0:00";
                    setTotalTime(timestamp);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist.
                        // The time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timestamp = TimeFormat.format(progress);
                            setCurrentTime(timestamp);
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                String timestamp = "0:00";
                setCurrentTime(timestamp);
                setTotalTime(timestamp);
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
    
    private void setTrackTitle(String title) {
        // statusText is kept in step so onSaveInstanceState and the no_track comparisons see the
        // last shown text.
        statusText = title;
        if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context c, Intent i) {
            String action = i.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist.
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.TalleLor.djmananaoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                        i.getStringExtra("com.TalleLor.djmananaoffline.extra.STATE");
                i.getIntExtra(
                        "com.TalleLor.djmananaoffline.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the STATE extra is null or unknown. The list is redrawn
                // after each state change.
                switch (AudioService.PlaybackState.valueOf (stateString)) {
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                // On stop the position resets, and a real title is cleared to empty while the
                // no_track placeholder is left.
                case Stopped:
                    if (seekBar == null) seekBar =
                            (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopBlink();
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                case Playing:
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlink();
                    break;
                default:
                    break;
                }
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.TalleLor.djmananaoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = i.getIntExtra(
                            "com.TalleLor.djmananaoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timestamp = TimeFormat.format(position);
                    setCurrentTime(timestamp);
                }
            } else if ("com.TalleLor.djmananaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = i.getStringExtra(
                        "com.TalleLor.djmananaoffline.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped and a real title is already shown.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(
                                    getString(R.string.no_track)))
                                text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.TalleLor.djmananaoffline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.TalleLor.djmananaoffline.broadcast.ERROR".equals(action)) {
                String msg = i.getStringExtra(
                        "com.TalleLor.djmananaoffline.extra.ERROR_MESSAGE");
                // An error message replaces the title and then takes priority in refreshPlayerUi's
                // title rule.
                if (msg != null) setTrackTitle(msg);
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context c, Intent i) {
            String action = i.getAction();
            if ("com.TalleLor.djmananaoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.TalleLor.djmananaoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context c, Intent i) {
            String action = i.getAction();
            if ("com.TalleLor.djmananaoffline.Audio575845.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                
                // Computed before the playlist is replaced. It is true when the service has no
                // playlist or plays the old one, so the new list is handed to the service below.
                boolean isPlaying = false;
                if (audioService != null) {
                    isPlaying = (audioService.getPlaylist() == null ||
                            (audioService.getPlaylist().isSamePlaylist(playlist)));
                }
                
                // Saved modes override whatever the loaded list carried.
                Playlist.RepeatMode newRepeat = getRepeatMode();
                Playlist.ShuffleMode newShuffle = getShuffleMode();
                
                Playlist newList = Audio575845_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = newRepeat;
                    playlist.shuffleMode = newShuffle;
                    
                    syncServicePlaylist(playlist);
                    
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A restored track-info lookup that waited for the list starts now.
                    if (pendingItem != null && pendingTask == null) showDialog (3);
                    // Saves the freshly loaded list back through the manager.
                    savePlaylist();
                    
                    if (isPlaying) {
                        // isPlaying can be true only when audioService was non-null above.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    
                    refreshPlayerUi();
                    
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                }
            } else if ("com.TalleLor.djmananaoffline.Audio575845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                // No saved playlist could be loaded, so it is built by expansion instead.
                expandPlaylist();
            } else if ("com.TalleLor.djmananaoffline.Audio575845.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
                // Same sequence as PLAYLIST_LOADED, but without saving here, because
                // expandPlaylist asked the manager with SAVE_AFTER_EXPANDING.
                boolean isPlaying = false;
                if (audioService != null) {
                    isPlaying = (audioService.getPlaylist() == null ||
                            (audioService.getPlaylist().isSamePlaylist(playlist)));
                }
                
                Playlist.RepeatMode newRepeat = getRepeatMode();
                Playlist.ShuffleMode newShuffle = getShuffleMode();
                
                Playlist newList = Audio575845_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = newRepeat;
                    playlist.shuffleMode = newShuffle;
                    
                    syncServicePlaylist(playlist);
                    
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A restored track-info lookup that waited for the list starts now.
                    if (pendingItem != null && pendingTask == null) showDialog (3);
                    
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                
                // Refresh progress is hidden even when no playlist came back.
                hideRefreshProgress();
            } else if ("com.TalleLor.djmananaoffline.Audio575845.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){
            } else if ("com.TalleLor.djmananaoffline.Audio575845.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = i.getStringExtra(
                        "com.TalleLor.djmananaoffline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only an expansion error hides the refresh progress. Loading and saving
                    // errors change nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                    default:
                        break;
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context c, Intent i) {
        }
    }
    
    /**
     * Reconciles cache records with the files on disk and with playback, off the main thread. For
     * each tracked item it checks the file still exists, requests queued downloads when
     * auto-download is on, marks stale playing rows STOPPED, and marks the current track PLAYING,
     * STREAMING or PAUSED. It returns whether anything changed, and onPostExecute then redraws the
     * list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio575845 host;
        @Override
        protected Object doInBackground (Object[] params) {
            boolean changed = false;
            
            if (host.playlist != null && host.cacheService != null) {
                boolean canCache = CacheSettings.isCacheEnabled();
                boolean canStream = CacheSettings.isAutoDownloadEnabled();
                if (host.audioService != null) {
                    
                    boolean isCurrentPlaylist = host.playlist.isSamePlaylist(
                        host.audioService.getPlaylist());
                    
                    AudioItem currentItem;
                    // On another playlist the current item is AudioItem.empty(), which the loop's
                    // isSameAs compares against instead of null.
                    if (isCurrentPlaylist) currentItem = host.audioService.getCurrentItem();
                    else currentItem = AudioItem.empty();
                    
                    int len = host.playlist.size();
                    for (int j = 0; j < len; j++) {
                        if (isCancelled()) break;
                        AudioItem item = host.playlist.getItem(j);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);
                        if (host.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = host.cacheService.getItemInfo(uri);
                            // An available record whose file is gone, or whose caching is off,
                            // becomes unavailable. A DOWNLOADED record becomes available if its
                            // file exists, and is reset to NONE otherwise.
                            if (cacheItem.available) {
                                boolean ok = canCache && host.isCachedFileAvailable(cacheItem.fileName);
                                if (!ok) {
                                    host.cacheService.setItemAvailable(uri, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean ok = canCache && host.isCachedFileAvailable(cacheItem.fileName);
                                    if (!ok)
                                        host.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                    else host.cacheService.setItemAvailable(uri, true);
                                    changed = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloadable, non-live items are requested only when
                            // auto-download is enabled. A PLAYING or STREAMING record that is not
                            // the service's current track becomes STOPPED.
                            if (canStream && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    host.cacheService.requestDownload(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                if (!isCurrentPlaylist || !isCurrentTrack) {
                                    host.cacheService.setItemStatus(uri,
                                        CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        if (isCurrentPlaylist && isCurrentTrack) {
                            if (host.audioService.isPlaying()) {
                                if (host.audioService.isStreaming())
                                    host.cacheService.setItemStatus (uri,
                                        CacheItem.CacheState.STREAMING);
                                else
                                    host.cacheService.setItemStatus (uri,
                                        CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (host.audioService.isPaused()) {
                                host.cacheService.setItemStatus (uri,
                                    CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a connected service, only the file checks run and no playback states
                    // are touched.
                    int len = host.playlist.size();
                    for (int j = 0; j < len; j++) {
                        if (isCancelled()) break;
                        AudioItem item = host.playlist.getItem(j);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (host.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = host.cacheService.getItemInfo(uri);
                            if (cacheItem.available) {
                                boolean ok = canCache && host.isCachedFileAvailable(cacheItem.fileName);
                                if (!ok) {
                                    host.cacheService.setItemAvailable(uri, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean ok = canCache && host.isCachedFileAvailable(cacheItem.fileName);
                                    if (!ok)
                                        host.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                    else host.cacheService.setItemAvailable(uri, true);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            
            return (changed);
        }
        
        @Override
        protected void onCancelled() {
        }
        
        @Override
        protected void onPostExecute (Object result) {
            // The Boolean returned by doInBackground.
            boolean changed = (Boolean)result;
            // The list is redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && changed && host.trackList != null) {
                
                RecyclerView.Adapter adapter = host.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
