/*
 * Told of every AudioCacheMap.setStatus call, under the map's lock.
 */
package com.braviren.Almu3eqliAlBaqara;

public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
