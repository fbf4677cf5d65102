/*
 * Each test drives AudioCacheService through AndroidHost and checks the recorded broadcasts, the
 * services that ran, the bound API and the app's private files. The helper services really run,
 * and the last test downloads from a local HTTP server. Each test therefore covers the path from
 * action to file and back.
 */
package com.braviren.Almu3eqliAlBaqara;

import static com.braviren.Almu3eqliAlBaqara.AndroidHost.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;

/** Saving, loading and merging cache files, and recording a download in a file no longer current. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest
{
    private final AndroidHost host = new AndroidHost();
    private final AudioCacheApi api = host.api();

    @Test
    public void saveThenLoad() throws Exception {
        api.setItemSizeAndStatus("key", 7, CacheItem.CacheStatus.DOWNLOADED);
        // The path is set on the service's map directly, as AudioCacheApi has no path setter.
        host.service.cache.setPath("key", "/audio/key.mp3");
        api.setItemRetained("key", true);
        host.send("SAVE_CACHE", "FILENAME=saved");
        assertEquals("saved", host.last("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // With no map registered under saved, the load has to read the file, as the loader in ran
        // then shows.
        AudioCacheService.putCacheMap("saved", null);
        host.send("LOAD_CACHE", "FILENAME=saved");
        assertEquals(Arrays.asList("AudioCacheSaver", "AudioCacheLoader"), host.ran);
        assertEquals("saved", host.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("/audio/key.mp3", api.getFilePath("key"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, api.getItem("key").status);
        assertEquals(7, api.getItem("key").size);
        assertTrue(api.isCached("key"));

        // a load superseded by another file does not block a later reload of that file
        host.send("SAVE_CACHE", "FILENAME=copy");
        AudioCacheService.putCacheMap("copy", null);
        // Both loads are delivered before any helper runs, so the copy load is superseded by the
        // saved one while its loader is still pending.
        host.deliver(host.intent("LOAD_CACHE", "FILENAME=copy"));
        host.deliver(host.intent("LOAD_CACHE", "FILENAME=saved"));
        host.settle();
        host.send("LOAD_CACHE", "FILENAME=copy");
        host.ran.clear();
        // LOAD_CACHE without FILENAME reloads the current file, copy, with a single loader run.
        host.send("LOAD_CACHE");
        assertEquals(Collections.singletonList("AudioCacheLoader"), host.ran);
        assertEquals("copy", host.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void mergeJoinsAFileIntoTheCurrentOne() throws Exception {
        try (OutputStream out = host.app.openFileOutput("other", Context.MODE_PRIVATE)) {
            // One line in the cache file format: key, empty path, size 0, READY, not retained.
            out.write("from-other\t\t0\tREADY\tfalse\n".getBytes());
        }
        host.send("LOAD_CACHE", "FILENAME=current");
        api.setItemStatus("from-current", CacheItem.CacheStatus.READY);
        // Started straight at AudioCacheLoader with MERGE_AND_DELETE set. The assertions below
        // show the entries merged into the live map, which stays registered as current, and the
        // merged file removed.
        Intent merge = new Intent(host.app, AudioCacheLoader.class);
        merge.putExtra(EXTRA + "FILENAME", "other");
        merge.putExtra(EXTRA + "MERGE_AND_DELETE", true);
        host.app.startService(merge);
        host.settle();
        assertTrue(api.hasItem("from-other") && api.hasItem("from-current"));
        assertEquals(host.service.cache, AudioCacheService.getCacheMap("current"));
        assertFalse(host.app.getFileStreamPath("other").exists());
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_other", false));
        assertEquals("other", host.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void loadOfAMissingFileAndSaveOnlyIfChanged() throws Exception {
        host.send("LOAD_CACHE", "FILENAME=missing");
        // A missing file gives an ERROR broadcast, yet its name still becomes current.
        assertNotNull(host.last("ERROR"));
        assertEquals("missing", host.service.currentFileName);

        host.send("SAVE_CACHE", "ONLY_IF_CHANGED=true");
        // Nothing changed since the load, so no AudioCacheSaver ran.
        assertEquals(Collections.singletonList("AudioCacheLoader"), host.ran);
        api.setItemStatus("key", CacheItem.CacheStatus.READY);
        // One status change makes the saver run, and without FILENAME it writes the current file.
        host.send("SAVE_CACHE", "ONLY_IF_CHANGED=true");
        assertEquals("missing", host.last("SAVED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void aDownloadForAFileNoLongerCurrentIsRecordedThere() throws Exception {
        HttpServer server = FileDownloaderTest.serve();
        String key = FileDownloaderTest.url(server, "a.mp3");
        host.send("LOAD_CACHE", "FILENAME=first");
        // Not settled, so the download is still pending when the next load makes second current.
        host.deliver(host.intent("DOWNLOAD", "FROM_URI=" + key));
        host.send("LOAD_CACHE", "FILENAME=second");
        server.stop(0);
        // The finished download went through AudioCacheUpdater into first, while the live map, now
        // second's, never got the key.
        assertTrue(host.ran.contains("AudioCacheUpdater"));
        assertEquals(key, host.last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        AudioCacheMap first = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (InputStream in = host.app.openFileInput("first")) {
            first.read(in);
        }
        assertTrue(first.isCached(key));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, first.getItem(key).status);
        assertFalse(api.hasItem(key));
    }
}
