/*
 * Holds the shared-preference file name and keys that MainActivity and AlarmReceiver both read and
 * write. It also holds the request code that ties alarm scheduling and cancellation to the same
 * pending intent.
 */
package tortatec.apps.easycleananitivirus;

public class MyConstants {
    public static final String WAITING_FOR_RESPONSE = "waiting_for_response";
    public static final String MALICIOUS_FILES_COUNT = "malicious_files_count";
    public static final String SCAN_INTERRUPTED = "scan_interrupted";
    public static final String LAST_SCAN_TIME = "last_scan";
    public static final String PREF_NAME = "my_pref";
    public static final String APP_RUNNING = "app_running";

    public static final String WEEKLY_SCAN_PREF = "weekly_scan";

    public static final int ALARM_REQUEST_CODE = 123;
}
