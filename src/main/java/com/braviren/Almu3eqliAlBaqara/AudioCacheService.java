/*
 * Keeps an in-memory audio cache map keyed by source URI, starts downloads through FileDownloader,
 * and writes or restores that map through the AudioCacheSaver and AudioCacheLoader services under
 * a chosen cache file name. Four local broadcast receivers, registered in onCreate, take the
 * results of the downloader, saver, loader and updater services; they update item statuses in the
 * current AudioCacheMap, keep a set of pending downloads and a count of active ones, and
 * rebroadcast the outcomes under AudioCache broadcast actions. Each queued download raises the
 * count and the foreground notification. When the count falls back to zero the service saves any
 * unsaved changes and leaves the foreground. A static map keyed by file name holds AudioCacheMap
 * instances: one is stored before each save starts and one is looked up when a load completes,
 * while savingFileName, loadingFileName and pendingFileName keep saves and loads of the same file
 * from overlapping.
 */
package com.braviren.Almu3eqliAlBaqara;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi directly, so a client bound through onBind can call the same queue,
 * delete and lookup operations that onStartCommand reaches through intents.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Source URIs that this instance queued or saw reported as DOWNLOADING and has not yet seen
     * finish. The field is set back to null whenever its last entry is removed, so every reader
     * must test for null first, as isPending does.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once per queued download in showForegroundNotification and lowered once per finished
     * download whose key was pending or whose result named the current file. It is clamped at
     * zero, and reaching zero triggers saveCurrent and stopForeground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Name of the cache file whose map is held in cache; it stays empty until a LOAD_CACHE
     * switches files. Each download request carries this name, so a result naming the same file is
     * treated as belonging to the current map.
     */
    String currentFileName = "";
    /**
     * A load of the file that is being saved when the load is asked for; the saver receiver starts
     * it once that save reports SAVED, CANCELLED or ERROR.
     */
    private String pendingFileName = "";
    /**
     * File currently being written by the saver. startSaver drops a second save of the same name
     * while it is set, and the saver receiver ignores results for any other name.
     */
    private String savingFileName;
    /**
     * File whose load was last started. startLoader uses it to avoid starting the same load twice,
     * and the loader receiver uses it to tell a finished load from a superseded one.
     */
    private String loadingFileName;
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Optional second receiver of status changes, called after the STATUS_CHANGE broadcast
     * whenever it is non-null.
     */
    private StatusListener listener;
    /**
     * hasUnsavedChanges compares this with lastSavedTime: every status change, merge and completed
     * load moves it forward, and only a SAVED result from the saver moves lastSavedTime.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    /**
     * Static, so the maps it holds stay reachable by file name for as long as the process lives,
     * whatever happens to a single service instance; putCacheMap creates it lazily as a
     * ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Given to every AudioCacheMap this service creates or adopts. When the map reports a file
     * deletion, it turns the outcome into a DELETED broadcast or into an ERROR broadcast carrying
     * a localized message that includes the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String filename, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(filename,path);
            } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file,path));
            }
        }
    };

    /**
     * The map every API method works on. It is replaced on a file switch or merge and set to null
     * in onDestroy, which is why each delegate below checks it for null. Its status listener is
     * attached in onCreate, not here.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Stamps lastChangeTime, so the next saveCurrent writes the map. It then broadcasts
     * STATUS_CHANGE with the status name and key before forwarding the change to the optional
     * listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.braviren.Almu3eqliAlBaqara.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.braviren.Almu3eqliAlBaqara.extra.STATUS", status.name());
            intent.putExtra("com.braviren.Almu3eqliAlBaqara.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Handles the five FileDownloader broadcasts. A result counts for the current map when it
     * names the current cache file; otherwise it counts only when the key still has an entry in
     * the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.braviren.Almu3eqliAlBaqara.extra.AUDIO_CACHE_FILENAME");
            // The file name comes from the AUDIO_CACHE_FILENAME extra that queueDownload attached.
            // Example: a download queued while currentFileName was "a" that finishes after a
            // switch to "b" gives cacheValid false.
            boolean cacheValid = (filename != null && filename.equals(currentFileName));
            if ("com.braviren.Almu3eqliAlBaqara.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String source = intent.getStringExtra("com.braviren.Almu3eqliAlBaqara.extra.FROM_URI");
                if (source != null && source.length() > 0 && (cacheValid || cache.hasEntry(source))) {
                    // If the item has already been removed from the cache then we don't update it.
                    String dest = intent.getStringExtra("com.braviren.Almu3eqliAlBaqara.extra.TO_PATH");
                    cache.setStatus(source, CacheItem.CacheStatus.DOWNLOADING);
                    // Recording the key here means its later DOWNLOADED, CANCELLED or ERROR result
                    // will also clear it from the set and lower activeDownloads.
                    addPendingDownload(source);
                    broadcastDownloading(source,dest);
                }
            }
            if ("com.braviren.Almu3eqliAlBaqara.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String source = intent.getStringExtra("com.braviren.Almu3eqliAlBaqara.extra.FROM_URI");
                if (source != null && source.length() > 0) {
                    if (cacheValid || cache.hasEntry(source)) {
                        String dest = intent.getStringExtra("com.braviren.Almu3eqliAlBaqara.extra.TO_PATH");
                        // The finished item is marked retained before its status turns DOWNLOADED,
                        // so listeners reacting to the status change already see it as retained.
                        cache.setRetained(source, true);
                        cache.setStatus(source, CacheItem.CacheStatus.DOWNLOADED);
                        // Fires the PendingIntent supplied with the request only when AUTOPLAY was
                        // set; a PendingIntent that has been cancelled is ignored.
                        boolean autoplay = intent.getBooleanExtra("com.braviren.Almu3eqliAlBaqara.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pending = intent.getParcelableExtra("com.braviren.Almu3eqliAlBaqara.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Evaluated before the key is removed from pendingDownloads, because after
                        // the removal isPending would always be false for this key.
                        boolean fromPendingSet = (cacheValid || isPending(source));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(source);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(source, dest);
                        // Only downloads this instance is tracking lower the count;
                        // stopForeground(true) also removes the progress notification.
                        if (fromPendingSet) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // The result was requested under another cache file, so it is handed to
                    // AudioCacheUpdater as a foreground service with that file name, key and path.
                    // The updater then reports back through the broadcasts handled by
                    // AudioCacheUpdaterReceiver. This branch runs even when the current map also
                    // had an entry for the key.
                    if (!cacheValid) {
                        String dest = intent.getStringExtra("com.braviren.Almu3eqliAlBaqara.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                source != null && !source.isEmpty() &&
                                dest != null && !dest.isEmpty()) {
                            Intent update = new Intent("com.braviren.Almu3eqliAlBaqara.AudioCacheUpdater.action.SET_DOWNLOADED",null,getApplicationContext(),AudioCacheUpdater.class);
                            if (intent != null) {
                                // All original extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                                // copied first, and the three explicit extras below then override
                                // any values with the same names.
                                update.putExtras(intent.getExtras());
                            }
                            update.putExtra("com.braviren.Almu3eqliAlBaqara.extra.AUDIO_CACHE_FILENAME",filename);
                            update.putExtra("com.braviren.Almu3eqliAlBaqara.extra.KEY",source);
                            update.putExtra("com.braviren.Almu3eqliAlBaqara.extra.PATH",dest);
                            ContextCompat.startForegroundService(AudioCacheService.this,update);
                        }
                    }
                }
            }
            if ("com.braviren.Almu3eqliAlBaqara.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String source = intent.getStringExtra("com.braviren.Almu3eqliAlBaqara.extra.FROM_URI");
                if (source != null && source.length() > 0) {
                    if (cacheValid || cache.hasEntry(source)) {
                        // Both byte counts default to 0 when the downloader leaves them out.
                        long progress = intent.getLongExtra("com.braviren.Almu3eqliAlBaqara.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.braviren.Almu3eqliAlBaqara.extra.TOTAL_BYTES", 0);
                        String dest = intent.getStringExtra("com.braviren.Almu3eqliAlBaqara.extra.TO_PATH");
                        // Only the last path segment is shown in the notification: a forward slash
                        // is searched first and a backslash only when none is found. Example:
                        // "/files/audio/abc.mp3" becomes "abc.mp3", while a null path shows as
                        // empty text.
                        if (dest == null) {
                            dest = "";
                        } else {
                            int slash = dest.lastIndexOf('/');
                            if (slash < 0) {
                                slash = dest.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                dest = dest.substring(slash + 1);
                            }
                        }
                        // Uses the same notification id as startForeground, so each progress
                        // update replaces the foreground notification. The byte counts are cast to
                        // int for setProgress.
                        Notification notification = getNotificationBuilder().setContentText(dest).setProgress((int)total, (int)progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.braviren.Almu3eqliAlBaqara.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String source = intent.getStringExtra("com.braviren.Almu3eqliAlBaqara.extra.FROM_URI");
                if (source != null && source.length() > 0) {
                    if (cacheValid || cache.hasEntry(source)) {
                        // The status becomes CANCELLED whenever the entry exists, but the pending
                        // set and the active count change only for tracked keys or results naming
                        // the current file.
                        cache.setStatus(source,CacheItem.CacheStatus.CANCELLED);
                        if (cacheValid || isPending(source)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(source);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.braviren.Almu3eqliAlBaqara.FileDownloader.broadcast.ERROR".equals(action)) {
                String source = intent.getStringExtra("com.braviren.Almu3eqliAlBaqara.extra.FROM_URI");
                if (source != null && source.length() > 0) {
                    if (cacheValid || cache.hasEntry(source)) {
                        cache.setStatus(source,CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.braviren.Almu3eqliAlBaqara.extra.ERROR_MESSAGE");
                        // A non-empty message from the downloader is sent through the one-argument
                        // broadcastErrorMessage, which puts it in the FILE extra; otherwise a bare
                        // ERROR with an empty FILE extra is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (cacheValid || isPending(source)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(source);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes saver results only for the name in savingFileName. Each outcome clears that name and
     * then starts any load that was deferred while the save ran.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.braviren.Almu3eqliAlBaqara.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.braviren.Almu3eqliAlBaqara.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Only SAVED moves lastSavedTime, so after a cancelled or failed save
                    // hasUnsavedChanges stays true and the next saveCurrent tries again.
                    lastSavedTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        // startLoader clears pendingFileName itself when it starts the load; this
                        // reset also covers the case where startLoader skipped the call because
                        // the file was already loading.
                        pendingFileName = "";
                    }
                }
            }
            if ("com.braviren.Almu3eqliAlBaqara.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.braviren.Almu3eqliAlBaqara.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("com.braviren.Almu3eqliAlBaqara.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.braviren.Almu3eqliAlBaqara.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes: a plain restore of the current file, and
     * MERGE_AND_DELETE, where the loaded map is folded together with the current one and its file
     * is then removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.braviren.Almu3eqliAlBaqara.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.braviren.Almu3eqliAlBaqara.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.braviren.Almu3eqliAlBaqara.extra.MERGE_AND_DELETE", false))
                    {
                        // merge this cache into the current one and delete the file once complete
                        if (!filename.equals(currentFileName)) {
                            // The loaded map is taken from the static map by file name; if none is
                            // held there, the merge result is dropped without any broadcast.
                            AudioCacheMap loaded = getCacheMap(filename);
                            if (loaded != null)
                            {
                                // The adopted map must report deletions and status changes to this
                                // service, so both listeners are rewired before it replaces the
                                // current map.
                                loaded.deleteListener = deleteListener;
                                loaded.statusListener = statusListener;
                                if (loaded != cache && cache != null) {
                                    // Entries of the current map are merged into the loaded map,
                                    // which then becomes current and is registered under
                                    // currentFileName, not under its own file name.
                                    loaded.mergeFrom(cache);
                                }
                                cache = loaded;
                                putCacheMap(currentFileName, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted asynchronously by
                                // FileDeleter, and its result is not used.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter task = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onDeleteResult(boolean deleted) {
                                            // the result is ignored
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Writes a notfound_ flag for the merged file and drops its entry
                                // from the static map, so neither the old name nor the old map is
                                // found again.
                                markNotFound(AudioCacheService.this,filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // on completion of restore, switch to the current loaded cache file
                        if (filename.equals(currentFileName)) {
                            // Since filename equals currentFileName, this adopts the map held
                            // under that name and merges the outgoing map into it when the two
                            // differ. If no map is held, a new empty one is registered, and the
                            // loader is not restarted because loadingFileName still equals the
                            // name.
                            switchCurrentFile(filename,true);
                            if (filename.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared last, after the switch, so startLoader inside
                            // switchCurrentFile still sees this file as loading.
                            loadingFileName = "";
                        } else if (filename.equals(loadingFileName)) {
                            // a load superseded by another file ends without switching
                            loadingFileName = "";
                        }
                    }
                }
            }
            if ("com.braviren.Almu3eqliAlBaqara.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.braviren.Almu3eqliAlBaqara.extra.FILENAME");
                // A CANCELLED result is reported only for the file being loaded; a stale cancel
                // for another file is ignored.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            if ("com.braviren.Almu3eqliAlBaqara.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.braviren.Almu3eqliAlBaqara.extra.FILENAME");
                // A missing merge file is only flagged as not found, whatever is loading;
                // markNotFound ignores a null or empty name. A missing plain-load file is reported
                // as an error only when it is the file being loaded.
                if (intent.getBooleanExtra("com.braviren.Almu3eqliAlBaqara.extra.MERGE_AND_DELETE", false))
                {
                    // mark the file to merge as not found
                    markNotFound(AudioCacheService.this,filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            if ("com.braviren.Almu3eqliAlBaqara.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.braviren.Almu3eqliAlBaqara.extra.FILENAME");
                // Errors while loading a file for merging are dropped without any broadcast; only
                // errors for the current plain load are reported.
                if (!intent.getBooleanExtra("com.braviren.Almu3eqliAlBaqara.extra.MERGE_AND_DELETE", false))
                {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Completes downloads handed to AudioCacheUpdater because their result named another cache
     * file. These broadcasts carry the key in the KEY extra rather than FROM_URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.braviren.Almu3eqliAlBaqara.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String source = intent.getStringExtra("com.braviren.Almu3eqliAlBaqara.extra.KEY");
                if (source != null && source.length() > 0) {
                    String dest = intent.getStringExtra("com.braviren.Almu3eqliAlBaqara.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.braviren.Almu3eqliAlBaqara.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pending = intent.getParcelableExtra("com.braviren.Almu3eqliAlBaqara.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The pending set and count change only when this instance still tracks the
                    // key; otherwise the DOWNLOADED broadcast goes out alone.
                    if (isPending(source)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(source);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(source, dest);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(source, dest);
                    }
                }
            }
            if ("com.braviren.Almu3eqliAlBaqara.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String source = intent.getStringExtra("com.braviren.Almu3eqliAlBaqara.extra.KEY");
                // Cancelled or failed updates for keys this instance does not track are ignored,
                // with no broadcast.
                if (source != null && source.length() > 0 && isPending(source)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(source);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
            if ("com.braviren.Almu3eqliAlBaqara.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String source = intent.getStringExtra("com.braviren.Almu3eqliAlBaqara.extra.KEY");
                if (source != null && source.length() > 0 && isPending(source)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(source);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Raises the count before entering the foreground. Every queued download calls this, so
     * repeated calls refresh the same notification id while the count records how many finishes
     * must arrive before stopForeground runs.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification,notification);
    }

    /**
     * Created lazily as an ArraySet, so adding a key both at queue time and again on its
     * DOWNLOADING broadcast keeps one entry.
     */
    private void addPendingDownload(String source) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(source);
    }

    /**
     * Built once and reused for the queue notification and every progress update. The channel id
     * "audio_cache" matches the channel created in onCreate on API 26 and above, and
     * setOnlyAlertOnce keeps progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * False for a null key or while no download is pending, so callers need no null checks of
     * their own.
     */
    final boolean isPending(String filename) {
        return (pendingDownloads != null && filename != null && pendingDownloads.contains(filename));
    }

    /**
     * When no map is held for filename, a fresh empty map becomes current, is registered under
     * that name, and the loader is asked to fill it. Otherwise the held map is adopted; with
     * restoring true the outgoing map is merged into it. With restoring false, as from LOAD_CACHE,
     * the outgoing map is simply replaced.
     */
    final void switchCurrentFile(String filename, boolean restoring) {
        AudioCacheMap previous = getCacheMap(filename);
        if (previous == null) {
            cache = new AudioCacheMap(defaultCacheSize(),deleteListener);
            cache.statusListener = statusListener;
            putCacheMap(filename,cache);
            startLoader(filename);
        } else {
            previous.deleteListener = deleteListener;
            previous.statusListener = statusListener;
            if (restoring && cache != null && previous != cache) {
                previous.mergeFrom(cache);
            }
            cache = previous;
        }
        currentFileName = filename;
    }

    /**
     * Ignores a null or empty name and a repeat request for the file already loading.
     * loadingFileName is set before startService, so the loader receiver can match the result.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFileName)) {
                Intent restore = new Intent(this, AudioCacheLoader.class);
                restore.putExtra("com.braviren.Almu3eqliAlBaqara.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(restore);
                if (filename.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Saves the current map under the given name, which may differ from currentFileName.
     */
    final void saveToCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Registers the map under the file name before starting AudioCacheSaver as a foreground
     * service. A save requested while the same name is still being saved is dropped, not queued.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null && !filename.equals(savingFileName)) {
                Intent save = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename,cache);
                save.putExtra("com.braviren.Almu3eqliAlBaqara.extra.FILENAME", filename);
                savingFileName = filename;
                ContextCompat.startForegroundService(this, save);
            }
        }
    }

    /**
     * Example: a change stamped at 2000 ms after a save stamped at 1500 ms counts as unsaved; a
     * later SAVED stamp clears it.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSavedTime);
    }

    /**
     * Does nothing before a file is chosen, since startSaver ignores the empty currentFileName.
     */
    private void saveCurrent() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName,cache);
        }
    }

    /**
     * Flags are kept in the "AudioCacheService" preferences under the key "notfound_" plus the
     * file name and written asynchronously with apply.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A null map removes the entry for the name, and an empty or null name is ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename,cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any map has been stored, or when no map is held under
     * that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                cache = cacheMaps.get(filename);
            }
        }
        return cache;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind receives a ServiceBinder wrapping this instance, through which clients reach
        // the AudioCacheApi methods.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel exists only on API 26 and above, where notifications need it. It uses low
        // importance, is hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Guarantees a real map rather than the shared EMPTY placeholder before the listener is
        // attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // statusListener is declared after cache, so it was still null when cache was constructed;
        // this line connects the two.
        cache.statusListener = statusListener;
        // Each receiver is registered with LocalBroadcastManager, so only broadcasts sent through
        // it in this process arrive. The null guards stop a second registration.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.braviren.Almu3eqliAlBaqara.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.braviren.Almu3eqliAlBaqara.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.braviren.Almu3eqliAlBaqara.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.braviren.Almu3eqliAlBaqara.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.braviren.Almu3eqliAlBaqara.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.braviren.Almu3eqliAlBaqara.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.braviren.Almu3eqliAlBaqara.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.braviren.Almu3eqliAlBaqara.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting the name with the registration means no stale saving name can block
                // the first save.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.braviren.Almu3eqliAlBaqara.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.braviren.Almu3eqliAlBaqara.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.braviren.Almu3eqliAlBaqara.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.braviren.Almu3eqliAlBaqara.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Same reset for loads, so the first startLoader call is not mistaken for a
                // repeat.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.braviren.Almu3eqliAlBaqara.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.braviren.Almu3eqliAlBaqara.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.braviren.Almu3eqliAlBaqara.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late result changes state during teardown.
        // saveCurrent must then run before cache is set to null, because startSaver skips a null
        // map. Detaching the listeners last keeps a map still held in the static map from calling
        // back into this service.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START_NOT_STICKY means the system will not restart the
     * service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.braviren.Almu3eqliAlBaqara.AudioCache.action.START")) {
            // Do nothing, just started
        } else if (action.equals("com.braviren.Almu3eqliAlBaqara.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.braviren.Almu3eqliAlBaqara.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a change came after the last
            // completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.braviren.Almu3eqliAlBaqara.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveToCache(filename);
            }
        } else if (action.equals("com.braviren.Almu3eqliAlBaqara.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.braviren.Almu3eqliAlBaqara.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // Another file becomes current; a reload of the file being saved waits for the save.
            if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                // Example: with currentFileName "a", LOAD_CACHE for "b" switches without merging.
                // A LOAD_CACHE for "a" while "a" is being saved becomes pendingFileName "a" and
                // starts after SAVED. Any other request for "a" reloads it, unless "a" is already
                // loading.
                switchCurrentFile(filename, false);
            } else if (filename != null && filename.equals(savingFileName)) {
                pendingFileName = filename;
            } else {
                startLoader(filename);
            }
        } else if (action.equals("com.braviren.Almu3eqliAlBaqara.AudioCache.action.SET_ITEM")) {
           // Do nothing
        } else if (action.equals("com.braviren.Almu3eqliAlBaqara.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.braviren.Almu3eqliAlBaqara.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.braviren.Almu3eqliAlBaqara.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.braviren.Almu3eqliAlBaqara.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.braviren.Almu3eqliAlBaqara.extra.AUTOPLAY_INTENT");
            queueDownload(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.braviren.Almu3eqliAlBaqara.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.braviren.Almu3eqliAlBaqara.extra.FROM_URI");
            deleteFromCache(key);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    // AudioCacheApi

    @Override
    public final boolean downloadFile(String source) {
        // A plain download: no overwrite, no autoplay, no PendingIntent.
        return queueDownload(source,false,false,null);
    }

    /**
     * Returns true without a second download when the key is already pending. With overwrite
     * false, a cached entry whose file still exists is marked READY, ALREADY_IN_CACHE is
     * broadcast, and true is returned. It returns false when the network is unavailable, the key
     * is null or empty, or no map is held; otherwise it queues the download and returns true.
     */
    @Override
    public final boolean queueDownload(String source, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(source)) {
            return true;
        }
        if (cache != null && source != null && source.length() > 0) {
            if (!overwrite && cache.isCached(source)) {
                String path = cache.getFilePath(source);
                File file = new File(path);
                if (file.exists()) {
                    cache.setStatus(source,CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(source,path);
                    return true;
                }
            }
            if (!ConnectivityChecker.isAvailable()) {
                return false;
            }
            // The notification is shown and the count raised only once the download will start.
            Notification notification = getNotificationBuilder().setContentText("").build();
            showForegroundNotification(notification);
            cache.setStatus(source,CacheItem.CacheStatus.QUEUED);
            // Creates the cache directory if needed before the downloader writes into it.
            new File(cache.getDirectory()).mkdirs();
            String partialfile = cache.createTempPath(source);
            // The temporary path is recorded in the map before getFilePath is read for TO_PATH
            // below.
            cache.setPath(source,partialfile);
            Intent download = new Intent(this, FileDownloader.class);
            download.putExtra("com.braviren.Almu3eqliAlBaqara.extra.FROM_URI", source);
            download.putExtra("com.braviren.Almu3eqliAlBaqara.extra.TO_PATH", cache.getFilePath(source));
            // Asks for audio content and lists text/html as an unacceptable MIME type.
            download.putExtra("com.braviren.Almu3eqliAlBaqara.extra.ACCEPT_HEADER","audio/*");
            download.putExtra("com.braviren.Almu3eqliAlBaqara.extra.AUTOPLAY",autoplay);
            download.putExtra("com.braviren.Almu3eqliAlBaqara.extra.AUDIO_CACHE_FILENAME",currentFileName);
            download.putExtra("com.braviren.Almu3eqliAlBaqara.extra.TIMESTAMP",System.currentTimeMillis());
            if (autoplayIntent != null) {
                download.putExtra("com.braviren.Almu3eqliAlBaqara.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            download.putExtra("com.braviren.Almu3eqliAlBaqara.extra.OVERWRITE",false);
            ArrayList<String> invalidMimes = new ArrayList<>();
            invalidMimes.add("text/html");
            download.putStringArrayListExtra("com.braviren.Almu3eqliAlBaqara.extra.UNACCEPTABLE_MIME_TYPES", invalidMimes);
            startService(download);
            // The key is added after the service starts, and its DOWNLOADING broadcast adds it
            // again without effect.
            addPendingDownload(source);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true only when a map is held, the key is non-empty and cached, and the network is
     * available; otherwise nothing changes. An existing file is deleted asynchronously, and on
     * success the entry is unretained, set to READY and DELETED is broadcast. A file already
     * missing is only unretained and reset, with no broadcast.
     */
    @Override
    public final boolean deleteFromCache(String source) {
        if (cache != null && source != null && source.length() > 0 && ConnectivityChecker.isAvailable() && cache.isCached(source)) {
            final String path = cache.getFilePath(source);
            if (path != null && path.length() > 0)
            {
                if (new File(path).exists())
                {
                    FileDeleter task = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onDeleteResult(boolean deleted) {
                            if (deleted) {
                                cache.setRetained(source,false);
                                cache.setStatus(source,CacheItem.CacheStatus.READY);
                                broadcastDeleted(source,path);
                            } else {
                                broadcastErrorMessage(source, getString(R.string.unable_to_delete_file,path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    cache.setRetained(source,false);
                    cache.setStatus(source,CacheItem.CacheStatus.READY);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Falls back to CacheItem.empty() when no map is held.
     */
    @Override
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        if (cache != null) {
            return cache.hasEntry(key);
        }
        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    @Override
    public final String getFilePath(String key) {
        // Empty string when no map is held; getPartialPath and getCachePath below follow the same
        // rule.
        if (cache != null) {
            return cache.getFilePath(key);
        }
        return "";
    }

    @Override
    public final String getPartialPath(String key) {
        if (cache != null) {
            return cache.getPartialPath(key);
        }
        return "";
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheStatus status) {
        // Status changes made here go through the map's statusListener, so they are broadcast and
        // mark the map as changed.
        if (cache != null) {
            cache.setStatus(key,status);
        }
    }

    @Override
    public final void setItemSize(String key, int totalbytes) {
        if (cache != null) {
            cache.setSize(key,totalbytes);
        }
    }

    @Override
    public final void setItemRetained(String key, boolean retain) {
        if (cache != null) {
            cache.setRetained(key,retain);
        }
    }

    @Override
    public final void setItemSizeAndStatus(String key, int totalbytes, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setSizeAndStatus(key,totalbytes,status);
        }
    }

    @Override
    public final String getCachePath() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    // Broadcast messages

    final void broadcastDownloading(String source, String dest) {
        // DOWNLOADING, DOWNLOADED, ALREADY_IN_CACHE and DELETED all carry the key as FROM_URI and
        // the file path as TO_PATH.
        Intent intent = new Intent();
        intent.setAction("com.braviren.Almu3eqliAlBaqara.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.braviren.Almu3eqliAlBaqara.extra.FROM_URI", source);
        intent.putExtra("com.braviren.Almu3eqliAlBaqara.extra.TO_PATH", dest);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String source, String dest) {
        Intent intent = new Intent();
        intent.setAction("com.braviren.Almu3eqliAlBaqara.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.braviren.Almu3eqliAlBaqara.extra.FROM_URI", source);
        intent.putExtra("com.braviren.Almu3eqliAlBaqara.extra.TO_PATH", dest);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String source, String dest) {
        Intent intent = new Intent();
        intent.setAction("com.braviren.Almu3eqliAlBaqara.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.braviren.Almu3eqliAlBaqara.extra.FROM_URI", source);
        intent.putExtra("com.braviren.Almu3eqliAlBaqara.extra.TO_PATH", dest);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String source, String dest) {
        Intent intent = new Intent();
        intent.setAction("com.braviren.Almu3eqliAlBaqara.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.braviren.Almu3eqliAlBaqara.extra.FROM_URI", source);
        intent.putExtra("com.braviren.Almu3eqliAlBaqara.extra.TO_PATH", dest);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        // Carries the cache file name as FILENAME; it is used for saver and loader cancels, not
        // for download cancels.
        Intent intent = new Intent();
        intent.setAction("com.braviren.Almu3eqliAlBaqara.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.braviren.Almu3eqliAlBaqara.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.braviren.Almu3eqliAlBaqara.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A bare error carries an empty FILE extra.
        intent.putExtra("com.braviren.Almu3eqliAlBaqara.extra.FILE","");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction("com.braviren.Almu3eqliAlBaqara.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This form puts the message itself in the FILE extra.
        intent.putExtra("com.braviren.Almu3eqliAlBaqara.extra.FILE",message);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.braviren.Almu3eqliAlBaqara.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This form carries the message as ERROR_MESSAGE and the key or file name as FILE.
        intent.putExtra("com.braviren.Almu3eqliAlBaqara.extra.ERROR_MESSAGE",message);
        intent.putExtra("com.braviren.Almu3eqliAlBaqara.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        // Sent after a plain restore and after a merge completes, with the loaded file's name.
        Intent intent = new Intent();
        intent.setAction("com.braviren.Almu3eqliAlBaqara.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.braviren.Almu3eqliAlBaqara.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        // Sent only for a SAVED result whose name matched savingFileName.
        Intent intent = new Intent();
        intent.setAction("com.braviren.Almu3eqliAlBaqara.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.braviren.Almu3eqliAlBaqara.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
}
