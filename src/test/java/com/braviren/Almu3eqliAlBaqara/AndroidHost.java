/*
 * The constructor resets the process-wide LocalBroadcastManager, makes AsyncTasks run inline,
 * creates the service and starts recording AudioCache broadcasts. A test then calls send, or
 * deliver followed by settle. settle drains the main looper and the queue of started services,
 * handing intents for AudioCacheService back to the one instance and running every other service
 * to its end, until nothing new is started. The tests read the recorded broadcasts and the names
 * of the services that ran.
 */
package com.braviren.Almu3eqliAlBaqara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Plays Android's part for AudioCacheService under Robolectric, for the tests and the start: it
 * creates the service and hands it intents, runs each service that is started as Android would
 * (an IntentService on its own thread), and delivers the local broadcasts, keeping AudioCache's.
 */
class AndroidHost
{
    static final String EXTRA = "com.braviren.Almu3eqliAlBaqara.extra.";
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioCacheService> controller;
    final AudioCacheService service;
    /**
     * Every recorded broadcast in arrival order. The list is never cleared, so a test compares
     * sizes to see whether anything new came.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    final List<String> ran = new ArrayList<>();
    boolean verbose;
    /**
     * Grows with each deliver so every start command gets its own id.
     */
    private int startId;

    AndroidHost() {
        // Each test is a new process on Android, so no LocalBroadcastManager outlives it.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // An AsyncTask's background work runs at once; its result still reaches the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter();
        // Only AudioCache actions are recorded: FileDownloader, AudioCacheLoader and the other
        // helpers broadcast under their own prefixes.
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "CANCELLED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction("com.braviren.Almu3eqliAlBaqara.AudioCache.broadcast." + name);
        }
        // Needed because the broadcasts add CATEGORY_DEFAULT, and a filter lacking an intent's
        // category does not match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (verbose) {
                    System.out.println("  " + describe(intent));
                }
            }
        }, filter);
    }

    /**
     * An AudioCacheService intent from an action's last word and NAME=value extras: true and
     * false are booleans, AUTOPLAY_INTENT names the action of a broadcast PendingIntent.
     */
    Intent intent(String action, String... extras) {
        Intent intent = new Intent("com.braviren.Almu3eqliAlBaqara.AudioCache.action." + action, null, app, AudioCacheService.class);
        for (String extra : extras) {
            String name = extra.substring(0, extra.indexOf('='));
            String value = extra.substring(name.length() + 1);
            if (name.equals("AUTOPLAY_INTENT")) {
                intent.putExtra(EXTRA + name, PendingIntent.getBroadcast(app, 0, new Intent(value), PendingIntent.FLAG_IMMUTABLE));
            } else if (value.equals("true") || value.equals("false")) {
                intent.putExtra(EXTRA + name, Boolean.parseBoolean(value));
            } else {
                intent.putExtra(EXTRA + name, value);
            }
        }
        return intent;
    }

    /** Hands the service an intent and lets everything it starts run to its end. */
    void send(String action, String... extras) throws InterruptedException {
        deliver(intent(action, extras));
        settle();
    }

    void deliver(Intent intent) {
        // onStartCommand runs on this thread; whatever the service starts in turn waits for
        // settle.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService takes each started intent off Robolectric's queue once; services
        // started meanwhile are found in later rounds.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                // The service's own intents go to the existing instance, as Android would do for a
                // running service.
                deliver(next);
            } else {
                run(next);
            }
            // Delivers the broadcasts and AsyncTask results the last step posted, before the next
            // intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void run(Intent intent) throws InterruptedException {
        Class<? extends Service> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ran.add(type.getSimpleName());
        if (verbose) {
            System.out.println("  (" + type.getSimpleName() + " runs)");
        }
        // A new instance for each intent; an IntentService does its work on its own thread, so
        // this returns at once.
        ServiceController<? extends Service> other = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 20000;
        // An IntentService stops itself once its queue is empty; polling every 5 ms, this gives up
        // after 20 seconds.
        while (!shadowOf(other.get()).isStoppedBySelf()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException(type.getSimpleName() + " did not finish");
            }
            Thread.sleep(5);
        }
        other.destroy();
    }

    /** Binds the service as a client would. */
    @SuppressWarnings("unchecked")
    AudioCacheApi api() {
        // Calls onBind directly, with no ServiceConnection.
        return ((ServiceBinder<AudioCacheService>)service.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    /** The last AudioCache broadcast of that name, or null. */
    Intent last(String name) {
        // Searches newest first, matching on the last word of the action.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith("." + name)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    static String describe(Intent intent) {
        // The action's last word, then the extras sorted by key, e.g. "SAVED FILENAME=saved".
        StringBuilder text = new StringBuilder(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        for (String key : new TreeSet<>(intent.getExtras().keySet())) {
            text.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(intent.getExtras().get(key));
        }
        return text.toString();
    }
}
