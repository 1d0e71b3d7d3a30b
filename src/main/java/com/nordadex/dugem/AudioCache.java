package com.nordadex.dugem;

/**
 * An audio download cache.
 */
public interface AudioCache {

    interface AudioCacheStatusListener {
        /**
         * Reports each state change of the entry stored under key.
         */
        void onStatusChanged(String key, CacheItem.State state);
    }
}
