/*
 * Runs a chosen sequence of intents against the service by hand and prints the results, not
 * asserting anything. Each command's words become one host.send call, and every FROM_URI seen is
 * remembered so that it can be reported once all commands have run.
 */
package com.braviren.Almu3eqliAlBaqara;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start, left out of the normal test run: AudioCacheService under Robolectric is handed the
 * intents of the "intents" property in turn, each an action's last word and NAME=value extras,
 * separated by ';'. It prints what each one ran and broadcast, and at the end each item whose key
 * was given, read through AudioCacheApi.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        host.verbose = true;
        System.out.println("AudioCacheService created; cache folder " + host.api().getCachePath());
        List<String> keys = new ArrayList<>();
        // With no "intents" property, a single START command is sent.
        for (String command : System.getProperty("intents", "START").split(";")) {
            String[] words = command.trim().split("\\s+");
            System.out.println("> " + command.trim());
            for (String word : words) {
                // 9 is the length of "FROM_URI="; a key already seen is skipped, so a URI given
                // twice is reported once, in first-seen order.
                if (word.startsWith("FROM_URI=") && !keys.contains(word.substring(9))) {
                    keys.add(word.substring(9));
                }
            }
            // For "DOWNLOAD FROM_URI=u AUTOPLAY=true" this sends DOWNLOAD with extras FROM_URI=u
            // and AUTOPLAY=true.
            host.send(words[0], Arrays.copyOfRange(words, 1, words.length));
        }
        AudioCacheApi api = host.api();
        for (String key : keys) {
            CacheItem item = api.getItem(key);
            // The item's fields are read only when hasItem is true.
            System.out.println(key + ": " + (api.hasItem(key) ? item.status + ", cached " + api.isCached(key) + ", " + item.path : "not in the cache"));
        }
    }
}
