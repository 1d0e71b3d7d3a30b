package com.nordadex.dugem;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the downloaded copy of a track (its file name in the cache
 * directory, and whether it is saved and available) and the track's state in the cache and in the
 * player.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum State {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * One instance shared by every missing key. Its fields must never be written, or every such
     * lookup would see the change.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public String fileName = "";
    public State state = State.NONE;
    public boolean saved;
    public boolean available;
    public int progress;

    /**
     * The shared item returned for a key that has no entry. It is only read.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
