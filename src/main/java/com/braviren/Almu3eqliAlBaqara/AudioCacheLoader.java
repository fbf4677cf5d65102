/*
 * Runs each request in turn on the IntentService worker thread. It parses the named private file
 * into a fresh map bounded by AudioCacheService.defaultCacheSize and registers that map through
 * AudioCacheService.putCacheMap. It then reports the outcome by local broadcast, passing the file
 * name and the merge flag back unchanged.
 */
package com.braviren.Almu3eqliAlBaqara;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new map, registers it under that name and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.braviren.Almu3eqliAlBaqara.extra.FILENAME");
        // With no delete listener, evicting an entry still deletes its file but tells no one.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        String result = "LOADED";
        try (InputStream in = openFileInput(filename)) {
            cache.read(in);
            // Reached only after a complete read, so a malformed line throws first and a half-read
            // map is never registered; ERROR is sent instead.
            AudioCacheService.putCacheMap(filename, cache);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent done = new Intent("com.braviren.Almu3eqliAlBaqara.AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.braviren.Almu3eqliAlBaqara.extra.FILENAME", filename);
        done.putExtra("com.braviren.Almu3eqliAlBaqara.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.braviren.Almu3eqliAlBaqara.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
