/*
 * A mutable record that AudioCacheMap fills field by field; only the key is final. A new item is
 * READY, with an empty path, size 0 and not retained.
 */
package com.braviren.Almu3eqliAlBaqara;

/**
 * One entry of an AudioCacheMap. A retained entry is a finished download that is kept.
 */
public class CacheItem
{
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String key;
    public String path = "";
    public int size;
    public CacheStatus status = CacheStatus.READY;
    public boolean retained;

    CacheItem(String key) {
        this.key = key;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
