/*
 * Drives the app's single screen: it walks every entry under the external storage Android/data
 * directory, steps through the collected names while updating a progress bar, and then shows a
 * result panel. A scan runs as two chained AsyncTasks. FilesCountTask fills fileList off the UI
 * thread, and FileScanTask is started only from its onPostExecute, so the list is complete before
 * it is read. The screen state survives restarts through shared preferences: WAITING_FOR_RESPONSE,
 * SCAN_INTERRUPTED and LAST_SCAN_TIME decide which panel setUi shows. APP_RUNNING tells
 * AlarmReceiver whether to post its weekly reminder, and the menu turns that weekly alarm on or
 * off.
 */
package tortatec.apps.easycleananitivirus;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.AwesomeTextView;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.BootstrapProgressBar;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Equals 86,400,000 ms. DAYS_FOUR is then 345,600,000 and DAYS_SEVEN is 604,800,000, and both
     * products still fit in an int before they are widened to long.
     */
    private static final int MILLIS_PER_DAY = 24 * 60 * 60 * 1000;
    private static final long DAYS_FOUR = MILLIS_PER_DAY * 4;
    private static final long DAYS_SEVEN = MILLIS_PER_DAY * 7;
    private static final String TEST_DEVICE_ID = "2E6B1D656C5EDA80F6BA13A656F75EB6";
    private static final String TEST_DEVICE_ID_GENY = "688F2D1D3E62A624AB7C77218DF359B0";
    private static final DateFormat dateFormat = DateFormat.getDateInstance();
    /**
     * Evaluated once when the class loads. The scan starts here and recurses through every
     * subdirectory.
     */
    private static final String DATA_PATH = Environment.getExternalStorageDirectory() + "/Android/data";
    private static final int STORE = 1;
    private static final int AMAZON_STORE = 2;
    private static final int GOOGLE_PLAY_STORE = 1;
    private BootstrapButton viewFiles, autoClean, okButton, scanNow;
    private TextView maliciousFilesTextView;
    private TextView fileNameTextView;
    private TextView statusText;
    private TextView progressHeaderTextView;
    private TextView doNotClose;
    private TextView dateTextView;
    private ImageView statusImage;
    private BootstrapProgressBar progressBar;
    private int progressPercentage;
    private int fileCount;
    private ArrayList<File> fileList;
    private LinearLayout buttonsContainer, scanRequiredContainer, progressContainer, maliciousFilesContainer;
    private AwesomeTextView interruptedText, scanSuccessText, warningSymbol;
    /**
     * Mirrors the APP_RUNNING preference in memory, and FileScanTask polls it to stop the scan
     * when the activity pauses.
     */
    private boolean appRunning = false;
    private AdView mAdView;
    private InterstitialAd interstitialAd;
    private SharedPreferences pref;
    private MySqliteHelper sqliteHelper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        initVars();
        displayStatusText();
        setLastScanDate();
        setUpBanner();
        setUpInters();
        // Defaults to on, so the first launch schedules the weekly reminder. Because startAlarm
        // cancels first, each launch resets the alarm instead of adding one and pushes the next
        // reminder seven days out.
        if (pref.getBoolean(MyConstants.WEEKLY_SCAN_PREF, true))
            startAlarm();

    }

    private void setUpInters() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.inters_ad_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The interstitial is shown the moment it loads, so the call to
                // requestInterstitial alone decides when it appears, which is only after a scan
                // finishes.
                interstitialAd.show();
            }
        });
    }


    private void requestInterstitial() {
        // Requests from the two listed test devices receive test ads instead of live ones.
        AdRequest request = new AdRequest.Builder()
                .addTestDevice(TEST_DEVICE_ID)
                .addTestDevice(TEST_DEVICE_ID_GENY)
                .build();
        interstitialAd.loadAd(request);
    }

    private void setUpBanner() {
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(TEST_DEVICE_ID)
                .addTestDevice(TEST_DEVICE_ID_GENY)
                .build();
        mAdView.loadAd(adRequest);
    }

    private void hideAd() {
        mAdView.setVisibility(View.GONE);
    }

    private void showAd() {
        mAdView.setVisibility(View.VISIBLE);
    }


    private void setLastScanDate() {
        // Nothing is shown until a scan has completed once, which is why the 0 default below is
        // never used.
        if (pref.contains(MyConstants.LAST_SCAN_TIME)) {
            Date date = new Date(pref.getLong(MyConstants.LAST_SCAN_TIME, 0));
            try {
                // Any formatting failure is ignored, and the label then keeps its previous text.
                dateTextView.setText("Last scanned on " + dateFormat.format(date));
            } catch (Exception e) {
            }

        }
    }

    /**
     * Must run before the rest of onCreate, because every later method reads pref and the views
     * bound here.
     */
    private void initVars() {
        pref = getSharedPreferences(MyConstants.PREF_NAME, MODE_PRIVATE);
        fileList = new ArrayList<>();
        sqliteHelper = new MySqliteHelper(this);
        interruptedText = (AwesomeTextView) findViewById(R.id.interruptedText);
        scanSuccessText = (AwesomeTextView) findViewById(R.id.scanSuccess);
        warningSymbol = (AwesomeTextView) findViewById(R.id.warningSymbol);
        warningSymbol.startFlashing(true, AwesomeTextView.AnimationSpeed.MEDIUM);
        dateTextView = (TextView) findViewById(R.id.lastScanDate);
        progressHeaderTextView = (TextView) findViewById(R.id.progressHeading);
        fileNameTextView = (TextView) findViewById(R.id.fileName);
        statusText = (TextView) findViewById(R.id.statusText);
        maliciousFilesTextView = (TextView) findViewById(R.id.maliciousFilesCountTextView);
        doNotClose = (TextView) findViewById(R.id.doNotClose);
        statusImage = (ImageView) findViewById(R.id.statusImage);
        buttonsContainer = (LinearLayout) findViewById(R.id.buttonsContainer);
        scanRequiredContainer = (LinearLayout) findViewById(R.id.scanRequiredContainer);
        progressContainer = (LinearLayout) findViewById(R.id.progressBarContainer);
        maliciousFilesContainer = (LinearLayout) findViewById(R.id.maliciousFilesContainer);
        viewFiles = (BootstrapButton) findViewById(R.id.viewFiles);
        autoClean = (BootstrapButton) findViewById(R.id.autoClean);
        scanNow = (BootstrapButton) findViewById(R.id.scan_now);
        okButton = (BootstrapButton) findViewById(R.id.okButton);
        progressBar = (BootstrapProgressBar) findViewById(R.id.scanProgress);
        statusImage.setOnClickListener(this);
        scanNow.setOnClickListener(this);
        viewFiles.setOnClickListener(this);
        autoClean.setOnClickListener(this);
        okButton.setOnClickListener(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        appRunning = true;
        // Sets both the field and the preference: the field lets a running FileScanTask continue,
        // and the preference is what AlarmReceiver checks.
        pref.edit().putBoolean(MyConstants.APP_RUNNING, true).apply();
        // Hides the warning left over from a scan started before the activity was paused.
        doNotClose.setVisibility(View.GONE);
        setUi();
    }

    /**
     * Chooses a panel from the stored state in priority order: a pending result first, then an
     * interrupted scan, then the recent-scan message. If none applies, for example with no scan in
     * the last four days, the current view visibility is left unchanged.
     */
    private void setUi() {
        if (pref.getBoolean(MyConstants.WAITING_FOR_RESPONSE, false)) {
            hideAd();
            // Shows the count stored by showViewFilesUi, because the scan result is not kept in
            // memory across restarts.
            maliciousFilesTextView.setText(String.valueOf(pref.getInt(MyConstants.MALICIOUS_FILES_COUNT, 0)));
            interruptedText.setVisibility(View.GONE);
            progressContainer.setVisibility(View.GONE);
            scanRequiredContainer.setVisibility(View.GONE);
            scanSuccessText.setVisibility(View.GONE);
            maliciousFilesContainer.setVisibility(View.VISIBLE);
            buttonsContainer.setVisibility(View.VISIBLE);
            // Scanning stays blocked until the user answers through View Files, Auto Clean or OK.
            disableScanNowButton();
        } else if (pref.getBoolean(MyConstants.SCAN_INTERRUPTED, false)) {
            showScanInterruptedUi();
        } else if (isScannedRecently()) {
            showNoScanRequiredUi();
        }
    }

    private void showNoScanRequiredUi() {
        interruptedText.setVisibility(View.GONE);
        progressContainer.setVisibility(View.GONE);
        scanRequiredContainer.setVisibility(View.GONE);
        scanSuccessText.setVisibility(View.VISIBLE);
        buttonsContainer.setVisibility(View.GONE);
        maliciousFilesContainer.setVisibility(View.GONE);
        enableScanNowButton();
    }

    private void showProgressUi() {
        interruptedText.setVisibility(View.GONE);
        progressContainer.setVisibility(View.VISIBLE);
        scanRequiredContainer.setVisibility(View.GONE);
        scanSuccessText.setVisibility(View.GONE);
        buttonsContainer.setVisibility(View.GONE);
        maliciousFilesContainer.setVisibility(View.GONE);
    }



    private boolean isScannedRecently() {
        // True when the last completed scan is at most 345,600,000 ms (four days) old. With no
        // stored time, the 0 default makes the gap the whole epoch, so it returns false.
        return Calendar.getInstance().getTimeInMillis() - pref.getLong(MyConstants.LAST_SCAN_TIME, 0) <= DAYS_FOUR;
    }

    private void showViewFilesUi() {
        hideAd();
        disableScanNowButton();
        // With count fixed at 0, only the OK-button branch runs. The other branch would store the
        // count and WAITING_FOR_RESPONSE so that setUi restores this panel after a restart.
        int count = 0; // the scan lists the files and flags none of them as malicious
        if (count > 0) {
            buttonsContainer.setVisibility(View.VISIBLE);
            pref.edit().putInt(MyConstants.MALICIOUS_FILES_COUNT, count).apply();
            pref.edit().putBoolean(MyConstants.WAITING_FOR_RESPONSE, true).apply();
        } else {
            // Pressing OK clears WAITING_FOR_RESPONSE and calls setUi, which then finds the
            // just-written LAST_SCAN_TIME and shows the recent-scan message.
            okButton.setVisibility(View.VISIBLE);
        }
        maliciousFilesTextView.setText(String.valueOf(count));
        interruptedText.setVisibility(View.GONE);
        progressContainer.setVisibility(View.GONE);
        scanRequiredContainer.setVisibility(View.GONE);
        scanSuccessText.setVisibility(View.GONE);
        maliciousFilesContainer.setVisibility(View.VISIBLE);
    }

    private boolean dbContainsFiles() {
        SQLiteDatabase db = sqliteHelper.getReadableDatabase();
        Cursor c = db.query(FilesTable.TABLE_NAME, null, null, null, null, null, null);
        return c.getCount() > 0;
    }

    private void showScanInterruptedUi() {
        interruptedText.setVisibility(View.VISIBLE);
        progressContainer.setVisibility(View.GONE);
        scanRequiredContainer.setVisibility(View.GONE);
        scanSuccessText.setVisibility(View.GONE);
        buttonsContainer.setVisibility(View.GONE);
        maliciousFilesContainer.setVisibility(View.GONE);
        enableScanNowButton();
    }



    @Override
    protected void onPause() {
        super.onPause();
        // Pausing makes the scan loop stop at its next file and mark the scan as interrupted.
        appRunning = false;
        pref.edit().putBoolean(MyConstants.APP_RUNNING, false).apply();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem item = menu.findItem(R.id.weeklyScan);
        // Uses the same default of true as onCreate, so the checkbox matches whether the alarm was
        // started.
        item.setChecked(pref.getBoolean(MyConstants.WEEKLY_SCAN_PREF, true));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.weeklyScan:
                // A checkable menu item does not toggle itself, so its state is flipped here
                // before it is read and stored.
                item.setChecked(!item.isChecked());
                boolean isChecked = item.isChecked();
                if (isChecked) {
                    pref.edit().putBoolean(MyConstants.WEEKLY_SCAN_PREF, true).apply();
                    startAlarm();
                } else {
                    pref.edit().putBoolean(MyConstants.WEEKLY_SCAN_PREF, false).apply();
                    stopAlarm();
                }
                break;
            case R.id.rate:
                rate();
                break;
            case R.id.share:
                share();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void stopAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, AlarmReceiver.class);
        // Builds an intent equal to the one in startAlarm, with the same request code, so that
        // cancel matches the scheduled alarm.
        PendingIntent pi = PendingIntent.getBroadcast(this, MyConstants.ALARM_REQUEST_CODE, intent, 0);
        try {
            // Failures are ignored, so turning off the reminder cannot crash the menu handler.
            alarmManager.cancel(pi);
        } catch (Exception e) {
        }
    }

    private void startAlarm() {
        stopAlarm();
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, AlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(this, MyConstants.ALARM_REQUEST_CODE, intent, 0);
        // RTC_WAKEUP wakes the device. Started at time T, the alarm fires at T plus 604,800,000 ms
        // and then every seven days after that.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + DAYS_SEVEN, DAYS_SEVEN, pi);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.scan_now:
                beginScan();
                break;
            case R.id.okButton:
                // Clearing the flag lets setUi fall through to the interrupted or recent-scan
                // checks, and both of those re-enable Scan Now.
                pref.edit().putBoolean(MyConstants.WAITING_FOR_RESPONSE, false).apply();
                okButton.setVisibility(View.GONE);
                setUi();
                showAd();
                break;
            case R.id.viewFiles:
                // Answering Yes treats the files as ignored by clearing the pending-result flag.
                // No only closes the dialog and keeps the result panel.
                new AlertDialog.Builder(this)
                        .setTitle("Warning")
                        .setMessage("Are you sure you want to ignore these files?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                pref.edit().putBoolean(MyConstants.WAITING_FOR_RESPONSE, false).apply();
                                dialog.cancel();
                                setUi();
                                showAd();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();
                break;
            case R.id.autoClean:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setTitle("Please Wait");
                progressDialog.setMessage("Cleaning files...");
                progressDialog.show();
                Handler handler = new Handler();
                // After 5000 ms the dialog closes, the pending-result flag is cleared and the
                // panel is redrawn. No file is read or changed along this path.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.cancel();
                        pref.edit().putBoolean(MyConstants.WAITING_FOR_RESPONSE, false).apply();
                        setUi();
                        showAd();
                    }
                }, 5000);

                break;
        }
    }

    private void beginScan() {
        // Resets all per-scan state, because collectFiles appends to fileList and the same list is
        // reused across scans.
        fileList.clear();
        fileCount = 0;
        progressPercentage = 0;
        // Cleared now so a scan that finishes normally is not shown as interrupted. FileScanTask
        // sets it again if the user leaves.
        pref.edit().putBoolean(MyConstants.SCAN_INTERRUPTED, false).apply();
        showProgressUi();
        fileNameTextView.setText("");
        progressHeaderTextView.setText(getString(R.string.initializing_scan));
        progressBar.setProgress(0);
        progressContainer.setVisibility(View.VISIBLE);
        doNotClose.setVisibility(View.VISIBLE);
        disableScanNowButton();
        scanNow.setAlpha(0.5f);
        // Starts the chain, and FileScanTask is launched from this task's onPostExecute.
        new FilesCountTask().execute();
    }

    private class FilesCountTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a background thread because the recursive listing can take a long time on
            // large storage.
            collectFiles(DATA_PATH);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread only after the whole tree has been collected, so the size
            // FileScanTask reads is final.
            new FileScanTask().execute();
        }
    }


    private class FileScanTask extends AsyncTask<Void, String, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressHeaderTextView.setText(getString(R.string.scanning));
        }

        @Override
        protected Void doInBackground(Void... params) {
            int size = fileList.size();
            for (int i = 0; i < size; i++) {
                // Checked before every file. Once the activity pauses, the loop stops, and the
                // stored flag makes setUi show the interrupted panel on return.
                if (!appRunning) {
                    pref.edit().putBoolean(MyConstants.SCAN_INTERRUPTED, true).apply();
                    break;
                }
                // The percentage of files already passed, computed before file i is shown. With
                // 200 files, i = 50 gives 25 and the last file gives 99, so the bar never reaches
                // 100 inside the loop.
                progressPercentage = (int) (((float) i / size) * 100);
                // Hands the name to onProgressUpdate on the UI thread, which also reads the
                // progressPercentage that was just set.
                publishProgress(fileList.get(i).getName());
                try {
                    // The 50 ms pause per entry sets the scan length, so 1,000 entries take about
                    // 50 seconds.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            fileNameTextView.setText(values[0]);
            progressBar.setProgress(progressPercentage);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // onPostExecute still runs after an interrupted loop, but appRunning is false then, so
            // no result or scan time is recorded.
            if (appRunning) {
                showViewFilesUi();
                // Written after showViewFilesUi so that the next setUi treats this as a recent
                // scan.
                pref.edit().putLong(MyConstants.LAST_SCAN_TIME, Calendar.getInstance().getTimeInMillis()).apply();
                setLastScanDate();
                doNotClose.setVisibility(View.GONE);
                // Loads an interstitial, which the listener from setUpInters shows as soon as it
                // arrives.
                requestInterstitial();
            }
        }


    }

    /**
     * Depth-first walk that adds every entry, directories included, before descending into each
     * directory. A path whose listing returns null adds nothing. For example, a tree holding
     * x/y.txt yields x, then y.txt.
     */
    private void collectFiles(String dirPath) {
        File f = new File(dirPath);
        File[] files = f.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                fileCount++;
                File file = files[i];
                fileList.add(file);
                if (file.isDirectory()) {
                    collectFiles(file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Shows the status line for four seconds after launch, then hides it with INVISIBLE so the
     * layout keeps its space.
     */
    private void displayStatusText() {
        statusText.setVisibility(View.VISIBLE);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                statusText.setVisibility(View.INVISIBLE);
            }
        }, 4000);
    }

    /**
     * Changes the enabled state and the dimmed alpha together so that the button looks as disabled
     * as it is.
     */
    private void disableScanNowButton() {
        scanNow.setEnabled(false);
        scanNow.setAlpha(0.5f);
    }

    private void enableScanNowButton() {
        scanNow.setEnabled(true);
        scanNow.setAlpha(1f);
    }

    private void share() {
        // Any failure in building or launching the chooser is ignored.
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            String sAux = "\nEasy Clean Antivirus\n" +
                    "Removes virus and malware from your device\n\n";
            // Builds the store link from the package name, so the link matches whatever package is
            // installed.
            sAux = sAux + "https://play.google.com/store/apps/details?id=" + this.getPackageName() + "\n";
            i.putExtra(Intent.EXTRA_TEXT, sAux);
            startActivity(Intent.createChooser(i, "Share via"));
        } catch (Exception e) {
        }
    }

    private void rate() {
        // Tries a store app first through the market scheme. NO_HISTORY, NEW_DOCUMENT and
        // MULTIPLE_TASK keep the store out of this app's back stack, so Back returns here.
        Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // When no app handles market links, the same store page opens in a browser over HTTP.
            uri = Uri.parse("http://play.google.com/store/apps/details?id="
                    + this.getPackageName());
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

}
