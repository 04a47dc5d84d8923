/*
 * Reads a remote file's tags through the superclass's readTags, using the first URL only. The
 * override below makes the retriever fetch that URL over the network.
 */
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
        return readTags(urls[0]);
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, String url) {
        // The map holds the request headers, and an empty map adds none.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
