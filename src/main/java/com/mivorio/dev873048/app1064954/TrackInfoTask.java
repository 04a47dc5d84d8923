package com.mivorio.dev873048.app1064954;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a track's info in the background and hands it to a listener on the main thread: a
 * {@link TrackInfoListener} gets everything in one call; a {@link Downloader.ResultListener} gets a
 * stream's status or the failure; a {@link com.mivorio.dev873048.app1064954.TrackInfoListener}
 * gets a file's tags.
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

    private final Object listener;
    protected String html;
    protected ShoutcastInfo info = ShoutcastInfo.empty();
    protected TrackInfo tags;
    /** -1 when the server gave no answer, -3 when its answer held no status. */
    protected int errorCode = -1;

    protected TrackInfoTask(Object listener) {
        this.listener = listener;
    }

    /** Points the retriever at the file whose tags the task reads. */
    protected void setDataSource(MediaMetadataRetriever retriever, Params file) {
    }

    /** Reads the file's tags into {@link #tags}; false when it holds no audio. */
    protected boolean readTags(Params file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, file);
            if (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) == null) {
                return false;
            }
            tags = new TrackInfo();
            tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return true;
        } catch (RuntimeException e) {
            return false;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing held any more
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener instanceof TrackInfoListener) {
            ((TrackInfoListener) listener).onTaskComplete(html, info, success, false);
        } else if (listener instanceof Downloader.ResultListener) {
            if (success) {
                ((Downloader.ResultListener) listener).onResult(info);
            } else {
                ((Downloader.ResultListener) listener).onError(html, errorCode);
            }
        } else {
            ((com.mivorio.dev873048.app1064954.TrackInfoListener) listener).onTrackInfo(success ? tags : null);
        }
    }
}
