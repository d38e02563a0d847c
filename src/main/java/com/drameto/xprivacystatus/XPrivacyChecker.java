/*
 * Static helpers shared by the activity and the service. A contacts query decides the status, two
 * methods post or clear the status notification, and one arms the alarm that starts the service
 * again. No state is kept between calls. The fixed notification id and the fixed PendingIntent
 * request code make a repeated post or alarm replace the earlier one instead of adding another.
 */
package com.drameto.xprivacystatus;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.format.DateUtils;
import android.util.Log;

public class XPrivacyChecker {
    private static final int notifyId = 1;
    private static final int REFRESH_IN_MINUTES = 1;

    /**
     * Reports disabled when the contacts query returns at least one row; zero rows or a null
     * cursor count as enabled, so an empty address book also reads as enabled.
     */
    public static boolean IsXPrivacyDisabled(Context context){
        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        boolean result;
        if(cur != null) {
            int cnt = cur.getCount();
            // Closed right after counting because only the row count is used.
            cur.close();
            Log.v("Access", "Check contacts: " + Integer.toString(cnt));
            result = cnt > 0;
        }
        else {
            result = false;
            Log.v("Access", "Contacts: Empty cursor");
        }
        return result;
    }

    public static void ShowNotification(Context context){
        // Ongoing, so the user cannot swipe it away; it goes only through HideNotification.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_stat_action_info)
                        .setContentTitle("XPrivacy Problem")
                        .setContentText("XPrivacy is disabled!")
                        .setOngoing(true);

        Intent resultIntent = new Intent(context, MainActivity.class);
        // The builder places MainActivity's declared parent chain beneath it, so Back from the
        // opened screen follows that chain.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        // Gets an instance of the NotificationManager service
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The same id each time, so a repeated post updates the one notification rather than
        // stacking copies.
        mNotificationManager.notify(notifyId, mBuilder.build());
        Log.v("Notify", "Notify Created");
    }

    public static void HideNotification(Context context){
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // cancelAll clears every notification this app has posted, not only notifyId.
        mNotificationManager.cancelAll();
    }
    public static void scheduleNextUpdate(Context context) {
        Intent intent = new Intent(context, XPrivacyCheckerService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on each call, so
        // setting a new alarm replaces the pending one instead of adding a second.
        PendingIntent pIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Schedule the next update in minutes.
        long nextUpdateTimeMillis = System.currentTimeMillis() + REFRESH_IN_MINUTES * DateUtils.MINUTE_IN_MILLIS;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Fires one minute (60000 ms) ahead. RTC does not wake a sleeping device, so the alarm
        // fires once it wakes.
        alarmManager.set(AlarmManager.RTC, nextUpdateTimeMillis, pIntent);

        Log.v("Alarm","Alarm is set");
    }
}
