/*
 * Keeps the cache entries in an access-ordered LinkedHashMap whose removeEldestEntry enforces the
 * size bound, and turns them into and out of tab-separated file lines. Every setter goes through
 * entry(), so setting any field of an unknown key adds that key, counts it toward the bound and
 * may evict the least recently used entry; the getters never add a key. StatusListener and
 * DeleteListener are both called on the caller's thread while this map's lock is held.
 */
package com.braviren.Almu3eqliAlBaqara;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: at most a given number of entries, kept in access order. One entry more drops
 * the eldest one and deletes its file. The saver reads a map on another thread, so every method
 * is synchronized.
 *
 * The cache files that AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater share hold a line
 * an entry, eldest first: key, path, size, status and retained, separated by tabs.
 */
public class AudioCacheMap
{
    /**
     * Called only for an evicted entry whose path is non-empty and names an existing file, with
     * whether File.delete succeeded.
     */
    public interface DeleteListener
    {
        void onDelete(String key, String path, boolean deleted);
    }

    /**
     * With bound 0 every entry is evicted as it is put: size becomes 1, 1 > 0, and the new entry
     * is itself the eldest.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    StatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // true selects access order: get and put both move a key to the newest end, so even
        // isCached or getItem on a key delays its eviction.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insert of a new key, not when an existing key's value is
                // replaced. With maxSize 3, adding a fourth key makes size 4 and drops one entry.
                if (size() <= maxSize) {
                    return false;
                }
                File file = new File(eldest.getValue().path);
                if (eldest.getValue().path.length() > 0 && file.exists()) {
                    boolean deleted = file.delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDelete(eldest.getKey(), eldest.getValue().path, deleted);
                    }
                }
                return true;
            }
        };
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        entry(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setPath(String key, String path) {
        entry(key).path = path;
    }

    public synchronized void setSize(String key, int size) {
        entry(key).size = size;
    }

    public synchronized void setSizeAndStatus(String key, int size, CacheItem.CacheStatus status) {
        setSize(key, size);
        setStatus(key, status);
    }

    public synchronized void setRetained(String key, boolean retained) {
        entry(key).retained = retained;
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // Cached means retained, whatever the status; an unknown key gives false and is not added.
        return item != null && item.retained;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    /**
     * The path of a download that has not finished yet, else "".
     */
    public synchronized String getPartialPath(String key) {
        CacheItem item = items.get(key);
        if (item != null && (item.status == CacheItem.CacheStatus.QUEUED || item.status == CacheItem.CacheStatus.DOWNLOADING)) {
            return item.path;
        }
        return "";
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Returns the stored object itself, so writing its fields bypasses the setters and the
        // listener; an unknown key gets a new empty item that is not stored.
        return item != null ? item : CacheItem.empty();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Almu3eqliAlBaqara/audio").getAbsolutePath();
    }

    /**
     * A new path in the cache folder with the key's file extension. The file is not created.
     */
    public String createTempPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        return new File(getDirectory(), UUID.randomUUID() + extension).getAbsolutePath();
    }

    /**
     * Copies the other map's entries over this map's own.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        ArrayList<CacheItem> others;
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        for (CacheItem item : others) {
            // The same CacheItem objects are put, so both maps share them afterwards; each put
            // moves its key to the newest end, so eviction drops this map's other entries first.
            items.put(item.key, item);
        }
    }

    synchronized void write(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (CacheItem item : items.values()) {
            writer.write(item.key + "\t" + item.path + "\t" + item.size + "\t" + item.status.name() + "\t" + item.retained + "\n");
        }
        writer.flush();
    }

    synchronized void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // Limit -1 keeps a trailing empty field, so a line ending in a tab still yields five
            // fields.
            String[] fields = line.split("\t", -1);
            if (fields.length != 5) {
                throw new IOException("Not a cache line: " + line);
            }
            CacheItem item = new CacheItem(fields[0]);
            item.path = fields[1];
            try {
                item.size = Integer.parseInt(fields[2]);
                item.status = CacheItem.CacheStatus.valueOf(fields[3]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Not a cache line: " + line, e);
            }
            // Anything but "true", in any case, reads as false, so this field never rejects a
            // line.
            item.retained = Boolean.parseBoolean(fields[4]);
            items.put(item.key, item);
        }
    }
}
