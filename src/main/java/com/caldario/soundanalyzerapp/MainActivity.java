/*
 * Hosts a three-page tab pager (measure, band filters, calibration) and owns the audio pipeline,
 * which it keeps in static fields. On each resume it re-reads permissions, builds a capture object
 * and an analyzer, starts a bridge thread that hands each captured buffer to the analyzer, and
 * loads the last stored calibration line. Selecting a tab switches the analyzer's filterMode and
 * drives the fragments through simulated button clicks. onPause stops analysis and recording and
 * clears running, which the bridge loop checks. The UI language comes from a saved preference or
 * the device default and sets a one-decimal number format; picking a new language saves it and
 * recreates the activity.
 */
package com.caldario.soundanalyzerapp;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.audio.calibration.AudioAnalyzer;
import app.audio.calibration.AudioCapture;
import app.audio.calibration.CalibrationFragment;
import app.audio.calibration.FiltersFragment;
import app.audio.calibration.MeasureFragment;

import com.google.android.material.tabs.TabLayout;
import com.startapp.sdk.adsbase.StartAppAd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    public static int weightingPosition, orderPosition;

    /**
     * Static and replaced by new objects on every onResume, so code holding an older reference
     * sees a stopped instance after a pause and resume.
     */
    public static AudioAnalyzer analyzer;
    public static AudioCapture recorder;

    /**
     * Loop condition for BridgeRunnable: set true in onResume, false in onPause or when there is
     * no microphone permission.
     */
    public boolean running;
    public Thread bridgeThread =null;

    public Context appContext;

    /**
     * Set true when a calibration line parses; set false only in the branch where the file stream
     * is null.
     */
    public static boolean calibrated =false;
    public static boolean micPermission =false;
    public static boolean storagePermission =false;
    /**
     * Set when the microphone request is refused; nothing in this class clears it.
     */
    public static boolean micDenied =false;
    public static int selectedTab = 0;
    public static ViewPager viewPager;
    public static int sampleRateA = 0;
    public static int timePosition = 0;
    public static List<String> bandLabels;
    public static DecimalFormat numberFormat;
    public static String calibrationUnit;
    public static final Locale spanishLocale = new Locale("es");
    public static final Locale portugueseLocale = new Locale("pt");
    /**
     * Remembers the chosen tab across pause and resume; onResume restores only tab 1, and any
     * other value reopens the measure tab.
     */
    public static int pendingTab=0;
    public TabLayout tabLayout;


    /**
     * Backed by the private file "Data_saved"; the "Language" key holds a Locale string such as
     * "es".
     */
    public static SharedPreferences preferences=null;

    public MeasureFragment measureFragment;
    public FiltersFragment bandFiltersFragment;
    public CalibrationFragment calibrationFragment;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Log.d("MainActivity", "onCreate");

        appContext = getApplicationContext();
        preferences = appContext.getSharedPreferences("Data_saved", Context.MODE_PRIVATE);

        // The literal "null" marks that no language has been saved yet.
        String selectedLanguage = preferences.getString("Language", "null");

        Configuration config = new Configuration();

        // A saved language wins over the device: a French device with "es" saved shows Spanish.
        if (!selectedLanguage.equals("null")) {


            numberFormat = (DecimalFormat)NumberFormat.getNumberInstance(new Locale(selectedLanguage));
            config.locale = new Locale(selectedLanguage);



        } else {
            // The device language code is compared with "es", "fr" and "pt"; any other language
            // falls back to English.
            if (Locale.getDefault().getLanguage().equals(spanishLocale.toString())) {

                numberFormat = (DecimalFormat)NumberFormat.getNumberInstance(spanishLocale);
                config.locale = spanishLocale;
            } else if (Locale.getDefault().getLanguage().equals(Locale.FRENCH.toString())) {

                numberFormat = (DecimalFormat)NumberFormat.getNumberInstance(Locale.FRENCH);
                config.locale = Locale.FRENCH;
            }else if (Locale.getDefault().getLanguage().equals(portugueseLocale.toString())) {

                numberFormat = (DecimalFormat)NumberFormat.getNumberInstance(portugueseLocale);
                config.locale = portugueseLocale;
            } else {

                numberFormat = (DecimalFormat)NumberFormat.getNumberInstance(Locale.ENGLISH);
                config.locale = Locale.ENGLISH;

            }
        }

        // One decimal with the locale's separator: 3.14159 becomes "3.1" in English and "3,1" in
        // Spanish.
        numberFormat.applyPattern("##0.0");


        // Must come before setContentView so the layout and tab titles load strings for the chosen
        // locale.
        getResources().updateConfiguration(config, null);

        setContentView(R.layout.activity_main);

        StartAppAd startAppAd = new StartAppAd(this);
        startAppAd.showAd();
        startAppAd.loadAd();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        viewPager = (ViewPager) findViewById(R.id.viewpager);


        // Pages keep the order they are added, so positions 0, 1 and 2 must match the cases in
        // onTabSelected.
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

        bandFiltersFragment = new FiltersFragment();
        measureFragment = new MeasureFragment();
        calibrationFragment = new CalibrationFragment();


        adapter.addFragment(measureFragment, getResources().getString(R.string.tab_measure));
        adapter.addFragment(bandFiltersFragment, getResources().getString(R.string.tab_BandFilters));
        adapter.addFragment(calibrationFragment, getResources().getString(R.string.tab_calibration));

        viewPager.setAdapter(adapter);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

                // The override does not call super, so the page change is done explicitly by
                // setCurrentItem at its end.
                tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {

                @Override
                public void onTabSelected(TabLayout.Tab tab) {

                    // Both fields are updated so onResume can reopen the band filter tab after a
                    // pause.
                    pendingTab=selectedTab=tab.getPosition();
                    switch (selectedTab){
                        case 0: // OA
                            // Any exception, for instance from a field or button not yet set, is
                            // only printed and the page still changes below.
                            try {
                                // Measure tab: filters are paused, and measuring resumes only when
                                // the microphone is allowed.
                                analyzer.filterMode =false;
                                FiltersFragment.pauseButton.performClick();
                                if(micPermission){
                                    MeasureFragment.resumeButton.performClick();
                                }

                            }catch (Exception e) {
                                e.printStackTrace();
                            }

                            break;

                        case 1: // Band filters
                            try {
                                // Band filter tab: filter mode on, the measure fragment's
                                // startButton is clicked, and the filters' playButton only with
                                // microphone permission.
                                analyzer.filterMode =true;
                                MeasureFragment.startButton.performClick();
                                if(micPermission) {
                                    FiltersFragment.playButton.performClick();
                                }

                            }catch (Exception e) {
                                e.printStackTrace();
                            }

                            break;

                        case 2: //Calibration
                            try {
                                // Calibration tab: filter mode off and both fragments' buttons are
                                // clicked without any permission check.
                                analyzer.filterMode =false;
                                MeasureFragment.startButton.performClick();
                                FiltersFragment.pauseButton.performClick();


                            }catch (Exception e) {
                                e.printStackTrace();
                            }

                            break;
                    }
                    viewPager.setCurrentItem(selectedTab);
                }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return true;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    @SuppressLint("WrongConstant")
    public boolean onOptionsItemSelected(MenuItem item){
        // This switch returns for the dialog and store items; only other items reach the rotation
        // switch below.
        switch (item.getItemId()) {



            case R.id.action_language:

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.ThemeAlertDialogCustom);
                alertDialogBuilder.setTitle(R.string.action_language);
                alertDialogBuilder.setIcon(R.drawable.ic_action_language);
                // The clicked index goes to LanguageClickListener, whose cases 0 to 3 must follow
                // the order of language_array.
                alertDialogBuilder.setItems(R.array.language_array, new LanguageClickListener());
                alertDialogBuilder.show();
                return true;

            case R.id.action_rate:
                try {
                    // With no app handling the market URI, startActivity throws
                    // ActivityNotFoundException, which is shown as a toast.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    Toast toast = Toast.makeText(this, " unable to find market app", Toast.LENGTH_LONG);
                    toast.show();
                }
                return true;

            case R.id.action_help:

                WebView mWebView;
                mWebView = new WebView(this);
                // The help string is inserted as raw HTML inside a justified body, so markup in
                // the resource is rendered.
                String unencodedHtml =
                        String.format("<html><body style=\"text-align:justify\"> %s </body></Html>",
                                getResources().getString(R.string.infohelp));
                mWebView.loadData(unencodedHtml, "text/html", "utf-8");
                // Keeps clicked links inside the dialog's WebView.
                mWebView.setWebViewClient(new UrlWebViewClient());

                AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(this, R.style.ThemeAlertDialogCustom);
                alertDialogBuilder1.setView(mWebView);
                alertDialogBuilder1.setTitle(getResources().getString(R.string.action_help));
                alertDialogBuilder1.setIcon(R.drawable.ic_action_help);
                alertDialogBuilder1.setPositiveButton("OK", new CancelClickListener()).show();

                return true;
        }

        switch (item.getItemId()) {
            case R.id.action_rotation:

                // At rotation 0 reverse portrait is requested and the item falls through to the
                // default handler; at 180 portrait is requested and true is returned; at 90 or 270
                // nothing is requested.
                int orientation = getWindowManager().getDefaultDisplay().getRotation();
                if (Surface.ROTATION_0 == orientation) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else if (Surface.ROTATION_180 == orientation) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    return true;
                }
        }


                            // Reached by unhandled items and by the rotation item unless the
                            // display was at 180.
                            return super.onOptionsItemSelected(item);
                            }

    @Override
    public void onPause(){
        Log.d("MainActivity", "onPause");
        super.onPause();


        // A recorder is created in onResume only when the microphone is allowed, so stopping it is
        // guarded the same way.
        if (micPermission) {
            analyzer.analyzing = false;
            recorder.stopRecording();
        }

        // BridgeRunnable checks this after its next wake-up and then leaves its loop.
        running = false;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 and 2 match the ones passed by requestMicPermission and
        // requestStoragePermission.
        switch (requestCode) {
            case 1 : {
                // An empty grantResults, as when the request is cancelled, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    micPermission = true;
                } else {


                    boolean showExplanation;
                    // After a denial, shouldShowRequestPermissionRationale returns false when the
                    // user chose not to be asked again, so the explaining toast shows only then;
                    // below Android M it is never shown.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        showExplanation = shouldShowRequestPermissionRationale(android.Manifest.permission.RECORD_AUDIO);
                    }else{
                        showExplanation = true;

                    }

                    if (!showExplanation) {
                        Toast.makeText(appContext, getResources().getString(R.string.Mic_permissionExplain), Toast.LENGTH_LONG).show();
                    }
                    micPermission =false;
                    micDenied=true;

                }
                return;
            }
            case 2 : {

                // Same handling as the microphone case, for the storage permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    storagePermission = true;
                } else {


                    boolean showExplanation;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        showExplanation = shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }else{
                        showExplanation = true;
                    }

                    if (!showExplanation) {
                        Toast.makeText(appContext, getResources().getString(R.string.Storage_permissionExplain), Toast.LENGTH_LONG).show();
                    }
                    storagePermission =false;
                }
                return;
            }
        }
        }

    @Override
    public void onResume(){
        super.onResume();


        // Every plain file in the external files directory is deleted on each resume;
        // subdirectories are kept. getExternalFilesDir returns null when external storage is
        // unavailable, and then nothing is deleted.
        File filesDir = appContext.getExternalFilesDir(null);
        File[] files = filesDir == null ? new File[0] : filesDir.listFiles();
        for(File file : files) {
            if(!file.isDirectory()) {
                file.delete();
            }
        }


        // Permissions are re-read on every resume, so a grant made in system settings takes effect
        // on return.
        micPermission = (ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
        storagePermission = (ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        running = true;



        if (micPermission) {

            recorder = new AudioCapture(true);
            recorder.start();

            // The analyzer works on half the recorder's bufferSize, e.g. 8192 gives 4096, at the
            // recorder's sample rate.
            analyzer = new AudioAnalyzer(true,recorder.sampleRate, recorder.bufferSize / 2, 16000.0);

        } else {
            // Without the microphone, fixed values of 44100 and 4096 are used, and running stays
            // false so the bridge thread started below exits at once.
            analyzer = new AudioAnalyzer(true, 44100, 4096, 16000.0);

            running = false;
        }

        analyzer.start();

        // Resynced from the tab strip, which may differ from the stored value after the activity
        // was recreated.
        selectedTab = tabLayout.getSelectedTabPosition();

        // A new bridge thread is made on every resume; the previous one left its loop once running
        // went false.
        bridgeThread = new Thread(new BridgeRunnable(),"Bridge Thread");

        bridgeThread.start();

        try { // Read Calibration

            // A missing file makes openFileInput throw FileNotFoundException, handled below.
            InputStream calibStream = appContext.openFileInput("Data_Calibration");
            if ( calibStream  != null ) {


                BufferedReader reader = new BufferedReader(new InputStreamReader(calibStream));
                String line;
                int counterCalib=0;
                ArrayList<String> calibDataArray = new ArrayList<>();

                // Every line is kept and logged, though only the last is used.
                while (( line = reader.readLine()) != null ) {
                    calibDataArray.add(line);
                    Log.d("Content file", calibDataArray.get(counterCalib));
                    counterCalib++;
                }
                reader.close();
                calibStream.close();
                // Only the last line of the calibration file counts; an empty file makes
                // counterCalib zero and this index negative, caught below as a missing file.
                String lastCalibData = calibDataArray.get(counterCalib-1);
                // Each line is the sensitivity, a tab, then the unit text; a line without a tab
                // makes indexOf return -1 and substring throw, caught the same way.
                double storedMag = Double.parseDouble(lastCalibData.substring(0, lastCalibData.indexOf("\t")));
                // A last line "123.4\tunit" gives a factor of 123.4 and the unit text "unit".
                analyzer.calibrationFactor = storedMag;
                calibrationUnit = lastCalibData.substring(lastCalibData.indexOf("\t")+1);

                calibrated = true;
                Log.d("Sensitivity:", String.valueOf(storedMag));

            }
            else {
                analyzer.calibrationFactor = 16000.0;
                calibrated = false;

            }

        } catch (FileNotFoundException | IndexOutOfBoundsException e) {
            e.printStackTrace();
            // With no calibration file, or an empty one, the default sensitivity is used and
            // calibrated keeps its previous value.
            analyzer.calibrationFactor = 16000.0;

        }
        catch (IOException e) {
            // Other read errors are only printed; the factor keeps whatever value it already had.
            e.printStackTrace();
        }

        // Only the band filter tab is restored; a pending calibration tab resets to 0 and shows
        // the measure page with filter mode off.
        if (pendingTab ==1){
            analyzer.filterMode =true;
            viewPager.setCurrentItem(1);

        } else {
            pendingTab=0;
            analyzer.filterMode =false;
            viewPager.setCurrentItem(0);
        }


        Log.d("MainActivity", "onResume");

    }

    @Override
    public void onStart(){
        super.onStart();
        Log.d("MainActivity", "onStart");


    }

    @Override
    public void onStop(){
        Log.d("MainActivity", "onStop");
        super.onStop();


    }

    /**
     * Each pass blocks on the recorder's monitor until something calls notify on it, then assigns
     * the recorder's samples field to the analyzer and wakes one thread waiting on analyzer.lock.
     */
    public class BridgeRunnable implements Runnable {
        @Override
        public void run() {

            while (running){
                // wait needs the monitor of the object it is called on; without synchronized it
                // throws IllegalMonitorStateException.
                synchronized (recorder) {
                    try {
                        // An interrupt is only printed; the pass still hands the current samples
                        // to the analyzer.
                        recorder.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();

                    }
                }
                analyzer.samples = recorder.samples;

                // The flag is cleared and notify is called while holding analyzer.lock, as notify
                // requires that monitor.
                synchronized (analyzer.lock) {
                    analyzer.waiting = false;
                    analyzer.lock.notify();
                }
            }
        }
    }

    /**
     * fragments and titles are parallel lists: addFragment appends to both, so one index reaches a
     * page and its title.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        public final List<Fragment> fragments = new ArrayList<>();
        public final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }

    public class LanguageClickListener implements android.content.DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            // The index from language_array maps 0 English, 1 Spanish, 2 French, 3 Portuguese; any
            // other falls back to English.
            Configuration config = new Configuration();

            switch (which){

                case 0:
                    config.locale= Locale.ENGLISH;

                    break;

                case 1:

                    config.locale=spanishLocale;

                    break;

                case 2:

                    config.locale=Locale.FRENCH;
                    break;

                case 3:

                    config.locale=portugueseLocale;
                    break;

                default:
                    config.locale=Locale.ENGLISH;
            }
            getResources().updateConfiguration(config, null);
            Locale locale = config.locale;
            SharedPreferences.Editor ed = preferences.edit();
            // Stored as the locale string, e.g. "fr", which onCreate reads back; commit writes
            // before the activity is finished.
            ed.putString("Language", locale.toString());
            ed.commit();

            // The analyzer is asked to restart, and the loop below holds the calling thread until
            // the analyzer reports it is no longer busy.
            analyzer.restartRequested =true;
            while(analyzer.busy){
                // Busy-wait until the analyzer clears its busy flag.
            }

            // Finishing and starting the same intent recreates the activity, so onCreate applies
            // the saved language.
            finish();
            startActivity(getIntent());
        }
    }

    public class CancelClickListener implements android.content.DialogInterface.OnClickListener {
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void onClick(DialogInterface dialog, int which) {
            // Closes the help dialog when OK is pressed.
            dialog.cancel();
        }
    }

    public class UrlWebViewClient extends WebViewClient

    {

        @Override

        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Returning true after loading the link here stops the system from handing it to
            // another app.
            view.loadUrl(url);

            return true;

        }
    }

    /**
     * Asks only when not already granted; the result comes back to onRequestPermissionsResult with
     * code 1.
     */
    public void requestMicPermission() {

        // Here, this is the current activity
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.RECORD_AUDIO},
                        1);
        }
    }

    /**
     * Same as the microphone request, for storage, with code 2.
     */
    public void requestStoragePermission() {

        // Here, this is the current activity
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
        }
    }

}
