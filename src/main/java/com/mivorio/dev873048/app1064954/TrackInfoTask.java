package com.mivorio.dev873048.app1064954;

import android.os.AsyncTask;

/**
 * Fetches a track's info in the background and hands it to a listener on the main thread.
 *
 * @param <Params> what the task reads: a URL or an asset's file descriptor
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Boolean> {

    public interface TrackInfoListener {
        /**
         * @param trackInfoHtml the page the stream server returned, or null
         * @param shoutcast the stream's status, or ShoutcastInfo.empty()
         */
        void onTaskComplete(String trackInfoHtml, ShoutcastInfo shoutcast, boolean success, boolean cancelled);
    }

    private final TrackInfoListener listener;
    protected String html;
    protected ShoutcastInfo info = ShoutcastInfo.empty();

    protected TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onTaskComplete(html, info, success, false);
    }
}
