package com.mivorio.dev873048.app1064954;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HttpURLConnection. The body goes to a ".part" file beside the
 * target, which is renamed to the target only once the whole body has arrived; on a stop or a
 * failure it is deleted, so no partial file is left behind.
 */
public final class Downloader {

    public interface ProgressCallback {
        /** Called after each read with the bytes so far; returns true to stop the download. */
        boolean onProgress(long progressBytes);

        /** Called once the length of the body is known. */
        void setTotalBytes(long totalBytes);

        /** The size of the read buffer. */
        int getBufferSize();
    }

    /** Receives a stream server's status from RemoteInfoTask. */
    public interface ResultListener {
        void onResult(ShoutcastInfo result);

        /**
         * @param html what the server answered, or null
         * @param code -1 when the server gave no answer, -3 when its answer held no status
         */
        void onError(String html, int code);
    }

    private Downloader() {
    }

    /**
     * Sends the accept header, refuses an answer other than 200 or one whose Content-Type is in
     * unacceptableMimeTypes, and writes the body to toFile unless the callback stops it first.
     */
    public static void download(String url, File toFile, String accept, Collection<String> unacceptableMimeTypes,
            ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        File partFile = new File(toFile.getPath() + ".part");
        boolean complete = false;
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type + ": " + url);
            }
            long total = connection.getContentLength();
            if (total >= 0) {
                callback.setTotalBytes(total);
            }

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[callback.getBufferSize()];
                long progress = 0;
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    progress += n;
                    if (callback.onProgress(progress)) {
                        return;
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (!partFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile);
            }
            complete = true;
        } finally {
            if (!complete) {
                partFile.delete();
            }
            connection.disconnect();
        }
    }
}
