/*
 * Reads a serialized url-to-CacheItem table from the app's private files on the IntentService
 * worker thread and registers it with AudioCacheService under its file name. It then answers with
 * a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. AudioCacheUpdater also
 * calls read directly, for a table it does not register.
 */
package com.TalleLor.djmananaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/*
 * Loads a cache table file of the app's files and registers it with AudioCacheService under its file
 * name. The reply carries the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    /**
     * The cast holds for files written by AudioCacheSaver.write, which stores the items map
     * itself. An object that is not a Map throws ClassCastException. The returned table has no
     * listeners.
     */
    @SuppressWarnings("unchecked")
    static AudioCacheMap read(Context context, String fileName) throws IOException, ClassNotFoundException {
        AudioCacheMap map = new AudioCacheMap(null);
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName));
        try {
            map.items.putAll((Map<String, CacheItem>) in.readObject());
        } finally {
            in.close();
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.TalleLor.djmananaoffline.extra.FILENAME");
        String result = "LOADED";
        // A missing file is reported apart from a read failure, and in both cases putCacheMap is
        // never called.
        if (!getFileStreamPath(fileName).exists())
            result = "FILE_NOT_FOUND";
        else {
            try {
                AudioCacheService.putCacheMap(fileName, read(this, fileName));
            } catch (Exception exc) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.TalleLor.djmananaoffline.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so the receiver sees FILENAME, MERGE_AND_DELETE and
        // anything else the sender put in.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
