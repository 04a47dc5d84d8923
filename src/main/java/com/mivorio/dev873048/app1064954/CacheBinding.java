package com.mivorio.dev873048.app1064954;

/**
 * What a page holds of the audio cache service it is bound to, and the listener that hears each
 * status change of a cache item.
 */
public interface CacheBinding {

    interface ItemListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
