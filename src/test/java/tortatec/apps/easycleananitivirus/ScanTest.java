/*
 * Runs MainActivity's scan on a real folder tree and checks the UI and the saved preferences at
 * each step. It also covers the later answers (ignore, auto clean, OK) that clear a waiting
 * result. AsyncTask work goes into a queue instead of a thread, so each test chooses when
 * background work runs and then idles the main looper to deliver what that work posted. Before
 * every test, makeFiles rebuilds two app folders with three files under the activity's DATA_PATH.
 * startWithAWaitingResult seeds a saved result of 3 malicious files, and assertSuccessShown checks
 * the state that every answer must end in.
 */
package tortatec.apps.easycleananitivirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.BootstrapProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * Tasks handed to the AsyncTask executor; none runs until a test polls it.
     */
    private final Deque<Runnable> background = new ArrayDeque<>();
    /**
     * Kept so that the missing-folder test can delete the tree after the activity has started.
     */
    private File dataDir;

    @Before
    public void makeFiles() throws Exception {
        // execute() now only queues the task, which fixes the order of the steps in the test
        // thread.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // DATA_PATH is computed once per sandbox: make the files where the activity really looks.
        Field path = MainActivity.class.getDeclaredField("DATA_PATH");
        path.setAccessible(true);
        // The field is static, so get takes null for the instance.
        dataDir = new File((String) path.get(null));
        // Clears the previous test's files, since the folder can outlive a test, so each test
        // starts from exactly the three files below.
        delete(dataDir);
        // Gives six entries in all: folders app.one, files and app.two, and files notes.txt,
        // photo.jpg and cache.bin.
        assertTrue(new File(dataDir, "app.one/files").mkdirs() && new File(dataDir, "app.two").mkdirs());
        for (String name : new String[]{"app.one/files/notes.txt", "app.one/files/photo.jpg", "app.two/cache.bin"}) {
            assertTrue(new File(dataDir, name).createNewFile());
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles is null for a plain file or a missing folder, which ends the recursion there.
        for (int i = 0; children != null && i < children.length; i++) delete(children[i]);
        file.delete();
    }

    /** Runs the queued background work and what it hands to the main thread, until none is left. */
    private void finishTasks() {
        // Idling can hand the next step to a new background task, so the loop stops only when
        // idling queued nothing more.
        while (!background.isEmpty()) {
            background.poll().run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void click(MainActivity activity, int id) {
        // performClick returns false when no click listener is set, so this also checks that the
        // button is wired.
        assertTrue(activity.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static SharedPreferences pref(Context context) {
        return context.getSharedPreferences(MyConstants.PREF_NAME, Context.MODE_PRIVATE);
    }

    private MainActivity scan(MainActivity activity) {
        click(activity, R.id.scan_now);
        finishTasks();
        return activity;
    }

    /** Starts the app on a result that an earlier run saved as waiting for an answer. */
    private static MainActivity startWithAWaitingResult() {
        // apply updates the in-memory preferences at once, so the activity started next already
        // reads the waiting result.
        pref(RuntimeEnvironment.getApplication()).edit().putBoolean(MyConstants.WAITING_FOR_RESPONSE, true)
                .putInt(MyConstants.MALICIOUS_FILES_COUNT, 3).putLong(MyConstants.LAST_SCAN_TIME, System.currentTimeMillis()).apply();
        return AppStartTest.start().get();
    }

    private static void assertSuccessShown(MainActivity activity) {
        assertFalse(pref(activity).getBoolean(MyConstants.WAITING_FOR_RESPONSE, true));
        assertEquals(View.VISIBLE, visibility(activity, R.id.scanSuccess));
        assertEquals(View.GONE, visibility(activity, R.id.maliciousFilesContainer));
        assertEquals(View.GONE, visibility(activity, R.id.buttonsContainer));
        assertEquals(View.VISIBLE, visibility(activity, R.id.adView));
        assertTrue(activity.findViewById(R.id.scan_now).isEnabled());
    }

    @Test
    public void scanNowListsEveryFileAndReportsNoneMalicious() {
        MainActivity activity = AppStartTest.start().get();
        click(activity, R.id.scan_now);
        assertEquals(activity.getString(R.string.initializing_scan), text(activity, R.id.progressHeading));
        assertEquals(View.VISIBLE, visibility(activity, R.id.progressBarContainer));
        assertEquals(View.VISIBLE, visibility(activity, R.id.doNotClose));
        assertFalse(activity.findViewById(R.id.scan_now).isEnabled());
        // Runs only the first queued task, so the heading can be checked between the start and the
        // rest of the scan.
        background.poll().run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.scanning), text(activity, R.id.progressHeading));
        finishTasks();

        // six files and folders, at any depth: the last one shown at 5 of 6
        assertTrue(Arrays.asList("app.one", "files", "notes.txt", "photo.jpg", "app.two", "cache.bin")
                .contains(text(activity, R.id.fileName)));
        // Integer division: 5 * 100 / 6 = 500 / 6 = 83.
        assertEquals(5 * 100 / 6, ((BootstrapProgressBar) activity.findViewById(R.id.scanProgress)).getProgress());
        // a first scan, with no earlier one: the scan flags no file, so 0 shows with OK and nothing waits
        assertEquals("0", text(activity, R.id.maliciousFilesCountTextView));
        assertEquals(View.VISIBLE, visibility(activity, R.id.maliciousFilesContainer));
        assertEquals(View.VISIBLE, visibility(activity, R.id.okButton));
        assertEquals(View.GONE, visibility(activity, R.id.buttonsContainer));
        assertEquals(View.GONE, visibility(activity, R.id.doNotClose));
        assertEquals(View.GONE, visibility(activity, R.id.adView));
        SharedPreferences pref = pref(activity);
        assertFalse(pref.getBoolean(MyConstants.WAITING_FOR_RESPONSE, false));
        // The count key stays absent because nothing was flagged, not because it was saved as 0.
        assertFalse(pref.contains(MyConstants.MALICIOUS_FILES_COUNT));
        Date scanned = new Date(pref.getLong(MyConstants.LAST_SCAN_TIME, 0));
        // Uses the default locale's date format, so the text matches whatever locale the test runs
        // in.
        assertEquals("Last scanned on " + DateFormat.getDateInstance().format(scanned), text(activity, R.id.lastScanDate));
    }

    @Test
    public void leavingDuringTheScanInterruptsIt() {
        ActivityController<MainActivity> controller = AppStartTest.start();
        MainActivity activity = controller.get();
        click(activity, R.id.scan_now);
        // One task runs, so the scan is under way when the activity pauses.
        background.poll().run();
        shadowOf(Looper.getMainLooper()).idle();

        // The rest of the work runs while the activity is paused; after resume, the screen shows
        // the interrupted state and no scan time was saved.
        controller.pause();
        finishTasks();
        controller.resume();

        assertEquals(View.VISIBLE, visibility(activity, R.id.interruptedText));
        assertEquals(View.GONE, visibility(activity, R.id.progressBarContainer));
        assertEquals(View.GONE, visibility(activity, R.id.maliciousFilesContainer));
        assertTrue(activity.findViewById(R.id.scan_now).isEnabled());
        assertFalse(pref(activity).contains(MyConstants.LAST_SCAN_TIME));
    }

    @Test
    public void reopeningRestoresTheWaitingResultAndAScanWithinFourDays() {
        MainActivity reopened = startWithAWaitingResult();
        assertEquals("3", text(reopened, R.id.maliciousFilesCountTextView));
        assertEquals(View.VISIBLE, visibility(reopened, R.id.maliciousFilesContainer));
        assertEquals(View.VISIBLE, visibility(reopened, R.id.buttonsContainer));
        assertEquals(View.GONE, visibility(reopened, R.id.adView));
        assertFalse(reopened.findViewById(R.id.scan_now).isEnabled());

        long day = Duration.ofDays(1).toMillis();
        // Clears the waiting flag so that the recent-scan screen, not the waiting result, decides
        // what shows.
        pref(reopened).edit().putBoolean(MyConstants.WAITING_FOR_RESPONSE, false)
                .putLong(MyConstants.LAST_SCAN_TIME, System.currentTimeMillis() - 4 * day + 60_000).apply();
        MainActivity recent = AppStartTest.start().get();
        assertEquals(View.VISIBLE, visibility(recent, R.id.scanSuccess));
        assertEquals(View.GONE, visibility(recent, R.id.scanRequiredContainer));

        // A scan 5 days ago is too old, so the scan-required screen returns.
        pref(recent).edit().putLong(MyConstants.LAST_SCAN_TIME, System.currentTimeMillis() - 5 * day).apply();
        MainActivity old = AppStartTest.start().get();
        assertEquals(View.GONE, visibility(old, R.id.scanSuccess));
        assertEquals(View.VISIBLE, visibility(old, R.id.scanRequiredContainer));
    }

    @Test
    public void ignoreAsksFirstAndYesClearsTheResult() {
        MainActivity activity = startWithAWaitingResult();

        click(activity, R.id.viewFiles);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Warning", shadowOf(dialog).getTitle().toString());
        // The negative button only closes the dialog; the result stays waiting and the buttons
        // stay shown.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(pref(activity).getBoolean(MyConstants.WAITING_FOR_RESPONSE, false));
        assertEquals(View.VISIBLE, visibility(activity, R.id.buttonsContainer));

        click(activity, R.id.viewFiles);
        // The positive button clears the waiting result and shows success.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSuccessShown(activity);
    }

    @Test
    public void autoCleanWaitsFiveSecondsThenClearsTheResult() {
        MainActivity activity = startWithAWaitingResult();

        click(activity, R.id.autoClean);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Please Wait", shadowOf((AlertDialog) dialog).getTitle().toString());
        assertTrue(dialog.isShowing());
        // At 4900 ms the result is still waiting; the next 100 ms reaches 5000 ms, when the posted
        // delay closes the dialog and clears the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(pref(activity).getBoolean(MyConstants.WAITING_FOR_RESPONSE, false));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(dialog.isShowing());
        assertSuccessShown(activity);
    }

    @Test
    public void scanOfAMissingFolderFindsNothingAndOkClearsIt() {
        MainActivity activity = AppStartTest.start().get();
        // The folder is removed after start, so the scan walks a path that does not exist and
        // still ends with 0.
        delete(dataDir);
        scan(activity);
        assertEquals("0", text(activity, R.id.maliciousFilesCountTextView));
        assertEquals(View.VISIBLE, visibility(activity, R.id.maliciousFilesContainer));
        assertEquals(View.VISIBLE, visibility(activity, R.id.okButton));
        assertEquals(View.GONE, visibility(activity, R.id.buttonsContainer));
        // The scan button stays disabled until OK is pressed; assertSuccessShown then checks that
        // it is enabled again.
        assertFalse(activity.findViewById(R.id.scan_now).isEnabled());

        click(activity, R.id.okButton);
        assertEquals(View.GONE, visibility(activity, R.id.okButton));
        assertSuccessShown(activity);
    }
}
