/*
 * Builds MainActivity with the chosen permissions, selects a tab, and lets 1.5 s of microphone and
 * looper time pass before each test inspects that tab's fragment. Exports are checked end to end:
 * exactly one .tsv file must appear in the external files folder, a chooser wrapping ACTION_SEND
 * must be started, and the content address it shares must read back the same lines. Calibration
 * tests run the calibration across real time, a rotation and a level jump, and read the saved
 * factor from the Data_Calibration file. MainActivity's static flags and FileProvider's cache are
 * reset before every test.
 */
package com.caldario.soundanalyzerapp;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;

import androidx.core.content.FileProvider;

import com.google.android.material.tabs.TabLayout;

import app.audio.calibration.CalibrationFragment;
import app.audio.calibration.FiltersFragment;
import app.audio.calibration.MeasureFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each tab's jobs through the running MainActivity, with the microphone fed a 1 kHz tone. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // These are static on MainActivity and outlive each activity, so every test starts from
        // the same values.
        MainActivity.pendingTab = 0;
        MainActivity.micDenied = false;
        MainActivity.calibrated = false;
        // RMS 1000 at 1 kHz with the default factor 16000 reads 94 + 20 log10(1000/16000), about
        // 69.92 dB, the 69.9 the measure and band tests expect.
        Microphone.feed(Microphone.tone(1000, 1000));
    }

    /** FileProvider keeps its folders in a static cache, while the host gives each test new ones. */
    @Before
    public void forgetSharedFolders() throws Exception {
        // sCache is a private static map reached by reflection; clearing it means no folder cached
        // in an earlier test is reused.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void close() {
        // Every test calls start, so controller is set here.
        controller.pause().stop().destroy();
    }

    private void start(int tab, String... permissions) throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // Storage is reported mounted so exports can write to the external files folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(tab).select();
        // Gives the analyzer 1.5 s of blocks to fill levels and timers before the checks.
        Microphone.run(1500);
    }

    private List<String> exported(String prefix) throws Exception {
        // Exactly one report with this prefix must exist in the folder.
        File[] files = activity.getExternalFilesDir("").listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(".tsv"));
        assertEquals(1, files.length);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The report is shared as a content address that the receiving app can read.
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            List<String> lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines().collect(Collectors.toList());
            // The shared stream must read line for line like the file, so the address points at
            // the written report.
            assertEquals(Files.readAllLines(files[0].toPath()), lines);
            return lines;
        }
    }

    @Test
    public void measureTabShowsTickedValuesKeepsOneToFourTicksAndExportsStatistics() throws Exception {
        start(0, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MeasureFragment measure = activity.measureFragment;
        // Only ticked quantities show; by default these are LAeq and LAF, both 69.9 dB from the
        // tone.
        assertEquals("LAeq  69.9 dB\nLAF  69.9 dB", measure.valuesView.getText().toString());

        List<CheckBox> boxes = measure.checkBoxes;
        // Ticking 0 and 1 beside the default 6 and 7 reaches four, so ticking 2 is refused and its
        // box stays clear.
        boxes.get(0).setChecked(true);
        boxes.get(1).setChecked(true);
        boxes.get(2).setChecked(true);
        assertFalse(boxes.get(2).isChecked());
        assertEquals(List.of(0, 1, 6, 7), measure.selectedItems);
        // Clearing down to one tick works, but clearing the last one is refused, leaving 7
        // checked.
        for (int i : new int[]{0, 1, 6}) {
            boxes.get(i).setChecked(false);
        }
        boxes.get(7).setChecked(false);
        assertTrue(boxes.get(7).isChecked());
        assertEquals(List.of(7), measure.selectedItems);

        MeasureFragment.startButton.performClick();
        measure.exportButton.performClick();
        List<String> lines = exported("Statistics_data_");
        // The statistics section starts at the first line beginning with the Statistics and LZE
        // header.
        int header = lines.indexOf(lines.stream().filter(l -> l.startsWith("Statistics\tLZE (dB)")).findFirst().get());
        // Max and Min rows show n/a in the first two value columns, followed by the time series
        // header; every later row must have 17 tab-separated fields.
        assertTrue(lines.get(header + 1).startsWith("Max\tn/a\tn/a\t"));
        assertTrue(lines.get(header + 2).startsWith("Min\tn/a\tn/a\t"));
        assertTrue(lines.get(header + 3).startsWith("Time (s)\tLZE (dB)"));
        assertTrue(lines.size() > header + 4);
        for (String row : lines.subList(header + 4, lines.size())) {
            assertEquals(17, row.split("\t").length);
        }
    }

    @Test
    public void bandTabShowsBandsRebuildsOnOrderChangeAndMarksTappedBar() throws Exception {
        start(1, Manifest.permission.RECORD_AUDIO);
        FiltersFragment filters = activity.bandFiltersFragment;
        // 16 is the index of 1000 Hz among the 29 third-octave bands starting at 25 Hz.
        assertEquals(16, highestBar(filters));
        assertNotEquals("00:00:00", filters.timerView.getText().toString());

        // Order choice 1 rebuilds the chart with 11 bars, the tone landing at index 5.
        filters.orderSpinner.setSelection(1);
        Microphone.run(1500);
        assertEquals(11, filters.barEntries.size());
        assertEquals(5, highestBar(filters));

        long now = SystemClock.uptimeMillis();
        // 5.5/11 of the chart width is the centre of the sixth of 11 equal slots, the bar at index
        // 5.
        float x = filters.chart.getWidth() * 5.5f / 11;
        filters.chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        filters.chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
        String marker = ((FiltersFragment.ChartMarkerView) filters.chart.marker).markerText.getText().toString();
        // Either 69.9 or 70.0 dBA is accepted for the 1 kHz bar.
        assertTrue(marker, marker.startsWith("1000Hz\n69.9 dBA") || marker.startsWith("1000Hz\n70.0 dBA"));
    }

    private static int highestBar(FiltersFragment filters) {
        // Index of the first tallest bar among the first bandCount entries; ties keep the lower
        // index.
        int best = 0;
        for (int i = 0; i < filters.bandCount; i++) {
            if (filters.barEntries.get(i).getVal() > filters.barEntries.get(best).getVal()) {
                best = i;
            }
        }
        return best;
    }

    @Test
    public void bandExportWritesTheSpectrumAndSharesIt() throws Exception {
        start(1, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FiltersFragment.pauseButton.performClick();
        activity.bandFiltersFragment.exportButton.performClick();
        List<String> lines = exported("Spectrum_data_");
        assertEquals("Mode: \t1/3 octave bands / A / Fast", lines.get(1));
        // The header lists all 29 bands plus Global, and exactly one line per stored spectrum
        // frame must follow, at least one.
        int header = lines.indexOf("Time (s) / Frequency\t25 Hz\t31.5 Hz\t40 Hz\t50 Hz\t63 Hz\t80 Hz\t100 Hz\t125 Hz\t160 Hz\t200 Hz\t250 Hz\t315 Hz\t400 Hz\t500 Hz\t630 Hz\t800 Hz\t1000 Hz\t1250 Hz\t1600 Hz\t2000 Hz\t2500 Hz\t3150 Hz\t4000 Hz\t5000 Hz\t6300 Hz\t8000 Hz\t10000 Hz\t12500 Hz\t16000 Hz\tGlobal");
        assertTrue(header > 0);
        assertEquals(activity.bandFiltersFragment.spectrumFrames.size(), lines.size() - header - 1);
        assertTrue(lines.size() - header - 1 > 0);
    }

    @Test
    public void bandExportAsksForStorageFirst() throws Exception {
        start(1, Manifest.permission.RECORD_AUDIO);
        FiltersFragment.pauseButton.performClick();
        activity.bandFiltersFragment.exportButton.performClick();
        // Without storage permission the export asks for it with code 2 and leaves the exporting
        // flag set.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(activity.bandFiltersFragment.exporting);
    }

    @Test
    public void calibrationSavesTheNewFactorAndReadsItBackOnResume() throws Exception {
        start(2, Manifest.permission.RECORD_AUDIO);
        CalibrationFragment calibration = activity.calibrationFragment;
        // Calibrate, then 11.5 s of microphone time for the run to end; the expected factor below
        // uses a 75 dB reference.
        calibration.calibrateButton.performClick();
        Microphone.run(11500);
        calibration.seekBar.setProgress(150);
        calibration.fab.performClick();

        // Scales the default 16000 by the gap between measured and reference level and rounds to
        // 0.1: measured 69.9 against 75 gives 10^(-5.1/20) times 16000, about 8894.
        double factor = Math.round(Math.pow(10, (calibration.measuredLevel - 75.0) / 20) * 16000 * 10) / 10.0;
        String saved = new String(Files.readAllBytes(activity.getFileStreamPath("Data_Calibration").toPath()));
        // The file starts with the factor and a tab; what follows the tab is shown after Last
        // calibration: in lastCalText.
        assertEquals(factor + "\t", saved.substring(0, saved.indexOf('\t') + 1));
        assertEquals("Last calibration: " + saved.substring(saved.indexOf('\t') + 1), calibration.lastCalText.getText().toString());
        // Saving returns the pager to the Measure tab.
        assertEquals(0, MainActivity.viewPager.getCurrentItem());

        // Pausing and resuming must load the saved factor into the shared analyzer.
        controller.pause().resume();
        assertEquals(factor, MainActivity.analyzer.calibrationFactor, 0);
    }

    @Test
    public void calibrationRunOutlivesItsScreenWhenTheDeviceRotates() throws Exception {
        start(2, Manifest.permission.RECORD_AUDIO);
        CalibrationFragment calibration = activity.calibrationFragment;
        calibration.calibrateButton.performClick();
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // Records any uncaught exception of the calibration thread so the test can require none.
        calibration.calThread.setUncaughtExceptionHandler((thread, e) -> crash.set(e));
        Microphone.run(2000);
        // The activity is replaced mid-run; the calibration thread must still finish within the
        // next 10 s without throwing.
        controller.recreate();
        activity = controller.get();
        Microphone.run(10000);
        assertFalse(calibration.calThread.isAlive());
        assertNull(crash.get());
    }

    @Test
    public void anEmptyCalibrationFileReadsAsNoCalibration() throws Exception {
        // An empty calibration file must leave the default factor 16000 and the no-calibration
        // text.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Data_Calibration").createNewFile());
        start(2, Manifest.permission.RECORD_AUDIO);
        assertEquals(16000.0, MainActivity.analyzer.calibrationFactor, 0);
        assertEquals(activity.getString(R.string.lastCal) + activity.getString(R.string.noCal), activity.calibrationFragment.lastCalText.getText().toString());
    }

    @Test
    public void calibrationFailsWhenTheLevelJumps() throws Exception {
        start(2, Manifest.permission.RECORD_AUDIO);
        activity.calibrationFragment.calibrateButton.performClick();
        // Three seconds at RMS 1000, then RMS 3000, about 9.5 dB louder; the run must end in one
        // of the two failure toasts and write no calibration file.
        Microphone.run(3000);
        Microphone.signal = Microphone.tone(1000, 3000);
        Microphone.run(9000);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith(activity.getString(R.string.calFailure1)) || toast.equals(activity.getString(R.string.calFailure2)));
        assertFalse(activity.getFileStreamPath("Data_Calibration").exists());
    }
}
