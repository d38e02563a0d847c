/*
 * Starts the checker service on any broadcast this receiver gets, which runs one check and arms
 * the alarm that keeps later checks coming.
 */
package com.drameto.xprivacystatus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent startServiceIntent = new Intent(context, XPrivacyCheckerService.class);
        context.startService(startServiceIntent);
        Log.v("TEST", "Service loaded at start");
    }
}
