/*
 * Reads the tags of a track packaged in the app's assets. doInBackground passes the first
 * descriptor to readTags, and setDataSource points the retriever at that asset's bytes.
 */
package com.mivorio.dev873048.app1064954;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track shipped in the app's assets.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    public AssetInfoTask(com.mivorio.dev873048.app1064954.TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected Boolean doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; any further ones are ignored.
        return readTags(files[0]);
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) {
        // An asset lies inside a larger packaged file, so the retriever needs the start offset and
        // length as well as the descriptor.
        retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    }
}
