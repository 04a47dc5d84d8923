package com.mivorio.dev873048.app1064954;

/**
 * Receives the tags AssetInfoTask or RemoteMetadataTask read from a file.
 */
public interface TrackInfoListener {
    /** @param trackInfo the file's tags, or null when they could not be read */
    void onTrackInfo(TrackInfo trackInfo);
}
