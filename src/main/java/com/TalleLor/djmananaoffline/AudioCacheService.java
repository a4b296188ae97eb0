/*
 * Keeps a table of cached audio downloads for one named file and runs downloads, saves and loads
 * through other services. Requests come in as onStartCommand intents or as direct calls on a bound
 * instance. Each request starts FileDownloader, AudioCacheSaver, AudioCacheLoader or
 * AudioCacheUpdater, and the inner receiver registered in onCreate handles the result broadcast
 * and re-broadcasts it as an AudioCache action. Shared state ties the flows together. The saving,
 * loading and next file names drop duplicate requests. The pending-download set and
 * activeOperations hold the foreground notification. The last change and save times decide whether
 * a save is needed. Before starting the saver, startSave puts the table in the static cacheMaps
 * registry under its file name and passes the saver only that name.
 */
package com.TalleLor.djmananaoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
 * This service owns the AudioCacheMap(s) and receives messages about changes in status of the cached items.
 */
public class AudioCacheService
    extends Service
    implements CacheCallback
{
    /**
     * Every broadcast this class sends or receives goes through this LocalBroadcastManager, so it
     * stays inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private String currentFileName = "";    // the file key of the current cache table
    /**
     * Only ever cleared in this class. When it is non-empty, the saver receiver loads it once the
     * running save ends, whether that save succeeded, was cancelled or failed.
     */
    private String nextFileName = "";   // file to load once the running save has finished

    /**
     * Set by loadFile before the loader starts and reset to "" when a LOADED, CANCELLED,
     * FILE_NOT_FOUND or ERROR result for the same name arrives. While it is set, loadFile ignores
     * new requests for that name.
     */
    private String loadingFileName; // the file currently being loaded
    /**
     * Set by startSave and cleared by the saver receiver only when a result names this file. A
     * result for any other name is ignored.
     */
    private String savingFileName;  // the file currently being saved

    /**
     * Set when a SAVED result for savingFileName arrives. Both times start at 0, so a new instance
     * reports no unsaved changes until a status change advances lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Advanced by internalStatusListener and after a table is loaded or merged. hasUnsavedChanges
     * compares this value with lastSaveTime.
     */
    private long lastChangeTime;

    private int activeOperations = 0;
    /**
     * Created on the first addPendingDownload and set back to null whenever it becomes empty, so
     * null means nothing is pending. isPendingDownload accepts the null case.
     */
    private Set<String> pendingDownloads;    // URLs of items that are currently being downloaded

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private CacheCallback.StatusListener externalListener;  // notified of status changes

    //
    // AudioCacheMap management (static)
    //

    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * Null or empty keys are ignored. A null map removes the entry, which keeps null values out of
     * the ConcurrentHashMap because it rejects them. The registry is created lazily on the first
     * call and is shared by every instance of the service.
     */
    public static void putCacheMap(String key, AudioCacheMap map) {
        if (key == null || key.length() == 0)
            return;

        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null)
            return;

        if (map != null) {
            cacheMaps.put(key, map);
        }
        else
            cacheMaps.remove(key);
    }
    /**
     * Returns null for a null or empty key, before any putCacheMap call, or when no table is
     * registered under the key.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key == null || key.length() == 0 || cacheMaps == null)
            return null;
        return cacheMaps.get(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance, which lets clients call
        // the public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    /**
     * Prepares everything the request paths need: the broadcast manager, the notification channel,
     * a current table with the internal listener, and the four result receivers. Each receiver is
     * registered only while its field is null, so one instance registers it once.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" has to match the
        // channel id that getNotificationBuilder passes to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);    // notification will not be visible on locked screen
            channel.setShowBadge(false);    // don't show dots on long press of launcher icon
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already created a table, so in practice this replaces only the
        // shared EMPTY instance, which must not be given this service's listeners.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteListener);
        // The field initializer cannot attach this listener because internalStatusListener is
        // declared after cacheMap. It is the listener that advances lastChangeTime, so until it is
        // set, status changes in the table never make hasUnsavedChanges true.
        cacheMap.statusListener = internalStatusListener;

        if (downloaderReceiver == null) {
            // Covers all five FileDownloader outcomes. A download result whose action is left out
            // here would never release its pending entry or activeOperations count.
            IntentFilter downloadFilter = new IntentFilter("com.TalleLor.djmananaoffline.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.TalleLor.djmananaoffline.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.TalleLor.djmananaoffline.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.TalleLor.djmananaoffline.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.TalleLor.djmananaoffline.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.TalleLor.djmananaoffline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.TalleLor.djmananaoffline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.TalleLor.djmananaoffline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);

                // Starts with no save in progress, so startSave is not blocked by a leftover name.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.TalleLor.djmananaoffline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.TalleLor.djmananaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.TalleLor.djmananaoffline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.TalleLor.djmananaoffline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);

                // Same idea for loads: loadFile compares against this field, and it begins empty.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.TalleLor.djmananaoffline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.TalleLor.djmananaoffline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.TalleLor.djmananaoffline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.TalleLor.djmananaoffline.AudioCache.action.START")) {
        }
        else if (action.equals("com.TalleLor.djmananaoffline.AudioCache.action.SAVE_CACHE")) {
            String name = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.FILENAME");
            // An empty FILENAME falls back to the current table's file. If both are empty, the
            // name stays null or empty and startSave returns without effect.
            if ((name == null || name.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
                name = currentFileName;

            // if requested, do the save only if there are unsaved changes
            boolean onlyIfChanged = intent.getBooleanExtra("com.TalleLor.djmananaoffline.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED true and the state of a fresh instance (both times 0), 0 > 0 is
            // false and nothing is saved.
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(name);
        }
        else if (action.equals("com.TalleLor.djmananaoffline.AudioCache.action.LOAD_CACHE")) {
            String name = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.FILENAME");
            if ((name == null || name.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
                name = currentFileName;
            // loadFile replaces the current table once the loader reports LOADED. A name that is
            // already loading is ignored.
            loadFile(name);
        }
        else if (action.equals("com.TalleLor.djmananaoffline.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.TalleLor.djmananaoffline.AudioCache.action.DOWNLOAD")) {
            // The boolean result of startDownload is dropped on this path. The caller learns the
            // outcome only from the broadcasts.
            startDownload(
                    intent.getStringExtra("com.TalleLor.djmananaoffline.extra.FROM_URI"),
                    intent.getBooleanExtra("com.TalleLor.djmananaoffline.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.TalleLor.djmananaoffline.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.TalleLor.djmananaoffline.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.TalleLor.djmananaoffline.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.TalleLor.djmananaoffline.extra.FROM_URI"));
        }
        // If the system kills the service, it is not recreated to redeliver these commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The receivers are unregistered first, so results of the final save started below never reach
     * this instance. savingFileName is cleared before that save so startSave does not drop it as a
     * duplicate of an earlier save of the same file.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSave registers cacheMap under currentFileName before cacheMap is nulled below, so
        // the table stays reachable through the static registry.
        saveCurrentCache();

        if (cacheMap != null) {
            // The table can outlive the service in the registry, so its callbacks are detached
            // from this instance.
            cacheMap.statusListener = null;  // stop the map from notifying this service of updates
            cacheMap.deleteListener = null;
        }
        // This is the only place cacheMap becomes null. Every other assignment stores a newly
        // created or non-null table.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /*
     * Request for the current cache table to be saved to the specified file.
     */
    private void saveCache(String fileName) {
        startSave(fileName, cacheMap);
    }

    /*
     * Request for the specified cache table to be saved to the specified file.
     */
    private void startSave(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() == 0 || map == null)
            return;
        if (fileName.equals(savingFileName))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The saver gets only the file name, so the table has to be in the registry under that
        // name before the service starts.
        putCacheMap(fileName, map);
        intent.putExtra("com.TalleLor.djmananaoffline.extra.FILENAME", fileName);
        savingFileName = fileName;
        // ContextCompat uses startForegroundService from API 26 and plain startService below that.
        ContextCompat.startForegroundService(this, intent);
    }

    /*
     * Request for the cache table for the specified file to be loaded and merged with the current cache table.
     * Will cause the deletion of the loaded cache file.
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() == 0)
            return;
        // Names flagged by markFileNotFound are skipped for good, because the flag is kept in
        // preferences and this class never clears it.
        SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null && preferences.getBoolean("notfound_" + fileName, false))
            return;
        if (fileName.equals(currentFileName))   // must be different than the current file
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.TalleLor.djmananaoffline.extra.FILENAME", fileName);
        intent.putExtra("com.TalleLor.djmananaoffline.extra.MERGE_AND_DELETE", true);
        // loadingFileName is not set here. The loader receiver tells merge results apart by the
        // MERGE_AND_DELETE extra, not by name.
        startService(intent);
    }

    /*
     * Request for a different cache table to replace the current cache table.
     */
    final void loadFile(String fileName) {
        // Only one load per name can be outstanding. A request for another name replaces
        // loadingFileName, and the earlier name's result then no longer clears it.
        if (fileName == null || fileName.length() == 0 || fileName.equals(loadingFileName))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.TalleLor.djmananaoffline.extra.FILENAME", fileName);
        // Set before the service starts, so a second call for this name is dropped even before the
        // loader answers.
        loadingFileName = fileName;
        startService(intent);

        if (fileName.equals(nextFileName))
            nextFileName = "";  // we are loading that file now so it's not in the "next" state anymore
    }

    /*
     * Asynchronously saves the current cache table if there are unsaved changes.
     */
    private void saveCurrentCache() {
        // startSave ignores an empty currentFileName, so nothing is written before a current file
        // has been chosen.
        if (hasUnsavedChanges()) {
            startSave(currentFileName, cacheMap);
        }
    }

    /*
     * Sets the new "current" AudioCacheMap.
     */
    private void setCurrentFile(String fileName, boolean copyCache) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {    // must load the file if it does not exist in memory
            // On this path copyCache has no effect: the old table's items are not carried into the
            // new empty table.
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = internalStatusListener;
            putCacheMap(fileName, cacheMap);
            loadFile(fileName);
        }
        else {
            // A table taken from the registry may still have listeners from an earlier owner or
            // none at all, so both are reset to this service's listeners.
            map.deleteListener = deleteListener;
            map.statusListener = internalStatusListener;
            // When asked, the old current table's items are merged into the adopted one. Merging a
            // table into itself is skipped.
            if (copyCache && cacheMap != null && map != cacheMap)   // copy the cache table (before switching current caches)
                map.mergeFrom(cacheMap);
            cacheMap = map;
        }
        currentFileName = fileName;
    }

    /*
     * Switch to a new cache table.
     */
    public final void switchCurrentFile(String fileName) {
        // fileName must not be null. An empty name is ignored.
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName))
                    return;

                // On the first switch the items gathered before any file was chosen are kept by
                // merging them into the new table.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentFile(fileName, true);
                    return;
                }
                putCacheMap(currentFileName, cacheMap); // keep track of the cache table in memory (in case it's loaded again at a later time)
                // The old table is always saved here, even without changes, because the service is
                // about to stop tracking its timestamps.
                saveCache(currentFileName);
            }
            // Reached with no merge either after the old table was saved or when cacheMap is null,
            // so the new table starts with only its own items.
            setCurrentFile(fileName, false);
        }
    }

    /*
     * Returns whether there are changes in the cache list since the latest save.
     */
    private boolean hasUnsavedChanges() {
        // Example: a change at 2000 ms after a save at 1500 ms gives true. After the next SAVED
        // result at 2500 ms it gives false.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * CacheItem.empty() is returned only after onDestroy has cleared cacheMap.
     */
    public final CacheItem getItemInfo(String id) {
        if (cacheMap != null)
            return cacheMap.getItem(id);
            else
            return CacheItem.empty();
    }

    public final boolean isTracked(String url) {
        if (cacheMap != null)
            return cacheMap.isTracked(url);
        return false;
    }

    public final boolean isInCache(String url) {
        if (cacheMap != null)
            return cacheMap.isInCache(url);
        return false;
    }

    /**
     * Returns "" when there is no table, which matches the empty-path check that deleteItem treats
     * as nothing to delete.
     */
    public final String getCachePath(String url) {
        if (cacheMap != null)
            return cacheMap.getPath(url);
        return "";
    }

    /*
     * Sets the availability state of the item.
     */
    public final void setItemAvailable(String id, boolean available) {
        // Changes go to the current table only, and any table tagged with another file is not
        // touched.
        if (cacheMap != null)
            cacheMap.setAvailable(id, available);
    }

    /*
     * Sets the download status of the item.
     */
    public final void setItemStatus(String id, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setStatus(id, status);
    }

    /*
     * Sets the download progress of the item.
     */
    public final void setItemProgress(String id, int percent) {
        if (cacheMap != null)
            cacheMap.setProgress(id, percent);
    }

    /**
     * Shortcut with no overwrite and no autoplay. It returns startDownload's result.
     */
    public final boolean requestDownload(String url) {
        return startDownload(url, false, false, null);
    }

    /*
     * Starts a download.
     */
    public final boolean startDownload(String url, boolean forceOverwrite, boolean autoplay, PendingIntent pendingIntent) {
        // An outstanding download for the url is not started twice, and the caller still sees
        // success.
        if (isPendingDownload(url))
            return true;

        if (cacheMap != null && url != null && url.length() > 0) {
            if (!forceOverwrite && cacheMap.isInCache(url)) {
                // the file is already in the cache
                String path = cacheMap.getPath(url);
                // Only a file that exists gets the ALREADY_IN_CACHE broadcast and READY status.
                // This path starts no service and changes no count.
                if (new File(path).exists()) {
                    cacheMap.setStatus(url, CacheItem.CacheState.READY);

                    // raise the ALREADY_IN_CACHE event
                    Intent info = new Intent();
                    info.setAction("com.TalleLor.djmananaoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    info.addCategory(Intent.CATEGORY_DEFAULT);
                    info.putExtra("com.TalleLor.djmananaoffline.extra.FROM_URI", url);
                    info.putExtra("com.TalleLor.djmananaoffline.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(info);

                    return true;    // the file is already downloaded (from the perspective of the caller)
                }
                    // if it no longer exists in the directory, pretend it was never there so that processing will continue normally
            }

            if (CacheSettings.canDownload()) {
                Notification notification = getNotificationBuilder().setContentText("").build(); // blank status text, the progress broadcasts will update the text
                // The count and the foreground notification are taken only for a download that is
                // queued. They are given back only by download or updater results for urls still
                // in pendingDownloads.
                activeOperations++;
                // Every queued download calls startForeground with the same notification id, so
                // one notification covers all active downloads and is replaced each time.
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(url, CacheItem.CacheState.QUEUED);

                // create the storage directory
                new File(cacheMap.getDirectory()).mkdirs();

                // get the local path
                String localPath = cacheMap.makeLocalPath(url);
                // The path is stored in the table before the download starts, so DOWNLOADING and
                // PROGRESS results can already be matched to the item.
                cacheMap.setPath(url, localPath); // store the path

                // start the download
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.TalleLor.djmananaoffline.extra.FROM_URI", url);
                intent.putExtra("com.TalleLor.djmananaoffline.extra.TO_PATH", cacheMap.getPath(url));
                intent.putExtra("com.TalleLor.djmananaoffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.TalleLor.djmananaoffline.extra.AUTOPLAY", autoplay);
                // The current file name travels with the download, so the result can be matched to
                // the table that asked for it even after a switch.
                intent.putExtra("com.TalleLor.djmananaoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.TalleLor.djmananaoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null)
                    intent.putExtra("com.TalleLor.djmananaoffline.extra.AUTOPLAY_INTENT", pendingIntent);
                intent.putExtra("com.TalleLor.djmananaoffline.extra.OVERWRITE", false);
                ArrayList<String> unsupportedMimeTypes = new ArrayList<>();
                    unsupportedMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.TalleLor.djmananaoffline.extra.UNACCEPTABLE_MIME_TYPES", unsupportedMimeTypes);
                startService(intent);

                // The url is added after startService, but within the same call, so results for it
                // are handled only after it is already pending.
                addPendingDownload(url);
                return true;
            }
        }
        return false;
    }

    /*
     * Cancels the download of the item if it is queued or downloading.
     */
    public final void cancelDownload(String url) {
        if (cacheMap != null && url != null && url.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(url);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.TalleLor.djmananaoffline.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.TalleLor.djmananaoffline.extra.FROM_URI", url);
                intent.putExtra("com.TalleLor.djmananaoffline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.TalleLor.djmananaoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /*
     * Requests that the specified item be deleted.
     */
    public final boolean deleteItem(String id) {
        if (cacheMap == null || id == null || id.length() == 0 || !CacheSettings.canDownload() || !cacheMap.isInCache(id))
            return false;

        final String path = cacheMap.getPath(id);
        // A cached item with no stored path counts as handled and is left unchanged.
        if (path == null || path.length() == 0)
            return true;

        // A file already gone from disk is marked unavailable and READY with no DELETED broadcast.
        if (!new File(path).exists()) {
            cacheMap.setAvailable(id, false);
            cacheMap.setStatus(id, CacheItem.CacheState.READY);
            return true;
        }

        // The callback reads the cacheMap field when it runs, so it updates whichever table is
        // current at that time.
        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleteComplete(boolean result) {
                if (result) {
                    cacheMap.setAvailable(id, false);
                    cacheMap.setStatus(id, CacheItem.CacheState.READY);
                    broadcastDeleted(id, path);
                }
                else {
                    broadcastError(id, getString(R.string.unable_to_delete_file, path));
                }
            }
        });
        deleteTask.execute(path);
        return true;
    }
    /**
     * Given to every table this service creates or adopts. It turns the table's delete result into
     * a DELETED or ERROR broadcast.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean result) {
            if (result)
                broadcastDeleted(key, path);
            else
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Declared after deleteListener because field initializers run in source order, so the
     * listener is already assigned when it is passed here.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /*
     * Internal listener.  Gets called whenever a status changes in the current AudioCacheMap.
     */
    private CacheCallback.StatusListener internalStatusListener = new CacheCallback.StatusListener() {
        @Override
        public final void onStatusChanged(final String id, final CacheItem.CacheState status) {
            // Apart from loads, this timestamp is what makes hasUnsavedChanges true and causes
            // later saves to write the table.
            lastChangeTime = System.currentTimeMillis();

            // forward the event to the receiving object in the same app
            Intent intent = new Intent();
            intent.setAction("com.TalleLor.djmananaoffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent as the enum constant's name, so receivers get a string rather
            // than the enum value.
            intent.putExtra("com.TalleLor.djmananaoffline.extra.STATUS", status.name());
            intent.putExtra("com.TalleLor.djmananaoffline.extra.FILE", id);
            broadcastManager.sendBroadcast(intent);

            if (externalListener != null)   // notify the external listener (if there is one)
                externalListener.onStatusChanged(id, status);
        }
    };

    /**
     * Applies a download result to the current table when it carries the current file name or when
     * the current table tracks the url. DOWNLOADED results that carry another file name are also
     * passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String cacheFileName = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentList = cacheFileName != null && cacheFileName.equals(currentFileName);    // whether the broadcast belongs to the current cache table

            if ("com.TalleLor.djmananaoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String url = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.FROM_URI");
                if (url == null || url.length() == 0)
                    return;

                // A result tagged with another file still updates this table when this table
                // tracks the url.
                if (isCurrentList || cacheMap.isTracked(url)) {
                    String localPath = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.TO_PATH");
                    cacheMap.setStatus(url, CacheItem.CacheState.DOWNLOADING);
                    // A download this instance did not queue can become pending here. Its later
                    // result then lowers activeOperations without a matching increment, and the
                    // clamp at zero absorbs that.
                    addPendingDownload(url);

                    Intent info = new Intent();
                    info.setAction("com.TalleLor.djmananaoffline.AudioCache.broadcast.DOWNLOADING");
                    info.addCategory(Intent.CATEGORY_DEFAULT);
                    info.putExtra("com.TalleLor.djmananaoffline.extra.FROM_URI", url);
                    info.putExtra("com.TalleLor.djmananaoffline.extra.TO_PATH", localPath);
                    broadcastManager.sendBroadcast(info);
                }
            }
            if ("com.TalleLor.djmananaoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String url = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.FROM_URI");
                if (url == null || url.length() == 0)
                    return;

                boolean updatePendingItem = false;
                if (isCurrentList || cacheMap.isTracked(url)) {
                    String localPath = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.TO_PATH");
                    cacheMap.setAvailable(url, true);
                    cacheMap.setStatus(url, CacheItem.CacheState.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.TalleLor.djmananaoffline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.TalleLor.djmananaoffline.extra.AUTOPLAY_INTENT");
                        try {
                            if (pendingIntent != null)
                                pendingIntent.send();
                        } catch (PendingIntent.CanceledException exc) {
                        }
                    }
                    // Computed before the url is removed below, because isPendingDownload would
                    // return false afterwards.
                    updatePendingItem = isCurrentList || isPendingDownload(url);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // The DOWNLOADED broadcast is sent before the count drops, so listeners hear
                    // of the file before any save or notification removal.
                    broadcastDownloaded(url, localPath);

                    if (updatePendingItem) {
                        // activeOperations is raised once per startDownload that queues a
                        // download. Reaching zero saves the current table if dirty and drops
                        // the foreground notification. It is clamped so a surplus result never
                        // drives it below zero.
                        if (--activeOperations <= 0) {
                            activeOperations = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }

                // Runs for any result tagged with another table, even when the current table was
                // already updated above. Example: current "a", a download tagged "b" and tracked
                // in "a" updates "a" here and also starts the updater for "b".
                if (!isCurrentList) {
                    String localPath = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.TO_PATH");
                    if (cacheFileName != null && !cacheFileName.isEmpty() && url != null && !url.isEmpty() && localPath != null && !localPath.isEmpty()) {
                        // start the updater service, to update the file list
                        Intent pass = new Intent("com.TalleLor.djmananaoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            pass.putExtras(intent.getExtras());
                        pass.putExtra("com.TalleLor.djmananaoffline.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                        pass.putExtra("com.TalleLor.djmananaoffline.extra.KEY", url);
                        pass.putExtra("com.TalleLor.djmananaoffline.extra.PATH", localPath);
                        // The updater gets the downloader's extras plus the file name, key and
                        // path under the updater's own extra names.
                        ContextCompat.startForegroundService(AudioCacheService.this, pass);
                    }
                }
            }
            else if ("com.TalleLor.djmananaoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.FROM_URI");
                // && binds tighter than ||, so this returns on an empty url or when the result
                // belongs to another table that does not track the url.
                if (url == null || url.length() == 0 || !isCurrentList && !cacheMap.isTracked(url))
                    return;

                long progress = intent.getLongExtra("com.TalleLor.djmananaoffline.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.TalleLor.djmananaoffline.extra.TOTAL_BYTES", 0);

                String localPath = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.TO_PATH");
                // Only the last path segment is shown in the notification. For example,
                // "/data/files/audio/song.mp3" shows "song.mp3". A path with no separator is shown
                // whole.
                String fileName = "";
                if (localPath != null) {
                    int slash = localPath.lastIndexOf('/');
                    if (slash < 0)
                        slash = localPath.lastIndexOf('\\');
                    if (slash >= 0)
                        fileName = localPath.substring(slash + 1);
                    else
                        fileName = localPath;
                }

                Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int) total, (int) progress, false).build();
                // Uses the same id as startForeground, so the foreground notification itself is
                // updated in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            else if ("com.TalleLor.djmananaoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.FROM_URI");
                if (url == null || url.length() == 0 || !isCurrentList && !cacheMap.isTracked(url))
                    return;

                cacheMap.setStatus(url, CacheItem.CacheState.CANCELLED);

                // Only downloads that are pending or tagged with the current table release the
                // pending entry and activeOperations.
                boolean updatePendingItem = isCurrentList || isPendingDownload(url);
                if (updatePendingItem) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    if (--activeOperations <= 0) {
                        activeOperations = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.TalleLor.djmananaoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.FROM_URI");
                if (url == null || url.length() == 0 || !isCurrentList && !cacheMap.isTracked(url))
                    return;

                cacheMap.setStatus(url, CacheItem.CacheState.ERROR);

                // forward the error message if there is one
                String errorMsg = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.ERROR_MESSAGE");
                // Without a message, broadcastLoadError sends an ERROR with an empty FILE extra
                // instead of the url.
                if (errorMsg != null && errorMsg.length() > 0) {
                    Intent info = new Intent();
                    info.setAction("com.TalleLor.djmananaoffline.AudioCache.broadcast.ERROR");
                    info.addCategory(Intent.CATEGORY_DEFAULT);
                    info.putExtra("com.TalleLor.djmananaoffline.extra.FILE", url);
                    info.putExtra("com.TalleLor.djmananaoffline.extra.ERROR_MESSAGE", errorMsg);
                    broadcastManager.sendBroadcast(info);
                }
                else
                    broadcastLoadError();

                boolean updatePendingItem = isCurrentList || isPendingDownload(url);
                if (updatePendingItem) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    if (--activeOperations <= 0) {
                        activeOperations = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Ends the running save. A result counts only if it names savingFileName. On any of the three
     * outcomes a queued nextFileName is then loaded.
     */
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.TalleLor.djmananaoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The time is taken when the result arrives, so hasUnsavedChanges stays false
                    // until a status change after this moment.
                    lastSaveTime = System.currentTimeMillis();

                    Intent info = new Intent();
                    info.setAction("com.TalleLor.djmananaoffline.AudioCache.broadcast.SAVED");
                    info.addCategory(Intent.CATEGORY_DEFAULT);
                    info.putExtra("com.TalleLor.djmananaoffline.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(info);

                    // Cleared before loading nextFileName, so a save requested during that load is
                    // not blocked.
                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if ("com.TalleLor.djmananaoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if ("com.TalleLor.djmananaoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A failed save is reported with the same empty-FILE ERROR broadcast that load
                    // failures use.
                    broadcastLoadError();
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    final void broadcastLoaded(String fileName) {
        Intent info = new Intent();
        info.setAction("com.TalleLor.djmananaoffline.AudioCache.broadcast.LOADED");
        info.addCategory(Intent.CATEGORY_DEFAULT);
        info.putExtra("com.TalleLor.djmananaoffline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(info);
    }
    final void broadcastCancelled(String fileName) {
        Intent info = new Intent();
        info.setAction("com.TalleLor.djmananaoffline.AudioCache.broadcast.CANCELLED");
        info.addCategory(Intent.CATEGORY_DEFAULT);
        info.putExtra("com.TalleLor.djmananaoffline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(info);
    }
    final void broadcastDeleted(String url, String path) {
        Intent info = new Intent();
        info.setAction("com.TalleLor.djmananaoffline.AudioCache.broadcast.DELETED");
        info.addCategory(Intent.CATEGORY_DEFAULT);
        info.putExtra("com.TalleLor.djmananaoffline.extra.FROM_URI", url);
        info.putExtra("com.TalleLor.djmananaoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(info);
    }
    /**
     * Sends ERROR with a message and the item key or file name in the FILE extra.
     * broadcastLoadError sends the same action with an empty FILE and no message.
     */
    final void broadcastError(String fileName, String errorMsg) {
        Intent info = new Intent();
        info.setAction("com.TalleLor.djmananaoffline.AudioCache.broadcast.ERROR");
        info.addCategory(Intent.CATEGORY_DEFAULT);
        info.putExtra("com.TalleLor.djmananaoffline.extra.ERROR_MESSAGE", errorMsg);
        info.putExtra("com.TalleLor.djmananaoffline.extra.FILE", fileName);
        broadcastManager.sendBroadcast(info);
    }
    final void broadcastLoadError() {
        Intent info = new Intent();
        info.setAction("com.TalleLor.djmananaoffline.AudioCache.broadcast.ERROR");
        info.addCategory(Intent.CATEGORY_DEFAULT);
        info.putExtra("com.TalleLor.djmananaoffline.extra.FILE", "");
        broadcastManager.sendBroadcast(info);
    }
    final void broadcastDownloaded(String from, String to) {
        Intent info = new Intent();
        info.setAction("com.TalleLor.djmananaoffline.AudioCache.broadcast.DOWNLOADED");
        info.addCategory(Intent.CATEGORY_DEFAULT);
        info.putExtra("com.TalleLor.djmananaoffline.extra.FROM_URI", from);
        info.putExtra("com.TalleLor.djmananaoffline.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(info);
    }

    /**
     * Built once and reused. setContentText and setProgress change this shared builder, so a
     * progress bar from an earlier download stays until a later PROGRESS result replaces it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)   // the notification can't be removed by the user
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Handles both kinds of load. Merge results are recognised by the MERGE_AND_DELETE extra,
     * plain loads by matching currentFileName or loadingFileName.
     */
    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.TalleLor.djmananaoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.FILENAME");
                if (fileName == null || fileName.length() == 0)
                    return;

                boolean mergeResults = intent.getBooleanExtra("com.TalleLor.djmananaoffline.extra.MERGE_AND_DELETE", false);
                if (mergeResults) {
                    boolean isHandled = false; // only raise the event/broadcast if there was a change

                    // A merge result for the current file is ignored, just as loadAndMerge refuses
                    // to request one.
                    if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                        AudioCacheMap map = getCacheMap(fileName);
                        // A merge result is dropped when no table is registered under the loaded
                        // name.
                        if (map == null)
                            return;
                        map.deleteListener = deleteListener;
                        map.statusListener = internalStatusListener;

                        // The items of the table being replaced are merged into the loaded table,
                        // which then becomes current while currentFileName stays the same.
                        if (map != cacheMap && cacheMap != null)   // copy the cache table (before switching current caches)
                            map.mergeFrom(cacheMap);
                        cacheMap = map; // replace the current map with the loaded one

                        // The merged table is registered under the current name, and the loaded
                        // name's entry is removed below.
                        putCacheMap(currentFileName, cacheMap); // keep track of the cache table in memory (in case it's loaded again at a later time)

                        // delete the file that was loaded
                        File target = getFileStreamPath(fileName);
                        String path = target.getAbsolutePath();
                        if (target.exists()) {
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleteComplete(boolean result) {
                                }
                            });
                            deleteTask.execute(path);
                        }
                        // Flagged so that loadAndMerge never requests this file again, and removed
                        // from the registry so only the current name refers to the merged table.
                        markFileNotFound(AudioCacheService.this, fileName);
                        if (cacheMaps != null)
                            cacheMaps.remove(fileName);

                        isHandled = true;
                    }

                    if (isHandled) {
                        lastChangeTime = System.currentTimeMillis();    // the merged table has to be saved

                        broadcastLoaded(fileName);
                    }
                }
                else {
                    // A plain LOADED result only applies when the file is still current. Results
                    // for any other file only end its load.
                    if (fileName.equals(currentFileName)) {
                        // loadingFileName is cleared only after this call. If no table is
                        // registered, the loadFile inside setCurrentFile sees the same name still
                        // loading and does not start another load.
                        setCurrentFile(fileName, true);    // copy the cache table (before switching current caches)
                        if (fileName.equals(nextFileName))
                            nextFileName = "";
                        lastChangeTime = System.currentTimeMillis();    // changing the cache table will cause differences to appear

                        broadcastLoaded(fileName);

                        loadingFileName = ""; // done loading
                    }
                    else if (fileName.equals(loadingFileName))
                        loadingFileName = ""; // done loading (not the current file)
                }
            }
            else if ("com.TalleLor.djmananaoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.FILENAME");
                // A cancelled load only clears the state when it is the load in progress. Merge
                // loads are never tracked there.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = ""; // done loading (cancelled)
                }
            }
            else if ("com.TalleLor.djmananaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.FILENAME");
                boolean mergeResults = intent.getBooleanExtra("com.TalleLor.djmananaoffline.extra.MERGE_AND_DELETE", false);
                // A missing file requested for merging is flagged so later loadAndMerge calls skip
                // it, and nothing is broadcast.
                if (mergeResults) {   // this file should not be loaded again by the cache service
                    markFileNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastLoadError();
                    loadingFileName = ""; // done loading (not found)
                }
            }
            else if ("com.TalleLor.djmananaoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.FILENAME");
                boolean mergeResults = intent.getBooleanExtra("com.TalleLor.djmananaoffline.extra.MERGE_AND_DELETE", false);
                // Merge failures are silent. Only the tracked plain load reports an error and
                // ends.
                if (!mergeResults && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastLoadError();
                    loadingFileName = ""; // done loading (error)
                }
            }
        }
    }
    /**
     * Receives the outcome of the AudioCacheUpdater jobs that the downloader receiver starts for
     * other tables. An outcome for a pending url releases it and activeOperations in the same way
     * a download result does.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.TalleLor.djmananaoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.KEY");
                if (url == null || url.length() == 0)
                    return;
                String localPath = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.PATH");

                boolean autoplay = intent.getBooleanExtra("com.TalleLor.djmananaoffline.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.TalleLor.djmananaoffline.extra.AUTOPLAY_INTENT");
                    try {
                        if (pendingIntent != null)
                            pendingIntent.send();
                    } catch (PendingIntent.CanceledException exc) {
                    }
                }

                // isPendingDownload being true guarantees that pendingDownloads is non-null for
                // the removal below.
                if (isPendingDownload(url)) {
                    pendingDownloads.remove(url);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                    broadcastDownloaded(url, localPath);
                    if (--activeOperations <= 0) {
                        activeOperations = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
                else
                    broadcastDownloaded(url, localPath);
            }
            else if ("com.TalleLor.djmananaoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.KEY");
                if (url == null || url.length() == 0)
                    return;

                if (isPendingDownload(url)) {
                    pendingDownloads.remove(url);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                    if (--activeOperations <= 0) {
                        activeOperations = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.TalleLor.djmananaoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.KEY");
                if (url == null || url.length() == 0)
                    return;

                if (isPendingDownload(url)) {
                    pendingDownloads.remove(url);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                    if (--activeOperations <= 0) {
                        activeOperations = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Stores "notfound_" plus the name in the service's private preferences. apply writes in the
     * background, and this class never clears the flag.
     */
    private static void markFileNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + fileName, true);
                    edit.apply();
                }
            }
        }
    }

    final boolean isPendingDownload(String url) {
        // Null-safe for both an empty set (null) and a null url.
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }
    /**
     * The set is created on demand. Adding a url that is already present changes nothing.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(url);
    }

}
