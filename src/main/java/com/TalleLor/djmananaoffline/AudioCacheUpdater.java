/*
 * Marks a downloaded url as available in a given cache table and writes that table to its file, on
 * the IntentService worker thread and in the foreground. When AudioCacheService has the table
 * registered, the change shows in memory too. Otherwise the table is read from its file, or
 * started empty, and only the file gets the change. Any failure turns the reply into ERROR.
 */
package com.TalleLor.djmananaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/*
 * Records a finished download in a cache table other than the current one (AUDIO_CACHE_FILENAME):
 * in the table kept in memory if there is one, and in its file. It is started as a foreground
 * service. The reply carries the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.fileNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null)
                map = getFileStreamPath(fileName).exists() ? AudioCacheLoader.read(this, fileName) : new AudioCacheMap(null);
            // setPath keeps only the file name of PATH. Status is set last, so a status listener
            // already sees the path and availability.
            map.setPath(key, intent.getStringExtra("com.TalleLor.djmananaoffline.extra.PATH"));
            map.setAvailable(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The whole table is rewritten, including entries the request did not touch.
            AudioCacheSaver.write(this, fileName, map);
        } catch (Exception exc) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.TalleLor.djmananaoffline.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
