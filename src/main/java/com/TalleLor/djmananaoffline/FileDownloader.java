/*
 * Runs download and cancel commands in arrival order on one worker thread. Each download checks
 * for cancellation and skips work if the target already exists. It then streams the HTTP body into
 * a ".part" file and renames it to the target, with local broadcasts for each step and at most one
 * progress broadcast a second. A cancel command is stored in cancelTimes on the calling thread
 * before it is queued. The running download checks that map between buffers, so it sees the cancel
 * without waiting for the queue. Every broadcast copies the request's extras so receivers can tell
 * which request it concerns.
 */
package com.TalleLor.djmananaoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * Downloads files for AudioCacheService, one at a time in the order requested, and reports each step
 * with a local broadcast that carries the request's extras.
 * A CANCEL command acts at once on the running download and on queued ones started before it.
 */
public class FileDownloader extends Service {
    private LocalBroadcastManager broadcastManager;
    private ExecutorService worker;
    /**
     * Written on the main thread and read on the worker, hence a concurrent map; entries are never
     * removed, so a cancel stays in force for all later requests with an older or equal timestamp.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();    // url -> time of its latest CANCEL

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // The cancel time is recorded here, not in the worker, because the worker may be busy with
        // the very download being cancelled.
        final boolean cancel = "com.TalleLor.djmananaoffline.FileDownloader.action.CANCEL".equals(intent.getAction());
        if (cancel)
            cancelTimes.put(intent.getStringExtra("com.TalleLor.djmananaoffline.extra.FROM_URI"),
                    intent.getLongExtra("com.TalleLor.djmananaoffline.extra.TIMESTAMP", 0));
        // The single-thread executor keeps commands in order; a cancel command queues only a
        // stopSelf.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (!cancel)
                    download(intent);
                // the service stops once the latest command is done
                stopSelf(startId);
            }
        });
        // After the process is killed the service is not restarted, so commands not yet run are
        // lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra("com.TalleLor.djmananaoffline.extra.FROM_URI"));
        // A request counts as cancelled when a cancel for its URL is at least as new. Example: a
        // request with TIMESTAMP 100 and a cancel at 150 gives 150 >= 100, so it is cancelled. A
        // later request at 200 runs. With both timestamps absent, 0 >= 0 also cancels.
        return cancelTime != null && cancelTime >= request.getLongExtra("com.TalleLor.djmananaoffline.extra.TIMESTAMP", 0);
    }

    private void download(Intent request) {
        String url = request.getStringExtra("com.TalleLor.djmananaoffline.extra.FROM_URI");
        File target = new File(request.getStringExtra("com.TalleLor.djmananaoffline.extra.TO_PATH"));
        // Data goes to the .part file first, so the target only ever appears complete, through the
        // rename.
        File part = new File(target.getPath() + ".part");
        if (isCancelled(request)) {
            send("CANCELLED", request, null);
            return;
        }
        // Without OVERWRITE an existing target is reported as DOWNLOADED with no network access.
        if (!request.getBooleanExtra("com.TalleLor.djmananaoffline.extra.OVERWRITE", false) && target.exists()) {
            send("DOWNLOADED", request, null);
            return;
        }
        send("DOWNLOADING", request, null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = request.getStringExtra("com.TalleLor.djmananaoffline.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any non-2xx status becomes an ERROR carrying the code and message, and nothing is
            // written.
            if (code < 200 || code >= 300) {
                send("ERROR", request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra("com.TalleLor.djmananaoffline.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                // Parameters and case are dropped before matching, e.g. "Text/HTML; charset=UTF-8"
                // becomes "text/html".
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (refused.contains(type)) {
                    send("ERROR", request, "Unacceptable content type " + type);
                    return;
                }
            }

            // -1 when the server sends no length; receivers get it unchanged as TOTAL_BYTES.
            long total = connection.getContentLength();
            long bytes = 0;
            long lastProgressTime = 0;
            byte[] buffer = new byte[16384];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                // Reading stops at end of stream, when read returns -1.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Cancellation is checked once per buffer, so at most 16384 more bytes are
                    // read after a cancel.
                    if (isCancelled(request))
                        break;
                    out.write(buffer, 0, n);
                    bytes += n;
                    // at most one progress broadcast a second, as frequent notification updates are dropped
                    long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk always sends a progress
                    // broadcast.
                    if (now - lastProgressTime >= 1000) {
                        lastProgressTime = now;
                        Intent progress = new Intent("com.TalleLor.djmananaoffline.FileDownloader.broadcast.PROGRESS");
                        progress.addCategory(Intent.CATEGORY_DEFAULT);
                        progress.putExtras(request);
                        progress.putExtra("com.TalleLor.djmananaoffline.extra.PROGRESS_BYTES", bytes);
                        progress.putExtra("com.TalleLor.djmananaoffline.extra.TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // The loop may have ended by cancellation or by end of data, so the check is repeated;
            // a cancelled download leaves no .part file.
            if (isCancelled(request)) {
                part.delete();
                send("CANCELLED", request, null);
            }
            else if (part.renameTo(target))
                send("DOWNLOADED", request, null);
            else
                send("ERROR", request, "Unable to write " + target.getPath());
        } catch (Exception exc) {
            // Any failure, including a bad URL or a dropped connection, removes the partial file
            // and reports the exception text.
            part.delete();
            send("ERROR", request, exc.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void send(String result, Intent request, String errorMessage) {
        // The result string becomes the last part of the broadcast action, e.g. "DOWNLOADED" gives
        // "...FileDownloader.broadcast.DOWNLOADED".
        Intent info = new Intent("com.TalleLor.djmananaoffline.FileDownloader.broadcast." + result);
        info.addCategory(Intent.CATEGORY_DEFAULT);
        info.putExtras(request);
        if (errorMessage != null)
            info.putExtra("com.TalleLor.djmananaoffline.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(info);
    }
}
