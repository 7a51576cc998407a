/*
 * Answers loopback HTTP requests by path with generated feeds, pages and sine-tone WAVs, or 404
 * otherwise.
 */
package com.mivorio.dev914653.app1066587;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the remote servers the tracks point at, which are not on this machine: a podcast
 * feed (/podcast.xml, RSS 2.0), plain audio files (/audio/NAME.wav, made as tones), a Shoutcast
 * stream (/stream) with its status page (/7.html) and an HTML page (/page.html). It listens on
 * 127.0.0.1 at the port of the system property stubs.port (8907 unless set), the port the track
 * arrays name.
 */
public final class StubServer {

    static final int MAX_LISTENERS = 32;
    private final HttpServer server;
    private int currentListeners;
    private int peakListeners;
    private final Set<String> listenerAddresses = new HashSet<String>();

    private StubServer(HttpServer server) {
        this.server = server;
    }

    public static int port() {
        return Integer.parseInt(System.getProperty("stubs.port", "8907"));
    }

    public static StubServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port()), 0);
        StubServer stub = new StubServer(http);
        http.createContext("/", stub::handle);
        http.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://127.0.0.1:" + port();
        if (path.equals("/podcast.xml")) {
            StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>Stand-in podcast</title>");
            for (int episode = 1; episode <= 2; episode++) {
                feed.append("<item><title>Episode ").append(episode).append("</title><description>Episode ").append(episode)
                        .append(" of the stand-in podcast.</description><enclosure url=\"").append(base).append("/audio/episode_")
                        .append(episode).append(".wav\" type=\"audio/wav\"/></item>");
            }
            send(exchange, 200, "application/rss+xml", feed.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/audio/") && path.endsWith(".wav")) {
            send(exchange, 200, "audio/wav", tone(220 + Math.abs(path.hashCode() % 660), 8000));
        } else if (path.equals("/stream")) {
            synchronized (this) {
                currentListeners++;
                peakListeners = Math.max(peakListeners, currentListeners);
                listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
            }
            try {
                // Unlike a Shoutcast stream, which keeps sending, this sends a fixed two-second
                // WAV and closes, so the listener count falls back once it ends.
                send(exchange, 200, "audio/wav", tone(330, 16000));
            } finally {
                synchronized (this) {
                    currentListeners--;
                }
            }
        } else if (path.equals("/7.html")) {
            // Shoutcast's status page: current listeners, stream status, peak, maximum, unique
            // listeners, bitrate in kbps, song title.
            String status;
            synchronized (this) {
                // Stream status is always 1, bitrate 64 and the title fixed, whatever tone is
                // sent; peak and unique counts never reset while the server runs.
                status = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listenerAddresses.size() + ",64,Stand-in tone";
            }
            send(exchange, 200, "text/html", ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/page.html")) {
            send(exchange, 200, "text/html", "<html><body>Not audio</body></html>".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A WAV file of 8-bit mono samples at 8 kHz: a sine tone of the given frequency. */
    static byte[] tone(int frequency, int samples) {
        byte[] wav = new byte[44 + samples];
        String[] tags = {"RIFF", "WAVE", "fmt ", "data"};
        int[] at = {0, 8, 12, 36};
        for (int t = 0; t < tags.length; t++) {
            System.arraycopy(tags[t].getBytes(StandardCharsets.US_ASCII), 0, wav, at[t], 4);
        }
        int[][] fields = {{4, 36 + samples, 4}, {16, 16, 4}, {20, 1, 2}, {22, 1, 2}, {24, 8000, 4}, {28, 8000, 4}, {32, 1, 2}, {34, 8, 2}, {40, samples, 4}};
        for (int[] field : fields) {
            for (int b = 0; b < field[2]; b++) {
                wav[field[0] + b] = (byte) (field[1] >> (8 * b));
            }
        }
        for (int i = 0; i < samples; i++) {
            wav[44 + i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * frequency * i / 8000.0));
        }
        return wav;
    }
}
