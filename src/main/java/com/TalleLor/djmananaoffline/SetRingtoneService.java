/*
 * Runs on IntentService's worker thread, one intent at a time. onHandleIntent reads the track,
 * folder and type from the intent. saveSound then opens the source with openTrack, deletes any
 * earlier media store row with the same name and folder, inserts a new row and copies the bytes
 * into it. The returned uri becomes the default for the type. Any IOException or RuntimeException,
 * including a SecurityException for missing access, ends in the error broadcast. The result goes
 * through LocalBroadcastManager, so only receivers in this process see it.
 */
package com.TalleLor.djmananaoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of the requested RingtoneManager type. Sends RINGTONE_SET
 * when done and ERROR when the track cannot be set (a live stream, a missing file, no access).
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.TalleLor.djmananaoffline.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.TalleLor.djmananaoffline.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.TalleLor.djmananaoffline.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.TalleLor.djmananaoffline.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.TalleLor.djmananaoffline.SetRingtoneService.ERROR";
    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as the error, so every path sends exactly one broadcast and only full success
        // changes it.
        String result = BROADCAST_ERROR;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // An intent without a type sets the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Live streams are skipped because they have no end to copy, so they always report an
        // error.
        if (item != null && !item.type.isLiveStream()) {
            try {
                Uri soundUri = saveSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
                result = BROADCAST_RINGTONE_SET;
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "Unable to set " + item.uri + " as sound type " + type, e);
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /**
     * Adds the track to the media store in the folder for the type, replacing an earlier copy of
     * the same file, and writes the track's bytes to it.
     */
    private Uri saveSound(AudioItem item, String folder, int type) throws IOException {
        InputStream in = openTrack(item, folder);
        try {
            // The stored name is the uri's last path segment; for example, "songs/a.mp3" gives
            // "a.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            String directory = getDirectory(type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
            // For the three standard types exactly one flag is true. Any other type gets none of
            // them but lands in the Ringtones folder through getDirectory.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            String selection;
            String[] selectionArgs;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the row is placed by a relative path with a trailing slash, and
                // the earlier copy is matched by name and path the same way. Before that, an
                // absolute file path in the public folder is used, and mkdirs creates the folder.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                selection = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
                selectionArgs = new String[] {name, directory + "/"};
            } else {
                File directoryFile = Environment.getExternalStoragePublicDirectory(directory);
                directoryFile.mkdirs();
                String path = new File(directoryFile, name).getPath();
                values.put(MediaStore.MediaColumns.DATA, path);
                selection = MediaStore.MediaColumns.DATA + "=?";
                selectionArgs = new String[] {path};
            }
            ContentResolver resolver = getContentResolver();
            // Deleting first means setting the same track again replaces its row instead of adding
            // a second one with the same name.
            resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selection, selectionArgs);
            Uri soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null uri means the store refused the row, which is reported as an IOException and
            // so as the error broadcast.
            if (soundUri == null) {
                throw new IOException("The media store did not add " + name);
            }
            OutputStream out = resolver.openOutputStream(soundUri);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
            return soundUri;
        } finally {
            // Closes the source even if the insert or the copy fails.
            in.close();
        }
    }

    /**
     * An asset track is read from the playlist's asset folder, a remote one from its URL.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An empty or null folder reads the uri as the asset path itself; otherwise
            // "folder/uri" is read.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        return new URL(item.uri).openStream();
    }

    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                // Unknown types fall back to the Ringtones folder.
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static String getMimeType(String name) {
        // With no dot, lastIndexOf gives -1, so the whole name becomes the extension. For example,
        // "tone" looks up "tone", finds nothing and falls back to audio/mpeg; "a.MP3" is lowered
        // to "mp3".
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType != null ? mimeType : "audio/mpeg";
    }
}
