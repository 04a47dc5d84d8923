/*
 * Takes the first stream URL, swaps its path for the status page and downloads that page's body
 * into html. It parses the body with ShoutcastInfo and stores the result in info. The task returns
 * true only when the parse succeeds.
 */
package com.mivorio.dev873048.app1064954;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's SHOUTcast status page /7.html.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

    public RemoteInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    public RemoteInfoTask(Downloader.ResultListener listener) {
        super(listener);
    }

    @Override
    protected Boolean doInBackground(String... streamUrls) {
        try {
            URL page = new URL(new URL(streamUrls[0]), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // Servers send the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                // Cancelling stops the read early, and the partial body is still decoded and
                // parsed below.
                while ((n = in.read(buffer)) > 0 && !isCancelled()) {
                    body.write(buffer, 0, n);
                }
                html = body.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Network failures return false without setting errorCode.
            return false;
        }
        ShoutcastInfo parsed = ShoutcastInfo.parse(html);
        if (parsed == null) {
            // A page that downloads but cannot be parsed is marked with its own error code.
            errorCode = -3;
            return false;
        }
        info = parsed;
        return true;
    }
}
