/*
 * Tests the download path of AudioCacheService by driving it through AndroidHost against a local
 * HTTP server that stands in for the network. Each test gets its own server on a free port, which
 * is stopped after the test; the URL of each served name doubles as the cache key read back
 * through AudioCacheApi. The first test follows a good download into the cache. The second walks
 * the branches that end in ERROR, ALREADY_IN_CACHE, or no download at all.
 */
package com.braviren.Almu3eqliAlBaqara;

import static com.braviren.Almu3eqliAlBaqara.AndroidHost.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
    /**
     * The body served for every *.mp3 path, compared byte for byte with the cached file.
     */
    static final byte[] AUDIO = "ID3 audio bytes".getBytes();
    /**
     * Started in a field initializer, so every test instance runs its own server.
     */
    private final HttpServer server = serve();
    private final AndroidHost host = new AndroidHost();
    private final AudioCacheApi api = host.api();

    /** Serves AUDIO as audio/mpeg for *.mp3, a text/html page for *.html, and 404 for missing*. */
    static HttpServer serve() {
        try {
            // Port 0 lets the system pick a free port; url() reads it back from getAddress().
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                byte[] body = path.endsWith(".mp3") ? AUDIO : "<html></html>".getBytes();
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
                // A /missing path still gets the audio/mpeg type but a 404, so that case fails on
                // status alone, while page.html fails on its type with a 200.
                exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            return server;
        } catch (java.io.IOException e) {
            // A field initializer cannot throw a checked exception, so the IOException is wrapped.
            throw new IllegalStateException(e);
        }
    }

    static String url(HttpServer server, String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @After
    public void stop() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void downloadFetchesIntoTheCache() throws Exception {
        String key = url(server, "a.mp3");
        // Extras are given as NAME=value strings after the action's last word.
        host.send("DOWNLOAD", "FROM_URI=" + key, "AUTOPLAY=true", "AUTOPLAY_INTENT=play");
        assertEquals(Collections.singletonList("FileDownloader"), host.ran);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(api.getFilePath(key)).toPath()));
        assertTrue(api.getFilePath(key).endsWith(".mp3"));
        assertTrue(api.isCached(key));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, api.getItem(key).status);
        assertEquals(key, host.last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The AUTOPLAY_INTENT value comes back as the action of the first app broadcast.
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void downloadBranches() throws Exception {
        // an unacceptable type and a server error end in ERROR, and no file is left
        for (String name : Arrays.asList("page.html", "missing.mp3")) {
            host.send("DOWNLOAD", "FROM_URI=" + url(server, name));
            assertEquals(CacheItem.CacheStatus.ERROR, api.getItem(url(server, name)).status);
            assertFalse(new File(api.getFilePath(url(server, name))).exists());
            assertNotNull(host.last("ERROR"));
            // Clearing broadcasts keeps the next pass's last("ERROR") from finding this pass's
            // one.
            host.broadcasts.clear();
        }

        // already cached with its file: ALREADY_IN_CACHE, and nothing starts
        host.send("DOWNLOAD", "FROM_URI=" + url(server, "a.mp3"));
        // The list is cleared only once, so the check that nothing ran also covers this repeat
        // send.
        host.ran.clear();
        host.send("DOWNLOAD", "FROM_URI=" + url(server, "a.mp3"));
        assertNotNull(host.last("ALREADY_IN_CACHE"));

        // an empty FROM_URI, and no connectivity: nothing starts
        host.send("DOWNLOAD", "FROM_URI=");
        ConnectivityManager manager = host.app.getSystemService(ConnectivityManager.class);
        // The connected state is kept so that it can be restored once the offline send is done.
        NetworkInfo connected = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Lets the connectivity broadcast be handled before the download is sent.
        host.settle();
        host.send("DOWNLOAD", "FROM_URI=" + url(server, "b.mp3"));
        shadowOf(manager).setActiveNetworkInfo(connected);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.settle();
        assertTrue(host.ran.isEmpty());
        // The offline request never even creates a cache item.
        assertFalse(api.hasItem(url(server, "b.mp3")));
        assertTrue(ConnectivityChecker.isAvailable());
        // none of these holds the foreground, so the next download to end leaves it
        assertNull(shadowOf(host.service).getLastForegroundNotification());
    }
}
