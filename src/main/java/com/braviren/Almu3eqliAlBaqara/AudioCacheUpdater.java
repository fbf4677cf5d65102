/*
 * Works on the map registered under the file name if there is one, otherwise on a map read from
 * that private file. When a map is registered, the change lands in that live map as well. It marks
 * the key as a retained, finished download, writes the whole map back over the file, and
 * broadcasts the key with the outcome.
 */
package com.braviren.Almu3eqliAlBaqara;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is no longer current: KEY gets PATH, is
 * retained and DOWNLOADED in AUDIO_CACHE_FILENAME, and SAVED (or ERROR) is broadcast.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.showNotification(this);
        String filename = intent.getStringExtra("com.braviren.Almu3eqliAlBaqara.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.braviren.Almu3eqliAlBaqara.extra.KEY");
        String path = intent.getStringExtra("com.braviren.Almu3eqliAlBaqara.extra.PATH");
        Intent done;
        try {
            AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
            if (cache == null) {
                // A file that does not exist yet starts as an empty map, so the write below
                // creates it with this one entry.
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (getFileStreamPath(filename).exists()) {
                    try (InputStream in = openFileInput(filename)) {
                        cache.read(in);
                    }
                }
            }
            // Each setter adds the key if missing, which may evict the eldest entry and delete its
            // file; a freshly built map has no delete listener to report that.
            cache.setPath(key, path);
            cache.setRetained(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // Replaces the file's whole content with the map, eldest entry first.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.write(out);
            }
            done = new Intent("com.braviren.Almu3eqliAlBaqara.AudioCacheUpdater.broadcast.SAVED");
            done.putExtra("com.braviren.Almu3eqliAlBaqara.extra.PATH", path);
            // AUTOPLAY and AUTOPLAY_INTENT are passed on only on success; ERROR carries KEY alone.
            done.putExtra("com.braviren.Almu3eqliAlBaqara.extra.AUTOPLAY", intent.getBooleanExtra("com.braviren.Almu3eqliAlBaqara.extra.AUTOPLAY", false));
            done.putExtra("com.braviren.Almu3eqliAlBaqara.extra.AUTOPLAY_INTENT", (PendingIntent)intent.getParcelableExtra("com.braviren.Almu3eqliAlBaqara.extra.AUTOPLAY_INTENT"));
        } catch (IOException e) {
            done = new Intent("com.braviren.Almu3eqliAlBaqara.AudioCacheUpdater.broadcast.ERROR");
        }
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.braviren.Almu3eqliAlBaqara.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
