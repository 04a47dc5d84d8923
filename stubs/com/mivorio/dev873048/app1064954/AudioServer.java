/*
 * Stand-in for the app's outside audio server (not rebuilt here): a small HTTP server on
 * 127.0.0.1 that serves the files of one folder with Content-Length and Range, a live MP3 stream
 * at /stream (the folder's stream*.mp3 in a loop that runs from the server's start, like a radio
 * station's) with a SHOUTcast-style status line at /7.html computed from what it streams, and the
 * lists the pages expand (.m3u files of that folder). Its port is the setting "audio.server.port"
 * (default 8765), the port the app's track arrays name. A query "?rate=N" sends at most N bytes a
 * second. Run: java ... AudioServer [folder] [port].
 */
package com.mivorio.dev873048.app1064954;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Accepts connections in a loop in run, handing each socket to its own daemon thread, where serve
 * reads the request line and any Range header and sends the path to the live stream, the status
 * line or a file of the folder. The listener counters are shared between threads: stream raises
 * the current, unique and peak counts as a listener joins and lowers the current count when it
 * leaves, and the status line reads them. Both the stream and the status line work out the song on
 * air from the time since the server was built, so they agree without shared playback state.
 */
public class AudioServer implements Runnable {
    public static final int DEFAULT_PORT = 8765;
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 32;

    private final File folder;
    private final ServerSocket socket;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final AtomicInteger uniqueListeners = new AtomicInteger();
    private final long startTime = System.currentTimeMillis();

    public AudioServer(File folder, int port) throws IOException {
        this.folder = folder;
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        socket.setReuseAddress(true);
    }

    /** The port from the setting "audio.server.port". */
    public static int port() {
        return Integer.getInteger("audio.server.port", DEFAULT_PORT);
    }

    /** Starts a server on a daemon thread, waiting up to a minute while another holds the port. */
    public static AudioServer start(File folder) throws IOException {
        AudioServer server = null;
        for (int i = 0; server == null; i++) {
            try {
                server = new AudioServer(folder, port());
            } catch (java.net.BindException e) {
                if (i == 600) {
                    throw e;
                }
                pause(100);
            }
        }
        Thread thread = new Thread(server, "AudioServer");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public void stop() throws IOException {
        socket.close();
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "stubs/audio-server");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : port();
        new AudioServer(folder, port).run();
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }, "AudioServer-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String request = readLine(in);
            String range = null;
            String line;
            while ((line = readLine(in)) != null && line.length() > 0) {
                if (line.toLowerCase(Locale.ROOT).startsWith("range:")) {
                    range = line.substring(6).trim();
                }
            }
            String[] parts = request == null ? new String[0] : request.split(" ");
            if (parts.length < 2) {
                return;
            }
            String path = parts[1];
            int rate = 0;
            int query = path.indexOf('?');
            if (query >= 0) {
                String q = path.substring(query + 1);
                if (q.startsWith("rate=")) {
                    rate = Integer.parseInt(q.substring(5));
                }
                path = path.substring(0, query);
            }
            if (path.equals("/stream")) {
                stream(out);
            } else if (path.equals("/7.html")) {
                String body = "<html><body>" + listeners.get() + ",1," + peakListeners.get() + "," + MAX_LISTENERS + ","
                        + uniqueListeners.get() + "," + BITRATE + "," + title(songs().get(currentSong())) + "</body></html>";
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                head(out, "200 OK", "text/html", bytes.length, null);
                out.write(bytes);
            } else {
                file(out, new File(folder, path.substring(1)), range, rate);
            }
            out.flush();
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    private void file(OutputStream out, File file, String range, int rate) throws IOException {
        if (!file.isFile() || file.getName().startsWith(".")) {
            byte[] body = "not found".getBytes(StandardCharsets.UTF_8);
            head(out, "404 Not Found", "text/plain", body.length, null);
            out.write(body);
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        String status = "200 OK";
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            start = Long.parseLong(bounds[0]);
            if (bounds.length > 1 && bounds[1].length() > 0) {
                end = Math.min(end, Long.parseLong(bounds[1]));
            }
            status = "206 Partial Content";
        }
        head(out, status, contentType(file.getName()), end - start + 1,
                status.startsWith("206") ? "Content-Range: bytes " + start + "-" + end + "/" + length : null);
        RandomAccessFile data = new RandomAccessFile(file, "r");
        try {
            data.seek(start);
            byte[] buffer = new byte[rate > 0 ? Math.max(1, rate / 10) : 8192];
            long left = end - start + 1;
            while (left > 0) {
                int n = data.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                left -= n;
                if (rate > 0) {
                    out.flush();
                    pause(100);
                }
            }
        } finally {
            data.close();
        }
    }

    /** The songs the stream plays, in order. */
    private java.util.List<File> songs() {
        java.util.List<File> list = new java.util.ArrayList<File>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File song : files) {
                if (song.getName().startsWith("stream") && song.getName().endsWith(".mp3")) {
                    list.add(song);
                }
            }
        }
        java.util.Collections.sort(list);
        return list;
    }

    private static String title(File song) {
        return song.getName().replace(".mp3", "");
    }

    /** The index of the song on air now: each song takes its length in bytes at the bit rate. */
    private int currentSong() {
        java.util.List<File> list = songs();
        long total = 0;
        for (File song : list) {
            total += song.length();
        }
        long position = (System.currentTimeMillis() - startTime) * BITRATE * 1024 / 8 / 1000 % total;
        int i = 0;
        while (position >= list.get(i).length()) {
            position -= list.get(i).length();
            i++;
        }
        return i;
    }

    /** An endless MP3 stream of the songs from the one on air now. */
    private void stream(OutputStream out) throws IOException {
        java.util.List<File> list = songs();
        String header = "HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Mivorio Radio\r\nicy-br: " + BITRATE + "\r\n\r\n";
        // Counted before the answer, so a listener that has its headers is on the status line.
        int now = listeners.incrementAndGet();
        uniqueListeners.incrementAndGet();
        synchronized (peakListeners) {
            if (now > peakListeners.get()) {
                peakListeners.set(now);
            }
        }
        try {
            out.write(header.getBytes(StandardCharsets.US_ASCII));
            byte[] buffer = new byte[BITRATE * 1024 / 8 / 4];
            for (int i = currentSong(); ; i = (i + 1) % list.size()) {
                InputStream in = new FileInputStream(list.get(i));
                try {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        out.flush();
                        pause(250);
                    }
                } finally {
                    in.close();
                }
            }
        } catch (SocketException e) {
            // the listener left
        } finally {
            listeners.decrementAndGet();
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".html")) {
            return "text/html";
        } else if (name.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        }
        return "application/octet-stream";
    }

    private static void head(OutputStream out, String status, String type, long length, String extra) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + length
                + "\r\nAccept-Ranges: bytes\r\nConnection: close\r\n" + (extra != null ? extra + "\r\n" : "") + "\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return c < 0 && line.length() == 0 ? null : line.toString();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
