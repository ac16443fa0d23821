/*
 * Boots the app under Robolectric the way the launcher would and checks the first screen. It
 * expects the toolbar title and a three-item menu with weekly scan ticked, the scan-required panel
 * shown with the other panels hidden, a status text that hides within four seconds, and a pending
 * alarm aimed at AlarmReceiver. The other test classes use the static start(), so every test
 * begins from the manifest's launch intent rather than from a bare activity.
 */
package tortatec.apps.easycleananitivirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /** Starts the app as Android does: the manifest's launcher activity, in MyApplication. */
    static ActivityController<MainActivity> start() {
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric builds the application class named in the manifest, so this fails if the
        // manifest names a class other than MyApplication.
        assertTrue(app instanceof MyApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() drives create, start, postCreate, resume and visible, so the controller holds a
        // resumed activity.
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    @Test
    public void startShowsScanRequiredScreenMenuAndSchedulesWeeklyAlarm() {
        MainActivity activity = start().get();
        // Runs the work posted to the paused main looper, such as menu inflation, before anything
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle());
        Menu menu = toolbar.getMenu();
        assertEquals(3, menu.size());
        assertTrue(menu.findItem(R.id.weeklyScan).isChecked());
        assertTrue(menu.findItem(R.id.rate) != null && menu.findItem(R.id.share) != null);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.scanRequiredContainer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarContainer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.maliciousFilesContainer).getVisibility());
        assertTrue(activity.findViewById(R.id.scan_now).isEnabled());

        View statusText = activity.findViewById(R.id.statusText);
        assertEquals(View.VISIBLE, statusText.getVisibility());
        // Moves the looper clock ahead 4 seconds and runs the delayed messages due in that window,
        // one of which must hide the status text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.INVISIBLE, statusText.getVisibility());

        // With no alarm this is null and the next line throws a NullPointerException; weekly scan
        // starts ticked, so an alarm must exist.
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(activity.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
