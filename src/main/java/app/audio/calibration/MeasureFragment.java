/*
 * Shows the overall sound levels of the shared analyzer for the quantities the user ticks, starts
 * and stops a recorded overall measurement, and exports it as a statistics report. onResume starts
 * a DisplayLoop thread that, every 100 ms while the fragment is not paused, posts a ValuesUpdater
 * to the UI thread; onPause ends that loop by clearing running. The play listener restarts the
 * analyzer's measurement and turns recording on, and the pause listener turns recording off and
 * enables export. exportData takes the measurement's objects once, then writes and shares the
 * report, or asks for storage permission and is called again from onResume.
 */
package app.audio.calibration;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.startapp.sdk.ads.banner.Banner;
import com.caldario.soundanalyzerapp.MainActivity;
import com.caldario.soundanalyzerapp.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class MeasureFragment extends Fragment {

    /**
     * Going by onCreateView, resumeButton is the play button (btnPlayMes, play listener) and
     * startButton is the pause button (btnPauseMes, pause listener).
     */
    public static ImageButton resumeButton;
    public static ImageButton startButton;
    public FloatingActionButton exportButton;
    public TextView valuesView;
    // Indexes into the analyzer's 16-value row (LZE ... LEX8h); LAeq and LAF are ticked at first.
    public List<Integer> allItems;
    public List<Integer> selectedItems = new ArrayList<Integer>(Arrays.asList(6, 7));
    public List<CheckBox> checkBoxes;
    public String[] quantityLabels;
    /**
     * Keeps DisplayLoop alive: set in onResume, cleared in onPause.
     */
    public boolean running;
    /**
     * The fragment's own flag, separate from the analyzer's paused field: true until play is
     * pressed, and while true the display is not updated.
     */
    public boolean paused;
    public Thread printThread = null;
    /**
     * True while an export waits for storage permission; the retry from onResume then reuses the
     * objects below instead of taking them again.
     */
    public boolean exporting = false;
    public String fileName;
    /**
     * Objects taken from the analyzer on the first exportData call, so a report written after the
     * permission round trip describes that measurement.
     */
    public Calendar startCalendar;
    public int frameCount;
    public double timeStep;
    public ArrayList<double[]> rows;
    public boolean overloadSnapshot;
    public double[] maxValues;
    public double[] minValues;
    public ReportWriter exporter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("MeasureActivity", "onCreateView");

        View view = inflater.inflate(R.layout.fragment_measure, container, false);

        //ads
        new Banner(getActivity()).showBanner();

        valuesView = (TextView) view.findViewById(R.id.tvMesValues);
        // ValuesUpdater reads row[i] for label i, so this array must follow the analyzer's
        // 16-value row order and have at most 16 entries.
        quantityLabels = getResources().getStringArray(R.array.mes_array);
        LinearLayout checkList = (LinearLayout) view.findViewById(R.id.mesCheckList);
        allItems = new ArrayList<Integer>();
        checkBoxes = new ArrayList<CheckBox>();
        FilterCheckListener checkListener = new FilterCheckListener(this, checkBoxes);
        for (int i = 0; i < quantityLabels.length; i++) {
            CheckBox checkBox = new CheckBox(getContext());
            checkBox.setText(quantityLabels[i]);
            // selectedItems is a field, so the ticks survive a rebuilt view while the fragment
            // lives; at first only 6 and 7 are checked.
            checkBox.setChecked(selectedItems.contains(i));
            checkBox.setOnCheckedChangeListener(checkListener);
            checkList.addView(checkBox);
            checkBoxes.add(checkBox);
            allItems.add(i);
        }

        resumeButton = (ImageButton) view.findViewById(R.id.btnPlayMes);
        startButton = (ImageButton) view.findViewById(R.id.btnPauseMes);
        exportButton = (FloatingActionButton) view.findViewById(R.id.fabMesExport);
        resumeButton.setOnClickListener(new mes_playOnClickListener());
        startButton.setOnClickListener(new mes_pauseOnClickListener());
        exportButton.setOnClickListener(new mes_exportOnClickListener());

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The loop ends after its current sleep; paused also stops any further posts in the
        // meantime.
        running = false;
        paused = true;
        Log.d("MeasureActivity", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("MeasureActivity", "onResume");
        // Each resume starts in the paused state with export enabled, so the values stay still
        // until play is pressed.
        running = true;
        paused = true;
        startButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
        resumeButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.windowBackground));
        exportButton.setBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.colorAccent));
        exportButton.setEnabled(true);
        // A new thread each time, since the previous loop ended when onPause cleared running.
        printThread = new Thread(new DisplayLoop(), "Measure Display Thread");
        printThread.start();

        // A pending export, set while waiting for storage permission, comes first; otherwise the
        // measure tab starts measuring, asking for the microphone unless it was refused before.
        if (exporting) {
            exportData();
        } else if (MainActivity.pendingTab == 0 && (MainActivity.micPermission || !MainActivity.micDenied)) {
            // performClick goes through the play listener, which asks for the microphone if
            // permission is still missing.
            resumeButton.performClick();
        }
    }

    // The statistics report of the stopped measurement; without storage permission the first call
    // asks for it and onResume calls back here, as in FiltersFragment.exportData.
    public final void exportData() {
        if (!exporting) {
            // Empty rows mean nothing was recorded since the last reset, so there is no report and
            // no permission request.
            if (MainActivity.analyzer.spectrum.isEmpty()) {
                return;
            }
            // The name comes from the measurement's start time, so exporting the same measurement
            // again gives the same name.
            fileName = "Statistics_data_" + new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").format(MainActivity.analyzer.startCalendar.getTime()) + ".tsv";
            startCalendar = MainActivity.analyzer.startCalendar;
            frameCount = MainActivity.analyzer.frameTotal;
            timeStep = MainActivity.analyzer.timeStep;
            rows = MainActivity.analyzer.spectrum;
            overloadSnapshot = MainActivity.analyzer.overload;
            maxValues = MainActivity.analyzer.maxLevels;
            minValues = MainActivity.analyzer.minLevels;
        }

        if (MainActivity.storagePermission) {
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                // exporting is left as it was, so a pending export is tried again on the next
                // onResume.
                Toast.makeText(getContext(), getResources().getString(R.string.exportMesError), Toast.LENGTH_LONG).show();
            } else {
                exporter = new ReportWriter(getContext(), fileName, MainActivity.numberFormat, startCalendar, frameCount, timeStep, rows, overloadSnapshot, maxValues, minValues, MainActivity.calibrated, MainActivity.calibrationUnit, MainActivity.analyzer.duration);
                exporter.writeReport();
                // The authority must match the app's file provider, and the file is looked up in
                // the root of the external files directory, where ReportWriter is expected to put
                // fileName.
                Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", new File(getContext().getExternalFilesDir(""), fileName));
                Intent exportIntent = new Intent(Intent.ACTION_SEND);
                exportIntent.setType("vnd.android.cursor.dir/email");
                exportIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                exportIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // Lets the receiving app read the content Uri without storage permission of its
                // own.
                exportIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                exportIntent.putExtra(Intent.EXTRA_SUBJECT, fileName);
                exportIntent.putExtra(Intent.EXTRA_TEXT, exporter.summary);
                startActivity(Intent.createChooser(exportIntent, getResources().getString(R.string.exportMessage)));
                exporting = false;
            }
        } else if (exporting) {
            // Second call still without permission, i.e. after a refusal: the pending export is
            // dropped quietly.
            exporting = false;
        } else {
            // Marked pending before asking, so onResume calls back here once the permission dialog
            // closes.
            exporting = true;
            ((MainActivity) getActivity()).requestStoragePermission();
        }
    }

    public class mes_playOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // No measuring starts on this click; only the permission request is made.
            if (!MainActivity.micPermission) {
                ((MainActivity) getActivity()).requestMicPermission();
            } else if (paused) {
                paused = false;
                // Resets Leq, max/min, rows and overload, so the rows recorded from here belong to
                // the new measurement.
                MainActivity.analyzer.startMeasurement();
                MainActivity.analyzer.recording = true;
                resumeButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
                startButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.windowBackground));
                exportButton.setBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.colorButton));
                // Export is off while recording, so a report is only taken from a stopped
                // measurement.
                exportButton.setEnabled(false);
            }
        }
    }

    public class mes_pauseOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            paused = true;
            // Only the rows stop here; the analyzer's Leq, max and min keep updating until the
            // next play resets them.
            MainActivity.analyzer.recording = false;
            startButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
            resumeButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.windowBackground));
            exportButton.setBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.colorAccent));
            exportButton.setEnabled(true);
        }
    }

    public class mes_exportOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            exportData();
        }
    }

    // Polls every 100 ms and, while playing, posts the ticked quantities' values to the UI thread.
    public class DisplayLoop implements Runnable {
        @Override
        public void run() {
            while (running) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    // An interrupt is only logged; the loop goes on while running is true.
                    e.printStackTrace();
                }
                if (!paused) {
                    try {
                        // Once the fragment is detached getActivity() returns null; the exception
                        // is caught, so a loop outliving its view does not end the thread
                        // abruptly.
                        getActivity().runOnUiThread(new ValuesUpdater());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public class ValuesUpdater implements Runnable {
        @Override
        public void run() {
            // Read once: overall() replaces the whole array after each block, so every value shown
            // comes from the same block.
            double[] row = MainActivity.analyzer.overallLevels;
            String text = "";
            for (int item : selectedItems) {
                // Lines follow the order of selectedItems, and each item is both the label index
                // and the row index.
                text += quantityLabels[item] + "  " + MainActivity.numberFormat.format(row[item]) + " dB\n";
            }
            // trim drops the last newline.
            valuesView.setText(text.trim());
        }
    }
}
