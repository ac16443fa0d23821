/*
 * Drives the toolbar menu and the weekly reminder through MainActivity. Toggling weekly scan
 * writes a preference and sets or cancels a repeating alarm, rate and share start intents, and the
 * alarm's broadcast posts a notification only once the activity is stopped. Menu items fire
 * through performIdentifierAction on the toolbar menu, the same handler a tap reaches. Preferences
 * and the alarm manager belong to the one Robolectric application, so a second activity started in
 * the same test sees what the first one saved. The last test opens MySqliteHelper directly and
 * lists the files table's columns.
 */
package tortatec.apps.easycleananitivirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MenuAndReminderTest {
    /**
     * 604,800,000 ms, matched against both the alarm's repeat interval and its first trigger time.
     */
    private static final long WEEK = Duration.ofDays(7).toMillis();

    private static Menu menu(MainActivity activity) {
        // Idles first so that menu inflation posted to the main looper has finished before the
        // menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static void select(MainActivity activity, int id) {
        // Flags 0 means a plain invocation that runs the item's action, as a tap would.
        menu(activity).performIdentifierAction(id, 0);
    }

    private static ShadowAlarmManager alarms(Context context) {
        return shadowOf(context.getSystemService(AlarmManager.class));
    }

    @Test
    public void weeklyScanSavesTheChoiceAndSchedulesOrCancelsTheAlarm() {
        MainActivity activity = AppStartTest.start().get();
        ShadowAlarmManager alarms = alarms(activity);

        // Weekly scan starts ticked, so this first select turns it off; the flag is read with
        // default true so that a missing key would also fail.
        select(activity, R.id.weeklyScan);
        assertFalse(menu(activity).findItem(R.id.weeklyScan).isChecked());
        assertFalse(activity.getSharedPreferences(MyConstants.PREF_NAME, 0).getBoolean(MyConstants.WEEKLY_SCAN_PREF, true));
        assertNull(alarms.peekNextScheduledAlarm());

        // A fresh activity reads the saved false flag, so its menu starts unticked and it sets no
        // alarm while starting.
        MainActivity reopened = AppStartTest.start().get();
        assertFalse(menu(reopened).findItem(R.id.weeklyScan).isChecked());
        assertNull(alarms.peekNextScheduledAlarm());

        // Taken before the select, so the alarm should trigger at about now + WEEK; the 5000 ms
        // tolerance covers the time the select itself takes.
        long now = System.currentTimeMillis();
        select(reopened, R.id.weeklyScan);
        assertTrue(reopened.getSharedPreferences(MyConstants.PREF_NAME, 0).getBoolean(MyConstants.WEEKLY_SCAN_PREF, false));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // RTC_WAKEUP means the trigger is wall-clock time, which is why it is compared with
        // System.currentTimeMillis.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(WEEK, alarm.getIntervalMs());
        assertTrue(Math.abs(now + WEEK - alarm.getTriggerAtMs()) < 5000);
        assertTrue(shadowOf(alarm.operation).isBroadcast());
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void rateOpensTheStoreAppElseTheStorePage() throws Exception {
        MainActivity activity = AppStartTest.start().get();
        select(activity, R.id.rate);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), market.getDataString());
        // The mask ignores any other flags the activity adds, so only these three must be set.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        assertEquals(flags, market.getFlags() & flags);

        // No store app: only a browser opens web pages.
        Application app = RuntimeEnvironment.getApplication();
        // From here, startActivity throws when nothing can handle the intent, so the market:
        // intent finds no handler and the next started activity must be the web page.
        shadowOf(app).checkActivities(true);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        ComponentName browser = new ComponentName("web.browser", "web.browser.Browser");
        packageManager.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit startActivity resolves with CATEGORY_DEFAULT added, so a browser filter without
        // it would match nothing.
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        packageManager.addIntentFilterForActivity(browser, web);

        select(activity, R.id.rate);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=" + activity.getPackageName(), page.getDataString());
    }

    @Test
    public void shareOffersTheAppAndItsStoreLink() {
        MainActivity activity = AppStartTest.start().get();
        select(activity, R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser carries the real SEND intent inside EXTRA_INTENT, with its title as a
        // separate extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("Easy Clean Antivirus"));
        assertTrue(text.contains("details?id=" + activity.getPackageName()));
    }

    @Test
    public void weeklyAlarmNotifiesOnlyWhenTheAppIsNotInFront() {
        ActivityController<MainActivity> controller = AppStartTest.start();
        MainActivity activity = controller.get();
        ShadowAlarmManager alarms = alarms(activity);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);

        // The receiver runs while the activity is resumed and in front, so no notification may
        // appear.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());

        // After pause and stop the app is in the background; the same alarm is peeked again, so it
        // must still be scheduled after firing once.
        controller.pause().stop();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("Easy Clean Antivirus", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Time for weekly scan.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.small_icon, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        // Auto-cancel removes the notification when it is tapped.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The content intent opens MainActivity, so tapping the reminder leads straight to the
        // scan screen.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void databaseHasTheFilesTable() {
        Context app = RuntimeEnvironment.getApplication();
        // The first getWritableDatabase call creates the file and runs the helper's table
        // creation.
        SQLiteDatabase db = new MySqliteHelper(app).getWritableDatabase();
        assertEquals("easyclean.db", new File(db.getPath()).getName());
        try (Cursor columns = db.rawQuery("PRAGMA table_info(" + FilesTable.TABLE_NAME + ")", null)) {
            assertTrue(columns.moveToNext());
            assertEquals(FilesTable.FilesColumns._ID, columns.getString(columns.getColumnIndex("name")));
            assertTrue(columns.moveToNext());
            assertEquals(FilesTable.FilesColumns.COLUMN_FILE_PATH, columns.getString(columns.getColumnIndex("name")));
            assertFalse(columns.moveToNext());
        }
    }
}
