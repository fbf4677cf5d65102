/*
 * Declares what a client holding the bound service can do. It can start or queue a download of a
 * source, or delete one from the cache. It can also read an entry's state, paths and the cache
 * folder by key, and set an entry's status, size and retained flag.
 */
package com.braviren.Almu3eqliAlBaqara;

import android.app.PendingIntent;

/**
 * What a bound client of AudioCacheService may ask of the cache.
 */
public interface AudioCacheApi
{
    boolean downloadFile(String source);
    boolean queueDownload(String source, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean deleteFromCache(String source);
    CacheItem getItem(String key);
    boolean hasItem(String key);
    boolean isCached(String key);
    String getFilePath(String key);
    String getPartialPath(String key);
    void setItemStatus(String key, CacheItem.CacheStatus status);
    void setItemSize(String key, int totalbytes);
    void setItemRetained(String key, boolean retain);
    void setItemSizeAndStatus(String key, int totalbytes, CacheItem.CacheStatus status);
    String getCachePath();
}
