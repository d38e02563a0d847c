/*
 * Robolectric tests drive the status screen, the checker service, the repeating alarm, the boot
 * receiver and the notification through a fake contacts provider. In these tests, a provider with
 * one or more rows makes the check show "Disabled" and post an ongoing notification, while zero
 * rows shows "Enabled" and clears it. Helpers install the provider, read the coloured status text,
 * fire the single scheduled alarm and run the service it starts until its work drains. Provider
 * state is static, so a test can change the row count between steps to flip the next check's
 * outcome.
 */
package com.drameto.xprivacystatus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class XPrivacyStatusTest {
    /**
     * Registered under the contacts authority, each query builds a fresh single-column cursor
     * holding `rows` rows, whatever the projection or selection.
     */
    public static class Contacts extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; query reads it on every
         * call, so changing it mid-test affects the next check.
         */
        static int rows;
        /**
         * Kept so a test can assert that the caller closed the cursor it received.
         */
        static Cursor last;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
            for (int i = 0; i < rows; i++) cursor.addRow(new Object[] {i});
            return last = cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    private static void contacts(int rows) {
        Contacts.rows = rows;
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /**
     * Expects the text "XPrivacy\n" plus the state and checks only the first ForegroundColorSpan
     * against the resource colour; the cast fails if the text is not Spanned.
     */
    private static void assertStatus(MainActivity activity, String state, int colorId) {
        Spanned text = (Spanned) ((TextView) activity.findViewById(R.id.textView)).getText();
        assertEquals("XPrivacy\n" + state, text.toString());
        int color = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0].getForegroundColor();
        assertEquals(activity.getResources().getColor(colorId), color);
    }

    /**
     * Requires exactly one pending RTC alarm, so a check that added a second alarm instead of
     * replacing the first fails here.
     */
    private void fireAlarm() throws Exception {
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        alarm.operation.send();
        runStartedService();
    }

    /**
     * The service is started with the captured intent, create then startCommand with flags 0 and
     * start id 1. The looper stored in its mServiceLooper field is idled so the queued work
     * finishes before destroy. The main looper is idled last so broadcasts sent by the check reach
     * receivers.
     */
    private void runStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(XPrivacyCheckerService.class.getName(), started.getComponent().getClassName());
        ServiceController<XPrivacyCheckerService> service =
                Robolectric.buildService(XPrivacyCheckerService.class, started).create().startCommand(0, 1);
        shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherOpensDisabledStatusPostsNotificationAndSetsAlarm() {
        contacts(2);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The trigger must fall 60000 ms after a moment during setup: with before at 1000, it must
        // lie between 61000 and the current time plus 60000.
        long before = System.currentTimeMillis();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertStatus(activity, "Disabled", R.color.colorDisabled);
        assertTrue(Contacts.last.isClosed());
        Notification notification = notifications.getNotification(1);
        assertEquals("XPrivacy Problem", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("XPrivacy is disabled!", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        long at = alarms.peekNextScheduledAlarm().triggerAtTime;
        assertTrue(at >= before + 60000 && at <= System.currentTimeMillis() + 60000);
    }

    @Test
    public void emptyContactsShowEnabledClearNotificationsAndReplaceAlarm() {
        contacts(0);
        // A notification is posted first so that the Enabled check can be seen clearing it.
        XPrivacyChecker.ShowNotification(app);
        // This screen is built and discarded; the second build's check must still leave a single
        // alarm.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertStatus(Robolectric.buildActivity(MainActivity.class).setup().get(), "Enabled", R.color.colorEnabled);
        assertEquals(0, notifications.size());
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void alarmRunsCheckThatNotifiesReschedulesAndBroadcasts() throws Exception {
        contacts(1);
        XPrivacyChecker.scheduleNextUpdate(app);
        fireAlarm();
        assertNotNull(notifications.getNotification(1));
        assertEquals("com.drameto.xprivacystatus.updateui", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // The second firing again demands exactly one alarm, proving the first run rescheduled by
        // replacement.
        Contacts.rows = 0;
        fireAlarm();
        assertNull(notifications.getNotification(1));
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void openScreenRefreshesOnBroadcastAndOnResume() throws Exception {
        contacts(0);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // Set after setup, so only the alarm-driven check sees a row and the open screen must
        // update from its broadcast.
        Contacts.rows = 1;
        fireAlarm();
        assertStatus(screen.get(), "Disabled", R.color.colorDisabled);

        Contacts.rows = 0;
        // Resuming re-runs the check, picking up the zero rows without any alarm.
        screen.pause().resume();
        assertStatus(screen.get(), "Enabled", R.color.colorEnabled);
    }

    @Test
    public void bootStartsTheCheckWhichRestartsTheAlarms() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling delivers the boot broadcast so its receiver starts the service that
        // runStartedService then runs.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();
        assertEquals(0, notifications.size());
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void notificationTapOpensMainActivity() throws Exception {
        contacts(1);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The tap is simulated by sending the notification's content intent directly.
        notifications.getNotification(1).contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
