/*
 * Handles one request at a time on its worker thread. It opens the connection, turns away error
 * statuses and unwanted content types before the destination is touched, and then copies the body
 * to the file with one broadcast per chunk. Every broadcast comes from result, so receivers can
 * match it to its request by the copied extras. The connection is disconnected in every case, and
 * any IOException deletes the destination path before ERROR goes out.
 */
package com.braviren.Almu3eqliAlBaqara;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH and reports DOWNLOADING, PROGRESS, DOWNLOADED or ERROR by local
 * broadcast. Each broadcast carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME as received.
 */
public class FileDownloader extends IntentService
{
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String source = intent.getStringExtra("com.braviren.Almu3eqliAlBaqara.extra.FROM_URI");
        String dest = intent.getStringExtra("com.braviren.Almu3eqliAlBaqara.extra.TO_PATH");
        // Matched against the lower-cased media type with its parameters removed, so entries must
        // be lower-case; without this extra every type passes.
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.braviren.Almu3eqliAlBaqara.extra.UNACCEPTABLE_MIME_TYPES");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(source).openConnection();
            String accept = intent.getStringExtra("com.braviren.Almu3eqliAlBaqara.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // getResponseCode sends the request; a status of 400 or more ends it with ERROR, and
            // no file is created.
            if (code >= 400) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            // For example "Audio/MPEG; charset=x" is checked as "audio/mpeg"; a response with no
            // Content-Type passes.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, "Unacceptable content type " + type);
                return;
            }
            // -1 when the length is unknown, and passed on unchanged in TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            LocalBroadcastManager.getInstance(this).sendBroadcast(result("DOWNLOADING", intent));
            // FileOutputStream creates or truncates dest; a missing parent directory throws into
            // the IOException branch.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[8192];
                long progress = 0;
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // After chunks of 8192 and 1808 bytes, the two PROGRESS broadcasts carry 8192
                    // and then 10000.
                    Intent update = result("PROGRESS", intent);
                    update.putExtra("com.braviren.Almu3eqliAlBaqara.extra.PROGRESS_BYTES", progress);
                    update.putExtra("com.braviren.Almu3eqliAlBaqara.extra.TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(update);
                }
            }
            // Sent only after both streams closed without error, so the file is complete when
            // receivers see it.
            Intent downloaded = result("DOWNLOADED", intent);
            downloaded.putExtra("com.braviren.Almu3eqliAlBaqara.extra.AUTOPLAY", intent.getBooleanExtra("com.braviren.Almu3eqliAlBaqara.extra.AUTOPLAY", false));
            downloaded.putExtra("com.braviren.Almu3eqliAlBaqara.extra.AUTOPLAY_INTENT", (PendingIntent)intent.getParcelableExtra("com.braviren.Almu3eqliAlBaqara.extra.AUTOPLAY_INTENT"));
            LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
        } catch (IOException e) {
            new File(dest).delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent result(String name, Intent request) {
        Intent intent = new Intent("com.braviren.Almu3eqliAlBaqara.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.braviren.Almu3eqliAlBaqara.extra.FROM_URI", request.getStringExtra("com.braviren.Almu3eqliAlBaqara.extra.FROM_URI"));
        intent.putExtra("com.braviren.Almu3eqliAlBaqara.extra.TO_PATH", request.getStringExtra("com.braviren.Almu3eqliAlBaqara.extra.TO_PATH"));
        // Extras absent from the request are copied as null.
        intent.putExtra("com.braviren.Almu3eqliAlBaqara.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.braviren.Almu3eqliAlBaqara.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = result("ERROR", request);
        // The message is, for example, "HTTP 404 Not Found" for a status, or the exception's text.
        intent.putExtra("com.braviren.Almu3eqliAlBaqara.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
