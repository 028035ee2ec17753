/*
 * Unlike a real Shoutcast v1 server it takes no source: the stream is generated silence, and the
 * song title and listener counts come from its own clock and connections.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the station's streaming server (a Shoutcast v1 server), which cannot be had here.
 * It serves, on localhost:
 * <ul>
 * <li>{@code /stream}: the station's endless live stream, silent MPEG-1 Layer III frames paced at
 * real time; each open connection is a listener;</li>
 * <li>{@code /files/<name>}: the station's audio files ({@link #FILES}), each an ID3v2.3 tag with
 * title, artist, album and year, then a few seconds of silent frames;</li>
 * <li>{@code /7.html}: the Shoutcast v1 status page,
 * {@code CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE},
 * computed from the listeners it has; the stream plays the files in turn, so the song title is
 * "artist - title" of the one playing now.</li>
 * </ul>
 * Run it with {@code java stubs/server/StationServer.java [port]} (port 8000 by default), or in
 * process with {@link #start(int)} and {@link #stop()}.
 */
public final class StationServer {
    public static final int DEFAULT_PORT = 8000;
    /** The most listeners the stream takes at once. */
    public static final int MAX_LISTENERS = 32;
    /** The stream's bitrate in kbit/s. */
    public static final int BITRATE = 128;

    /** The station's files: name, title, artist, album, year, length in seconds. */
    static final String[][] FILES = {
            {"track1.mp3", "Silence, Part One", "The Stand-ins", "Quiet Hours", "2001", "5"},
            {"track2.mp3", "Silence, Part Two", "The Stand-ins", "Quiet Hours", "2001", "4"},
            {"track3.mp3", "Silence, Part Three", "The Stand-ins", "Quiet Hours", "2003", "6"},
    };

    private static final int SAMPLE_RATE = 44100;
    private static final int SAMPLES_PER_FRAME = 1152;
    /** One silent frame: MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono, all side info zero. */
    private static final byte[] FRAME = new byte[144 * BITRATE * 1000 / SAMPLE_RATE];

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0xC4;
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final long startMillis = System.currentTimeMillis();
    /** The address of each open stream connection. */
    private final List<InetAddress> listeners = new ArrayList<>();
    private int peakListeners;

    private StationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/stream", this::stream);
        server.createContext("/files/", this::file);
        server.createContext("/7.html", this::status);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StationServer station = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Station server: http://localhost:" + station.port() + "/stream");
    }

    /** Starts a server on the port (0 for any free one). */
    public static StationServer start(int port) throws IOException {
        return new StationServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Stops the server, closing every connection. */
    public void stop() {
        executor.shutdownNow();
        server.stop(0);
    }

    private void stream(HttpExchange exchange) throws IOException {
        InetAddress client = exchange.getRemoteAddress().getAddress();
        synchronized (listeners) {
            if (listeners.size() >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            listeners.add(client);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            // A real Shoutcast v1 server answers with an "ICY 200 OK" status line and further icy-
            // headers and can send in-stream metadata; this one sends a plain HTTP 200 with a
            // chunked body (length 0), only icy-br, and never any metadata.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            long start = System.currentTimeMillis();
            long sent = 0;
            while (true) {
                long due = (System.currentTimeMillis() - start) * SAMPLE_RATE
                        / (SAMPLES_PER_FRAME * 1000L) + 1;
                for (; sent < due; sent++) {
                    out.write(FRAME);
                }
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left, or the server stops.
        } finally {
            synchronized (listeners) {
                listeners.remove(client);
            }
            exchange.close();
        }
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        for (String[] file : FILES) {
            if (file[0].equals(name)) {
                send(exchange, "audio/mpeg", mp3(file));
                return;
            }
        }
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
    }

    private void status(HttpExchange exchange) throws IOException {
        String body;
        synchronized (listeners) {
            // STREAMSTATUS is always 1 here, while a real server reports 0 when no source is
            // connected.
            body = listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + new HashSet<>(listeners).size() + "," + BITRATE + "," + nowPlaying();
        }
        send(exchange, "text/html; charset=UTF-8", ("<html><meta http-equiv=\"Pragma\" "
                + "content=\"no-cache\"></head><body>" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8));
    }

    /** "artist - title" of the file that the stream, playing the files in turn, is at now. */
    private String nowPlaying() {
        long total = 0;
        for (String[] file : FILES) {
            total += Long.parseLong(file[5]);
        }
        long second = (System.currentTimeMillis() - startMillis) / 1000 % total;
        for (String[] file : FILES) {
            second -= Long.parseLong(file[5]);
            if (second < 0) {
                return file[2] + " - " + file[1];
            }
        }
        throw new IllegalStateException();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** An ID3v2.3 tag with the file's title, artist, album and year, then its silent frames. */
    private static byte[] mp3(String[] file) {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        textFrame(frames, "TIT2", file[1]);
        textFrame(frames, "TPE1", file[2]);
        textFrame(frames, "TALB", file[3]);
        textFrame(frames, "TYER", file[4]);
        int size = frames.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('I');
        out.write('D');
        out.write('3');
        out.write(3);
        out.write(0);
        out.write(0);
        // The tag size is "synchsafe": seven bits a byte.
        out.write(size >> 21 & 0x7F);
        out.write(size >> 14 & 0x7F);
        out.write(size >> 7 & 0x7F);
        out.write(size & 0x7F);
        out.write(frames.toByteArray(), 0, size);
        long count = Long.parseLong(file[5]) * SAMPLE_RATE / SAMPLES_PER_FRAME;
        for (long i = 0; i < count; i++) {
            out.write(FRAME, 0, FRAME.length);
        }
        return out.toByteArray();
    }

    private static void textFrame(ByteArrayOutputStream out, String id, String text) {
        byte[] value = text.getBytes(StandardCharsets.ISO_8859_1);
        int size = value.length + 1;
        out.write(id.getBytes(StandardCharsets.ISO_8859_1), 0, 4);
        out.write(size >> 24);
        out.write(size >> 16 & 0xFF);
        out.write(size >> 8 & 0xFF);
        out.write(size & 0xFF);
        out.write(0);
        out.write(0);
        // Text encoding: ISO-8859-1.
        out.write(0);
        out.write(value, 0, value.length);
    }
}
