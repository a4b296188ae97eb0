/*
 * Fetches the 7.html page from the same host and port as the stream URL, with a browser user agent
 * and 10-second timeouts. It parses the page into a TrackResult. On any failure the listener's
 * onError gets the URL and either the HTTP status or one of the negative codes on the worker
 * thread, unless the task was cancelled. onMetadata then receives the result, or null, on the main
 * thread.
 */
package com.TalleLor.djmananaoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

/**
 * Reads the 7.html status page of the Shoutcast server a live stream comes from: current listeners,
 * stream status, peak listeners, max listeners, unique listeners, bitrate and song title.
 */
final class MetadataFetchTask extends MetadataTask<String, TrackResult> {

    interface DownloadListener {
        /** Main thread; null when nothing was read. */
        void onMetadata(TrackResult result);

        /** Worker thread; url is the uri the task was executed with. */
        void onError(String url, int code);
    }

    /** The reply was not HTTP. */
    static final int NOT_HTTP = -1;
    /** No connection could be made, or it timed out. */
    static final int NO_CONNECTION = -2;
    /** An HTTP page came, but not the seven values of a 7.html page. */
    static final int BAD_HTML = -3;

    private final DownloadListener listener;

    MetadataFetchTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackResult doInBackground(String... urls) {
        int code;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            // Shoutcast servers send the page only to a browser and the audio stream to anyone else.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            code = connection.getResponseCode();
            // Any status other than 200 leaves that status as the error code passed to onError.
            if (code == HttpURLConnection.HTTP_OK) {
                TrackResult result = parse(read(connection.getInputStream()));
                if (result != null) {
                    return result;
                }
                code = BAD_HTML;
            }
        } catch (ProtocolException e) {
            // ProtocolException is a subclass of IOException, so it has to be caught first to keep
            // NOT_HTTP apart from NO_CONNECTION.
            code = NOT_HTTP;
        } catch (IOException e) {
            code = NO_CONNECTION;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only on failure; a successful parse returned earlier, so onError and a non-null
        // onMetadata never both happen.
        if (!isCancelled()) {
            listener.onError(urls[0], code);
        }
        return null;
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        listener.onMetadata(result);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The values of a 7.html body, or null when it does not hold them. */
    private static TrackResult parse(String html) {
        // Tags are stripped and the text is split into at most seven parts, so commas in the title
        // survive. Example: "<body>12,1,40,100,9,128,Artist - Song, Live</body>" gives values[6] =
        // "Artist - Song, Live".
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        TrackResult result = new TrackResult();
        try {
            // The first six values must all be integers; one bad value makes the whole page count
            // as BAD_HTML.
            result.currentListeners = Integer.parseInt(values[0].trim());
            result.online = Integer.parseInt(values[1].trim());
            result.peakListeners = Integer.parseInt(values[2].trim());
            result.maxListeners = Integer.parseInt(values[3].trim());
            result.uniqueListeners = Integer.parseInt(values[4].trim());
            result.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.songTitle = values[6];
        return result;
    }
}
