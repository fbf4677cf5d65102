/*
 * Keeps the latest connectivity state in a static flag that any thread can read through
 * isAvailable without locking.
 */
package com.braviren.Almu3eqliAlBaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Declared in the manifest for CONNECTIVITY_CHANGE, it keeps whether the active network is
 * connected. Until the first broadcast the network counts as available.
 */
public class ConnectivityChecker extends BroadcastReceiver
{
    /**
     * volatile, so other threads see the value onReceive last wrote.
     */
    private static volatile boolean available = true;

    public static boolean isAvailable() {
        return available;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network counts as unavailable, the same as one that is not connected.
        available = (info != null && info.isConnected());
    }
}
