package com.mivorio.dev873048.app1064954;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file.
 */
public class RemoteMetadataTask extends TrackInfoTask<String> {

    public RemoteMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    public RemoteMetadataTask(com.mivorio.dev873048.app1064954.TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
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
}
