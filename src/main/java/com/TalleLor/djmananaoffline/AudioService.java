/*
 * Runs one MediaPlayer at a time for the current playlist. It is driven by the actions of start
 * intents, by the player's callbacks and by direct calls from bound activities. open is the only
 * place a player is created: it releases the old one, records the track and its playlist, picks a
 * source and prepares it asynchronously. The source is an asset, the downloaded copy from the
 * shared cache table, or the uri itself. onPrepared then starts playback unless a pause came in.
 * setState mirrors every state change into the playlist, broadcasts it, and keeps the service in
 * the foreground only while playing.
 */
package com.TalleLor.djmananaoffline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist. Activities bind to it to read its state and send it commands
 * with startService, so playback goes on after they unbind. The playlist handed over with
 * setPlaylist is shared, not copied: the service moves its current index and sets its state, and
 * the activity shuffles it in place. State changes go out as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.TalleLor.djmananaoffline.";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    // Any id but R.id.audio_download_notification, which AudioCacheService shows.
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running instance, for the static callbacks that the playlist managers call on their
     * worker threads.
     */
    private static volatile AudioService instance;

    /**
     * A start the service set up itself: the PLAY intent of a finished download names a playlist
     * that has to be loaded first, and onPlaylistLoaded then plays startIndex. Activities clear it
     * (startIndex = 0, setAutoPlay(false)) whenever they hand over a playlist or send a command.
     */
    public int startIndex;
    /**
     * True only while a PLAY for another playlist waits for that list to load. playlistLoaded
     * clears it on a match, and a failed send clears it at once.
     */
    private boolean autoPlay;
    /**
     * A loaded playlist whose id differs from this one is ignored while autoplay waits.
     */
    private String autoPlayPlaylistId;

    private LocalBroadcastManager broadcastManager;
    private Handler handler;
    /**
     * Commands act on playlist. playingPlaylist is the list the open track came from, kept so play
     * can recognise a reloaded copy and buildNotification can name its screen.
     */
    private Playlist playlist;
    private Playlist playingPlaylist;   // the playlist of the open track
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next releasePlayer. Calls that need a prepared player
     * check it first.
     */
    private boolean prepared;
    /**
     * False for assets and for downloaded copies, true when playing straight from the uri.
     */
    private boolean streaming;
    private String nowPlayingText;
    private PlaybackState state = PlaybackState.Stopped;

    /**
     * A playlist manager loaded a playlist (worker thread). It starts the pending autoplay when the
     * playlist is the one it waits for.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // instance is read once into a local, so a concurrent onDestroy clearing it cannot strike
        // between the test and the post.
        final AudioService service = instance;
        if (service != null) {
            // Posting moves the work onto the handler's thread, where the service changes its
            // playback fields everywhere else too.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistLoaded(loaded);
                }
            });
        }
    }

    /**
     * A playlist manager expanded a playlist (worker thread); it passes the expanded playlist. The
     * activity hands the expanded list over itself, so nothing is done here.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler();
        // Notification channels exist only from Android O on. IMPORTANCE_LOW keeps the ongoing
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // instance is set last, after handler exists, so onPlaylistLoaded never posts to a null
        // handler.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // instance is cleared first, so worker-thread callbacks stop reaching a dying service.
        instance = null;
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Activities also bind with their PLAY intent; binding never starts playback.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 means no track was named.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // E.g. a download's PLAY names a list other than the one held (or none is held), and
            // the list's load intent has to run first.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist: it is loaded from its saved file and played in playlistLoaded.
                startIndex = index;
                autoPlayPlaylistId = playlistId;
                autoPlay = true;
                try {
                    // The load ends in onPlaylistLoaded, which plays startIndex once the matching
                    // list arrives.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    autoPlay = false;
                }
            } else {
                // Without an index the playlist's current track plays, e.g. a list at index 3
                // plays track 3. With no playlist, play and open find no item and return.
                play(index >= 0 || playlist == null ? index : playlist.getCurrentIndex());
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A track still preparing is paused too: it then stays paused when it is ready.
            if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                // pause is only legal on a prepared MediaPlayer; before that, the Paused state
                // alone keeps onPrepared from starting.
                if (prepared) {
                    player.pause();
                }
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                // open always restarts the new track, whatever state the old one was in.
                open(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                open(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service after killing it unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

    private void playlistLoaded(Playlist loaded) {
        if (autoPlay && loaded != null && loaded.id != null && loaded.id.equals(autoPlayPlaylistId)) {
            autoPlay = false;
            // The list is handed over before play, so play and open read the loaded list.
            setPlaylist(loaded);
            play(startIndex);
        }
    }

    /**
     * Plays the track at index. The track already open (also in a reloaded copy of the list) is
     * resumed when paused and left alone while it plays or prepares, so that a PLAY for the current
     * track never restarts it.
     */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // The same uri in the same list (by isSamePlaylist) with a live player counts as the open
        // track.
        if (item != null && item.isSameAs(currentItem) && playlist.isSamePlaylist(playingPlaylist) && player != null) {
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                }
                // If it was paused before preparing finished, it goes back to Preparing, and
                // onPrepared starts it.
                setState(prepared ? PlaybackState.Playing : PlaybackState.Preparing);
                return;
            }
            // Playing or Preparing is left untouched; a stopped track is opened again.
            if (state != PlaybackState.Stopped) {
                return;
            }
        }
        open(index);
    }

    private void open(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The old player is released first, so two players never play at once.
        releasePlayer();
        currentItem = item;
        playingPlaylist = playlist;
        // The list's index follows the service, so screens reading the playlist see the playing
        // track.
        playlist.setCurrentIndex(index);
        nowPlayingText = item.title;
        streaming = !item.isAsset();
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        // Preparing is broadcast before the source is set. A failing source then moves on to
        // Stopped through error.
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // When the shared table is not registered, every remote track plays from its uri.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");   // the shared cache table
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
                try {
                    // The descriptor belongs to the package file, so the offset and length select
                    // the asset within it.
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // Closing right after setDataSource is allowed, because MediaPlayer no longer
                    // needs the caller's descriptor.
                    afd.close();
                }
            } else if (cache != null && cache.isInCache(item.uri) && new File(cache.getPath(item.uri)).exists()) {
                streaming = false;  // the downloaded copy
                player.setDataSource(cache.getPath(item.uri));
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            error();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A pause during preparing is honoured: the track stays paused but prepared, and play then
        // starts it.
        if (state == PlaybackState.Paused) {
            return;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist moves on per its repeat mode; past the end of the list playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            open(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        error();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Screens get the position only once the seek has finished.
        broadcastManager.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED)
                .putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
    }

    private void error() {
        // Stopped first: the screens clear the title on Stopped, and the error message then shows.
        stop();
        // stop does not clear nowPlayingText, so the message still names the failed track.
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, nowPlayingText)));
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service; clients still bound keep it alive until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is reset even when there was no player, so the guards on player stay
        // consistent.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is mirrored into the playlist, so screens holding the same list object
            // read it there.
            playlist.playbackState = newState;
        }
        broadcastManager.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal()));
        if (newState == PlaybackState.Playing) {
            // Every switch to Playing reposts the notification, so its title follows the current
            // track.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            // Paused and Preparing also leave the foreground, and the notification is removed.
            stopForeground(true);
        }
    }

    /** The ongoing notification reopens the screen that owns the playlist, on the current track. */
    private android.app.Notification buildNotification() {
        Intent intent = new Intent();
        // The playlist id is used as the activity class name. playingPlaylist is set, because
        // Playing is only reached after open.
        intent.setClassName(this, playingPlaylist.id);
        intent.putExtra("AutoPlayTrack", playingPlaylist.getCurrentIndex());
        intent.putExtra("fromNotification", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // UPDATE_CURRENT with request code 0 refreshes the extras of the one pending intent on
        // every post.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(nowPlayingText)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, flags))
                .setOngoing(true)
                .build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps the very object (the activity adopts it); playback goes on. The list let go of reads Stopped. */
    public void setPlaylist(Playlist playlist) {
        // Handing over the same object again leaves its state alone.
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.playbackState = PlaybackState.Stopped;
        }
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** Milliseconds, or -1 without a prepared track. */
    public int getCurrentPosition() {
        // Without the prepared guard, a player in the middle of preparing would be asked for its
        // position.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, or -1 without a prepared track. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /** POSITION_CHANGED follows when the seek is done. */
    public void seekTo(int ms) {
        // A seek before preparing finishes is dropped, not queued.
        if (prepared) {
            player.seekTo(ms);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // The mode is stored on the playlist object, so it goes along with the list. Without a
            // list, the call does nothing and getRepeatMode reports OFF.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
