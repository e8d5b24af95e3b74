/*
 * Starts ServiceN on every broadcast received; the service attaches its listener only if not
 * already listening.
 */
package com.mivalix.xchange;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, ServiceN.class));
    }
}
