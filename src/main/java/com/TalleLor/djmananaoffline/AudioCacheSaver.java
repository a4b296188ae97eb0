/*
 * Serializes the in-memory table that AudioCacheService registered under a file name into the
 * app's private file of that name, on the IntentService worker thread. It reports SAVED or ERROR
 * by local broadcast. The service stays in the foreground while it has intents to handle: onCreate
 * starts the foreground notification and onDestroy removes it. AudioCacheUpdater reuses write and
 * fileNotification to store a table the same way.
 */
package com.TalleLor.djmananaoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/*
 * Writes the cache table that AudioCacheService registered under a file name to that file of the
 * app's files. It is started as a foreground service. The reply carries FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * Only the items map is written, never the listeners, so the file holds a plain
     * ConcurrentHashMap that AudioCacheLoader.read casts back. MODE_PRIVATE replaces the whole
     * file on every write.
     */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
        try {
            out.writeObject(map.items);
        } finally {
            out.close();
        }
    }

    /*
     * The notification of a service that writes a cache table. Its id is not the download
     * notification's, so that stopping this service leaves that one alone.
     */
    static Notification fileNotification(Context context) {
        // Only the category and icon are set; the notification has no title or text.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // startForeground runs in onCreate, so it happens once per instance and before the first
        // intent is handled.
        startForeground(R.id.audio_cache_file_notification, fileNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR also covers a name with no registered table. The IOException is caught, so a reply
        // is always sent.
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException exc) {
            }
        }
        Intent reply = new Intent("com.TalleLor.djmananaoffline.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader and updater, the reply carries only FILENAME, not the request's other
        // extras.
        reply.putExtra("com.TalleLor.djmananaoffline.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        // true removes the notification together with the foreground state.
        stopForeground(true);
        super.onDestroy();
    }
}
