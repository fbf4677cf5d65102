/*
 * Tests the service's own handling, each with a fresh AndroidHost: the notification channel on
 * START, status broadcasts for API writes, DELETE of cached files, and eviction past the cache
 * size.
 */
package com.braviren.Almu3eqliAlBaqara;

import static com.braviren.Almu3eqliAlBaqara.AndroidHost.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private final AndroidHost host = new AndroidHost();
    private final AudioCacheApi api = host.api();

    /**
     * Creates an empty real file in the cache directory and records it as a retained entry that
     * points at it.
     */
    private File cachedFile(String key) throws Exception {
        File file = new File(host.app.getCacheDir(), key);
        assertTrue(file.createNewFile());
        host.service.cache.setPath(key, file.getPath());
        api.setItemRetained(key, true);
        return file;
    }

    @Test
    public void startCreatesTheChannel() throws Exception {
        host.send("START");
        assertNotNull(host.app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
    }

    @Test
    public void boundClientSetsAndReadsAnItem() throws Exception {
        api.setItemSizeAndStatus("key", 42, CacheItem.CacheStatus.QUEUED);
        // The status broadcast reaches the recorder only when the main looper runs.
        host.settle();
        assertTrue(api.hasItem("key"));
        assertEquals(42, api.getItem("key").size);
        assertEquals(CacheItem.CacheStatus.QUEUED, api.getItem("key").status);
        assertEquals("QUEUED", host.last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertEquals("key", host.last("STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void deleteRemovesACachedFile() throws Exception {
        File file = cachedFile("a.mp3");
        host.send("DELETE", "FROM_URI=a.mp3");
        assertFalse(file.exists());
        assertEquals(file.getPath(), host.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(api.isCached("a.mp3"));
        // The entry stays after deletion, back to READY and no longer retained.
        assertEquals(CacheItem.CacheStatus.READY, api.getItem("a.mp3").status);

        // a key that is not cached: nothing happens
        int count = host.broadcasts.size();
        host.send("DELETE", "FROM_URI=a.mp3");
        // DELETE of a key that is not cached sends no broadcast.
        assertEquals(count, host.broadcasts.size());

        // a file that cannot be deleted (a folder with a file in it): ERROR naming the path
        File folder = cachedFile("folder");
        // File.delete fails on a non-empty directory, so the service's delete fails too.
        assertTrue(folder.delete() && folder.mkdir() && new File(folder, "inside").createNewFile());
        host.send("DELETE", "FROM_URI=folder");
        assertEquals("Unable to delete " + folder.getPath(), host.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // A failed delete leaves the entry retained.
        assertTrue(api.isCached("folder"));
    }

    @Test
    public void theEldestEntryGoesPastTheSize() throws Exception {
        File file = cachedFile("eldest");
        // After eldest, defaultCacheSize new keys exceed the bound by one, so eldest, the least
        // recently used, is evicted and its file deleted.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            api.setItemSize("key" + i, i);
        }
        host.settle();
        assertFalse(api.hasItem("eldest"));
        assertFalse(file.exists());
        // The eviction is reported as a DELETED broadcast with the file path in TO_PATH.
        assertEquals(file.getPath(), host.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }
}
