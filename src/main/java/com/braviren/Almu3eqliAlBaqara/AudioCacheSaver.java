/*
 * Runs on the worker thread. It looks up the map registered under the requested name through
 * AudioCacheService.getCacheMap, writes it into the private file of the same name and replaces
 * that file's content. It then broadcasts the outcome along with the name; the foreground
 * notification goes up before any of this.
 */
package com.braviren.Almu3eqliAlBaqara;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app's private file of that name and
 * broadcasts SAVED, or ERROR, or CANCELLED when no map is registered under the name.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService goes to the foreground on the "audio_cache"
     * channel for its run.
     */
    static void showNotification(Service service) {
        // AudioCacheUpdater calls this too, with the same notification id and title.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called first, because a service started with startForegroundService must call
        // startForeground soon after it starts.
        showNotification(this);
        String filename = intent.getStringExtra("com.braviren.Almu3eqliAlBaqara.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        if (cache == null) {
            // Nothing is written when no map is registered, so an existing file under that name is
            // left as it was.
            result = "CANCELLED";
        } else {
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.write(out);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent done = new Intent("com.braviren.Almu3eqliAlBaqara.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.braviren.Almu3eqliAlBaqara.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
