/*
 * Stand-in for the placeholder station and podcast feed that the app's lists name
 * (http://127.0.0.1:8000/). Not part of the app or of its Maven build; run it on this machine with
 *
 *     java stubs/station/StationServer.java [folder]
 *
 * It listens on 127.0.0.1:8000 and serves, from the tracks in the folder (default: the bundled tracks
 * of screen Audio575845):
 *   /<file name>  each file of the folder;
 *   /feed.xml     an RSS feed with one item per file, its enclosure pointing at /<file name>;
 *   /stream       the first WAV file of the folder as an endless live stream (its samples repeated,
 *                 sent at the file's own byte rate), like a Shoutcast server's stream;
 *   /7.html       a Shoutcast status line of that stream: current listeners, stream status, peak
 *                 listeners, max listeners, unique listeners, bitrate, title being streamed, all taken
 *                 from this server's state.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Executors;

public class StationServer {
    static final String DEFAULT_FOLDER = "src/main/assets/Audio575845/playlist_1016404_417767_575845";
    static final int PORT = 8000;
    /** Setting: listeners the stream takes at most; more get 503. */
    static final int MAX_LISTENERS = 32;

    static File folder;
    static File streamed;
    static byte[] streamHeader;
    static byte[] streamSamples;
    static int byteRate;
    /** Open stream connections and the address of each listener. */
    static final Map<HttpExchange, String> listeners = new HashMap<>();
    static int peakListeners;

    public static void main(String[] args) throws IOException {
        folder = new File(args.length > 0 ? args[0] : DEFAULT_FOLDER);
        for (File track : tracks()) {
            if (track.getName().toLowerCase().endsWith(".wav") && loadStream(track)) {
                streamed = track;
                break;
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StationServer::serveFile);
        server.createContext("/feed.xml", StationServer::serveFeed);
        server.createContext("/stream", StationServer::serveStream);
        server.createContext("/7.html", StationServer::serveStatus);
        server.start();
        System.out.println("Station on http://127.0.0.1:" + PORT + "/ serving " + folder.getAbsolutePath()
                + (streamed != null ? ", streaming " + streamed.getName() : ", no WAV file to stream"));
    }

    static File[] tracks() {
        File[] files = folder.listFiles(File::isFile);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    static String title(File track) {
        String name = track.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    static int littleEndian(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    static void putLittleEndian(byte[] b, int at, int value) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }

    /** Splits a WAV file into its header (sizes set for an endless stream) and its samples. */
    static boolean loadStream(File track) throws IOException {
        byte[] wav = Files.readAllBytes(track.toPath());
        if (wav.length < 12 || !new String(wav, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                || !new String(wav, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) {
            return false;
        }
        for (int at = 12; at + 8 <= wav.length; at += 8 + ((littleEndian(wav, at + 4) + 1) & ~1)) {
            String id = new String(wav, at, 4, StandardCharsets.US_ASCII);
            int size = littleEndian(wav, at + 4);
            if (id.equals("fmt ")) {
                byteRate = littleEndian(wav, at + 16);
            } else if (id.equals("data") && byteRate > 0) {
                int dataSize = 0x7ffff000;
                streamHeader = Arrays.copyOf(wav, at + 8);
                putLittleEndian(streamHeader, 4, streamHeader.length - 8 + dataSize);
                putLittleEndian(streamHeader, at + 4, dataSize);
                streamSamples = Arrays.copyOfRange(wav, at + 8, Math.min(wav.length, at + 8 + size));
                return streamSamples.length > 0;
            }
        }
        return false;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        for (File track : tracks()) {
            if (track.getName().equals(name)) {
                send(exchange, 200, type(track), Files.readAllBytes(track.toPath()));
                return;
            }
        }
        send(exchange, 404, "text/plain", ("No file " + name + "\n").getBytes(StandardCharsets.UTF_8));
    }

    static String type(File track) {
        String name = track.getName().toLowerCase();
        return name.endsWith(".wav") ? "audio/wav" : name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".ogg") ? "audio/ogg" : "application/octet-stream";
    }

    static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void serveFeed(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "127.0.0.1:" + PORT;
        }
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\"><channel>\n<title>" + xml(folder.getName()) + "</title>\n<link>http://"
                + xml(host) + "/</link>\n<description>The tracks of " + xml(folder.getName())
                + "</description>\n");
        for (File track : tracks()) {
            String url;
            try {
                url = new URI("http", host, "/" + track.getName(), null, null).toASCIIString();
            } catch (java.net.URISyntaxException e) {
                throw new IOException(e);
            }
            feed.append("<item><title>").append(xml(title(track))).append("</title><description>")
                    .append(xml(track.getName())).append("</description><enclosure url=\"").append(xml(url))
                    .append("\" length=\"").append(track.length()).append("\" type=\"").append(type(track))
                    .append("\"/><guid>").append(xml(url)).append("</guid></item>\n");
        }
        feed.append("</channel></rss>\n");
        send(exchange, 200, "application/rss+xml", feed.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The reply is a plain HTTP 200 carrying uncompressed WAV with icy-name and icy-br headers,
     * and no title metadata is ever interleaved, unlike a Shoutcast server, which streams
     * compressed audio such as MP3 or AAC and inserts title blocks when a client sends
     * Icy-MetaData: 1.
     */
    static void serveStream(HttpExchange exchange) throws IOException {
        synchronized (listeners) {
            if (streamed == null || listeners.size() >= MAX_LISTENERS) {
                send(exchange, streamed == null ? 404 : 503, "text/plain",
                        (streamed == null ? "No stream\n" : "Server full\n").getBytes(StandardCharsets.UTF_8));
                return;
            }
            listeners.put(exchange, exchange.getRemoteAddress().getAddress().getHostAddress());
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", title(streamed));
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate()));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(streamHeader);
            // A tenth of a second of samples every tenth of a second, the samples repeated without end.
            int chunk = Math.max(1, byteRate / 10);
            for (int at = 0; ; ) {
                int length = Math.min(chunk, streamSamples.length - at);
                out.write(streamSamples, at, length);
                out.flush();
                at = (at + length) % streamSamples.length;
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException listenerLeft) {
            // the listener closed the connection
        } finally {
            synchronized (listeners) {
                listeners.remove(exchange);
            }
            exchange.close();
        }
    }

    static int bitrate() {
        return byteRate * 8 / 1000;
    }

    static void serveStatus(HttpExchange exchange) throws IOException {
        String line;
        synchronized (listeners) {
            // The title field is the streamed file's name and stays fixed for the whole run,
            // whereas a Shoutcast server reports the title of the song now playing.
            line = listeners.size() + "," + (streamed != null ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS
                    + "," + new HashSet<>(listeners.values()).size() + "," + bitrate() + ","
                    + (streamed != null ? title(streamed) : "");
        }
        send(exchange, 200, "text/html", ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
