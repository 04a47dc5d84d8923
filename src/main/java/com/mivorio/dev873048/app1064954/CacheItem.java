package com.mivorio.dev873048.app1064954;

/**
 * One entry of the audio cache map: the item's state, whether its audio file is cached, the
 * file's name inside the cache directory, and a saved size (the pages use it as the saved
 * playback position).
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean cached;
    public String fileName = "";
    public int size;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.cached = cached;
        item.fileName = fileName;
        item.size = size;
        return item;
    }
}
