/*
 * Shows live per-band sound levels as a bar chart, with an elapsed-time display and an overload
 * indicator, and exports the captured spectrum as a shared TSV report. The three spinners write
 * their positions into MainActivity's static fields and push them into the shared analyzer, and
 * any change triggers a reset. onResume starts two background loops. TimerLoop polls the analyzer
 * every 100 ms and posts ChartRefreshTask to redraw while not paused. OverloadBlinkLoop flashes
 * the overload icon. startRecording must run before the first redraw, because it sizes the bar
 * entries, levels and labels that the redraw indexes.
 */
package app.audio.calibration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.startapp.sdk.ads.banner.Banner;
import com.caldario.soundanalyzerapp.MainActivity;
import com.caldario.soundanalyzerapp.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

@SuppressWarnings({"deprecation"})
public class FiltersFragment extends Fragment implements OnChartGestureListener, Spinner.OnItemSelectedListener {

    // These buttons are static, so each onCreateView replaces the references seen by every
    // instance of this fragment.
    public static ImageButton resetButton;
    public static ImageButton playButton;
    public static ImageButton pauseButton;
    public FloatingActionButton exportButton;
    // Variables
    public int bandIndex;
    public String[] band3Labels;
    public String[] band1Labels;
    public Spinner orderSpinner;
    public Spinner filterTypeSpinner;
    public Spinner timeSpinner;
    public Calendar startCalendar;
    public String fileName;
    public ReportWriter exporter;
    // This and the export fields from here to labelSuffix hold a snapshot taken by exportData. A
    // deferred export, resumed after the storage permission request, writes the same data that was
    // on screen when export was first pressed.
    public double timeStep;
    public ArrayList<double[]> spectrumFrames;
    public boolean overloadSnapshot;
    public String filterType;
    public String timeRange;
    public int frameCount;
    public String labelSuffix;
    // Display
    public TextView timerView;
    public ImageView timerIcon;
    public BarChart chart;
    // Loop condition for both background threads: cleared in onPause, so each loop exits at its
    // next check, and set again in onResume before new threads start.
    public boolean running;
    // While true, TimerLoop keeps sleeping but stops copying levels and posting redraws, so the
    // chart and timer freeze.
    public boolean paused;
    // Number of frequency bands. The chart holds bandCount + 2 bars: the bands, an empty spacer at
    // index bandCount, and the global level at bandCount + 1.
    public int bandCount;
    public Thread printThread = null;
    public Thread realTimeThread = null;
    // Written by TimerLoop on its thread and read by ChartRefreshTask on the UI thread.
    public long elapsedTime;
    public long startTime;
    public ArrayList<String> xLabels;
    public boolean exporting = false;
    // Band levels followed by the global level at index bandCount, so it needs at least bandCount
    // + 1 entries.
    public double[] levels;
    public ImageView overloadIcon;
    public boolean overloadFlag;
    public ArrayList<BarEntry> barEntries;
    public BarDataSet barDataSet;
    // Appended after "dB" in marker text and passed to the report. It is empty for the third
    // weighting choice.
    public String weightingLabel = "A";

    @SuppressLint("ResourceType")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.d("FiltersActivity", "onCreateView");

        View view = inflater.inflate(R.layout.fragment_fil, container, false);

        //ads
        new Banner(getActivity()).showBanner();
       

        Resources res = getResources();
        band3Labels = res.getStringArray(R.array.fil_freqb3_array);
        band1Labels = res.getStringArray(R.array.fil_freqb1_array);

        // All three spinners share this fragment as listener, and onItemSelected tells them apart
        // by view id.
        orderSpinner = (Spinner) view.findViewById(R.id.fil_spinner1);
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(getContext(), R.array.fil_n_array, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        orderSpinner.setAdapter(spinnerAdapter);
        orderSpinner.setOnItemSelectedListener(this);

        filterTypeSpinner = (Spinner) view.findViewById(R.id.fil_spinner);
        ArrayAdapter<CharSequence> spinnerAdapter2 = ArrayAdapter.createFromResource(getContext(), R.array.fil_array, android.R.layout.simple_spinner_item);
        spinnerAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filterTypeSpinner.setAdapter(spinnerAdapter2);
        filterTypeSpinner.setOnItemSelectedListener(this);

        timeSpinner = (Spinner) view.findViewById(R.id.fil_spinner2);
        ArrayAdapter<CharSequence> spinnerAdapter3 = ArrayAdapter.createFromResource(getContext(), R.array.fil_time_array, android.R.layout.simple_spinner_item);
        spinnerAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeSpinner.setAdapter(spinnerAdapter3);
        timeSpinner.setOnItemSelectedListener(this);
        timerIcon = (ImageView) view.findViewById(R.id.imageViewTimer);

        timerView = (TextView) view.findViewById(R.id.tViewTimer);

        overloadIcon = (ImageView) view.findViewById(R.id.overloadFil);

        chart = (BarChart) view.findViewById(R.id.Barchart);
        // The gesture callbacks below only log, so this registration affects nothing but log
        // output.
        chart.setOnChartGestureListener(this);

        resetButton = (ImageButton) view.findViewById(R.id.btnRAZFil);
        playButton = (ImageButton) view.findViewById(R.id.btnPlayFil);
        pauseButton = (ImageButton) view.findViewById(R.id.btnPauseFil);
        exportButton = (FloatingActionButton) view.findViewById(R.id.fabFilterExport);

        // The reset button restarts capture and the timer without changing the paused state.
        resetButton
                .setOnClickListener(new fil_setOnClickListener());
        playButton.setOnClickListener(new fil_playOnClickListener());
        pauseButton.setOnClickListener(new fil_pauseOnClickListener());
        exportButton.setOnClickListener(new fil_exportOnClickListener());

        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
        
    }

    @Override
    public void onPause() {
        super.onPause();
        // Lets both loops end; onResume creates fresh threads rather than reusing these.
        running = false;
        paused = true;
		Log.d("FiltersActivity", "onPause");
      	

    }

    @Override
    public void onResume() {
        super.onResume();
		Log.d("FiltersActivity", "onResume");
        running = true;
        // Puts the screen into the paused look: pause highlighted, play dimmed, export enabled.
        pauseButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
        playButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.windowBackground));
        exportButton.setBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.colorAccent));
        exportButton.setEnabled(true);
        // Starts paused so TimerLoop posts no redraw before startRecording has built the bar
        // entries; play clears it after calling startRecording.
        paused = true;
        printThread = new Thread(new TimerLoop(), "Print Display Thread");
        printThread.start();
        realTimeThread = new Thread(new OverloadBlinkLoop(), "Print DReal Time Thread");
        realTimeThread.start();

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);

        AxisBase axisLeft = chart.getAxisLeft();
        // The left and right axes share a fixed 0 to 120 range. This puts the spacer bar's -100
        // value below view.
        axisLeft.setAxisMaxValue(120f);
        axisLeft.setAxisMinValue(0f);

        AxisBase axisRight = chart.getAxisRight();
        axisRight.setAxisMaxValue(120f);
        axisRight.setAxisMinValue(0f);

        // Touch
         chart.setDescription("");//disabling the description
    	 chart.setDrawBorders(true);// drawing the borders
       	 // enable highlighter with one finger
        chart.setHighlightPerTapEnabled(true);
        chart.setHighlightPerDragEnabled(true); // enable/disable highlight on dragging over a column
        // Shows a popup above the highlighted bar; its text comes from
        // ChartMarkerView.refreshContent.
        ChartMarkerView mv = new ChartMarkerView(getContext(), R.layout.custom_marker_view_layout);
        chart.setMarkerView(mv);

        // Generalsettings
        MainActivity.analyzer.bandMode = MainActivity.orderPosition;
        // Reapplies the stored spinner positions to the analyzer on every resume, since other
        // screens may have changed them.
        setWeightingMode(MainActivity.weightingPosition);
        setRangeMode(MainActivity.timePosition);

        // A pending export is finished first. This resume can be the return from the storage
        // permission request started by exportData. Otherwise, when this tab is pending, recording
        // starts if the mic is permitted, or permission is asked unless it was denied before.
        if (exporting) {
            exportData();
        } else if (MainActivity.pendingTab == 1 && MainActivity.micPermission) {
            // Goes through the play listener, which acts only because paused was just set true.
            playButton.performClick();
        } else if (MainActivity.pendingTab == 1 && !MainActivity.micDenied) {
            ((MainActivity) getActivity()).requestMicPermission();
        }


    }


    @Override
    public void onStop() {
		Log.d("FiltersActivity", "onStop");
        super.onStop();
        
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The order position doubles as the analyzer's bandMode, which startRecording later reads
        // to pick band labels.
        if (parent.getId() == R.id.fil_spinner1) {
            // The order spinner position is stored in MainActivity.orderPosition and used directly as
            // bandMode.
            MainActivity.orderPosition = position;
            MainActivity.analyzer.bandMode = MainActivity.orderPosition;
        } else if (parent.getId() == R.id.fil_spinner) {
            MainActivity.weightingPosition = position;
            setWeightingMode(MainActivity.weightingPosition);
        } else if (parent.getId() == R.id.fil_spinner2) {
            MainActivity.timePosition = position;
            setRangeMode(MainActivity.timePosition);
        }
        // Every selection ends with a reset, so the chart is rebuilt for the new band layout and
        // the timer restarts.
        resetButton.performClick();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        //Do Nothing
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setWeightingMode(int position) {
        // Maps position 0 to mode 1, 1 to 2 and 2 to 0; any higher position p gives p + 1 with an
        // empty label.
        MainActivity.analyzer.weightingMode = position == 2 ? 0 : position + 1;
        switch (position) {
            case 0:
                weightingLabel = "A";
                break;
            case 1:
                weightingLabel = "C";
                break;
            default:
                weightingLabel = "";
        }
    }

    // Positions 0 to 2 enable the range with their own value and hide the timer icon. Position 3
    // disables it and shows the icon. Any other position leaves the analyzer unchanged.
    public void setRangeMode(int position) {
        if (position == 0) {
            MainActivity.analyzer.rangeEnabled = true;
            MainActivity.analyzer.rangeValue = 0.125;
            timerIcon.setVisibility(View.INVISIBLE);
        } else if (position == 1) {
            MainActivity.analyzer.rangeEnabled = true;
            MainActivity.analyzer.rangeValue = 1;
            timerIcon.setVisibility(View.INVISIBLE);
        } else if (position == 2) {
            MainActivity.analyzer.rangeEnabled = true;
            MainActivity.analyzer.rangeValue = 0.035;
            timerIcon.setVisibility(View.INVISIBLE);
        } else if (position == 3) {
            MainActivity.analyzer.rangeEnabled = false;
            timerIcon.setVisibility(View.VISIBLE);
        }
    }

    // Runs in two passes when storage permission is missing. The first pass snapshots the data,
    // sets exporting and requests permission. onResume then calls back with exporting set, so the
    // snapshot is kept. If permission is still missing on that call, the flag is cleared and
    // nothing is written.
    public final void exportData() {
            if (!exporting) {
                // The name carries the analyzer's capture start time to the second.
                fileName = "Spectrum_data_" + new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").format(MainActivity.analyzer.startCalendar.getTime()) + ".tsv";
                startCalendar = MainActivity.analyzer.startCalendar;
                // One less than the analyzer's frame total.
                frameCount = MainActivity.analyzer.frameTotal - 1;
                timeStep = MainActivity.analyzer.timeStep;
                // Holds the analyzer's list itself, not a copy, so frames added later are visible
                // in the report.
                spectrumFrames = MainActivity.analyzer.spectrum;
                overloadSnapshot = overloadFlag;
                filterType = filterTypeSpinner.getSelectedItem().toString();
                timeRange = timeSpinner.getSelectedItem().toString();
                labelSuffix = weightingLabel;
            }

            if (MainActivity.storagePermission) {
                // The report is written only when external storage is mounted and writable;
                // otherwise a toast is shown.
                if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState())) {
                    Toast.makeText(getContext(), getResources().getString(R.string.exportMesError), Toast.LENGTH_LONG).show();
                } else {
                    // Combines the snapshot with values read now from MainActivity: number format,
                    // calibration state and unit, and duration.
                    exporter = new ReportWriter(getContext(), fileName, MainActivity.numberFormat, startCalendar, frameCount, timeStep, spectrumFrames, overloadSnapshot, filterType, timeRange, labelSuffix, MainActivity.calibrated, MainActivity.calibrationUnit, MainActivity.analyzer.duration);
                    exporter.writeReport();
                    // The shared URI points to a file of this name in the app-specific external
                    // files directory. It is exposed through the package's ".fileprovider"
                    // authority.
                    File reportToMail = new File(getContext().getExternalFilesDir(""), fileName);
                    Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", reportToMail);
                    Intent exportIntent = new Intent(Intent.ACTION_SEND);
                    exportIntent.setType("vnd.android.cursor.dir/email");
                    exportIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
                    exportIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    // Lets the receiving app read the content URI without storage permission of
                    // its own.
                    exportIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    exportIntent.putExtra(Intent.EXTRA_SUBJECT, fileName);
                    // The writer's summary text becomes the message body.
                    exportIntent.putExtra(Intent.EXTRA_TEXT, exporter.summary);
                    startActivity(Intent.createChooser(exportIntent, getResources().getString(R.string.exportMessage)));
                    exporting = false;
                }
            } else if (exporting) {
                        // Second pass without permission: drops the pending export instead of
                        // asking again.
                        exporting = false;
            } else {
                exporting = true;
                ((MainActivity) getActivity()).requestStoragePermission();
            }
    }


    // Restarts capture and rebuilds the chart with zero bars. It is called by reset and play
    // before they set startTime.
    public void startRecording() {

        overloadFlag = false;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overloadIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                overloadIcon.getColorFilter();
                timerView.setText(String.format("%02d:%02d:%02d", 0, 0, 0));
            }
        });

        // The short sleep gives capture time to start before bandFrequencies and the level arrays are
        // read. Interruption is only logged.
        MainActivity.analyzer.startCapture();
        // The existing comment covers the wait; bandCount is read only after it, from the
        // analyzer's bandFrequencies.
        try {
            Thread.sleep(200);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Initialize
        bandCount = MainActivity.analyzer.bandFrequencies.length;
        // Sized for the bands plus the global level until TimerLoop replaces it with the
        // analyzer's array.
        levels = new double[bandCount + 1];
        barEntries = new ArrayList<BarEntry>();

        // bandCount + 2 placeholder bars. For example, 10 bands give indices 0 to 9 for bands, 10
        // for the spacer and 11 for the global level.
        for (int i = 0; i < bandCount + 2; i++) {
            barEntries.add(new BarEntry(0, i));
        }

        barDataSet = new BarDataSet(barEntries, orderSpinner.getSelectedItem().toString());
        barDataSet.setDrawValues(false);
        barDataSet.setColor(ContextCompat.getColor(getContext(), R.color.colorCurve2));
        // Band mode 0 labels from band3Labels and mode 1 from band1Labels. Each array needs at
        // least bandCount entries. Any other mode adds no band labels.
        bandIndex = MainActivity.analyzer.bandMode;
        ArrayList<String> labelsList = new ArrayList<String>();

        for (int i = 0; i < bandCount; i++) {
            if (bandIndex == 0) {
                labelsList.add(band3Labels[i] + " Hz");
            } else if (bandIndex == 1) {
                labelsList.add(band1Labels[i] + " Hz");
            }
        }
        // The empty spacer label and "G" for global keep the label list aligned with the bandCount
        // + 2 bars.
        labelsList.add("");
        labelsList.add("G");

        xLabels = labelsList;

        chart.setData(new BarData(xLabels, barDataSet));
        chart.invalidate();

    }

    // These chart gesture callbacks only write to the log.
    @Override
    public void onChartSingleTapped(MotionEvent me) {
        Log.i("SingleTap", "Chart single-tapped.");
    }

    @Override
    public void onChartDoubleTapped(MotionEvent me) {
        Log.i("DoubleTap", "Chart double-tapped.");
    }

    @Override
    public void onChartLongPressed(MotionEvent me) {
        Log.i("LongPress", "Chart longpressed.");
    }

    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
        Log.i("Gesture", "START");
    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
        Log.i("Gesture", "END");
    }

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
        Log.i("Scale / Zoom", "ScaleX: " + scaleX + ", ScaleY: " + scaleY);
    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {
        Log.i("Translate / Move", "dX: " + dX + ", dY: " + dY);
    }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX,
                             float velocityY) {
        Log.i("Fling", "Chart flinged. VeloX: " + velocityX + ", VeloY: "
                + velocityY);
    }

    // Builds the popup text from the touched bar's x index, using the same index layout as the bar
    // entries.
    public class ChartMarkerView extends MarkerView {
        public TextView markerText;

        public ChartMarkerView(Context context, int layoutResource) {
            super(context, layoutResource);
            markerText = (TextView) findViewById(R.id.tvContent);
        }

        // refresh view with new values
        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            // A band bar shows its frequency label, value, "dB" and weighting letter. The spacer
            // shows nothing. The last bar shows the localized global label, so with 10 bands a tap
            // on index 11 shows the global level.
            if (e.getXIndex() < bandCount) {
                if (bandIndex == 0) {
                    markerText.setText(band3Labels[e.getXIndex()] + "Hz\n" + MainActivity.numberFormat.format(e.getVal()) + " dB" + weightingLabel);
                } else if (bandIndex == 1) {
                    markerText.setText(band1Labels[e.getXIndex()] + "Hz\n" + MainActivity.numberFormat.format(e.getVal()) + " dB" + weightingLabel);
                }
            }
            if (e.getXIndex() == bandCount) {
                markerText.setText("");
            }
            if (e.getXIndex() == bandCount + 1) {
                markerText.setText(getResources().getString(R.string.fil_Global) + "\n" + MainActivity.numberFormat.format(e.getVal()) + " dB" + weightingLabel);
            }
        }

        @Override
        public int getXOffset(float xpos) {
            // this will center the marker-view horizontally
            return -(getWidth() / 2);
        }

        @Override
        public int getYOffset(float ypos) {
            // this will cause the marker-view to be above the selected value
            return -getHeight();
        }
    }

    // Disables export while recording restarts, and sets startTime after startRecording so its 200
    // ms wait is not counted.
    public class fil_setOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            exportButton.setBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.colorButton));
            exportButton.setEnabled(false);
            startRecording();
            startTime = System.currentTimeMillis();
        }
    }

    // Without mic permission it only requests it. With permission it acts only from the paused
    // state, so repeated taps don't restart capture.
    public class fil_playOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!MainActivity.micPermission) {
                ((MainActivity) getActivity()).requestMicPermission();
            } else {
                if (paused) {
                    paused = false;
                    // Called after paused is cleared; TimerLoop may therefore poll before
                    // startRecording has finished rebuilding the entries.
                    startRecording();
                    playButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
                    pauseButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.windowBackground));
                    exportButton.setBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.colorButton));
                    exportButton.setEnabled(false);
                    MainActivity.analyzer.paused = false;
                    startTime = System.currentTimeMillis();
                }
            }
        }
    }

    // Pauses both this screen and the shared analyzer and enables export of the data captured so
    // far.
    public class fil_pauseOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            paused = true;
            pauseButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
            playButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.windowBackground));
            exportButton.setBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.colorAccent));
            exportButton.setEnabled(true);
            MainActivity.analyzer.paused = true;
        }
    }

    public class fil_exportOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            exportData();
        }
    }

    // Each one-second cycle first clears the icon to the background color unless the analyzer
    // reports overloaded. After 500 ms it paints accent if overloadFlag is set, or primary if not.
    // Any exception, such as a null getActivity() after detach, is printed and the loop goes on
    // until running is false.
    public class OverloadBlinkLoop implements Runnable {
        @Override
        public void run() {
            while (running) {
                try {
                    getActivity().runOnUiThread(new OverloadClearUpdater());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    getActivity().runOnUiThread(new OverloadColorUpdater());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public class OverloadColorUpdater implements Runnable {

        @Override
        public void run() {
            if (overloadFlag) {
                overloadIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
            } else {
                overloadIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            }
        }
    }

    public class OverloadClearUpdater implements Runnable {

        @Override
        public void run() {
            // The returned filter is not used.
            overloadIcon.getColorFilter();
            if (!MainActivity.analyzer.overloaded) {
                overloadIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.windowBackground));
            }
        }
    }

    // Every 100 ms while running and not paused, it copies the elapsed time, the analyzer's level
    // array and overload flag into fields, then posts ChartRefreshTask to the UI thread.
    public class TimerLoop implements Runnable {
        @Override
        public void run() {
            while (running) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!paused) {
                    elapsedTime = (System.currentTimeMillis() - startTime);
                    // Takes the analyzer's array reference, which the refresh task reads on the UI
                    // thread.
                    levels = MainActivity.analyzer.levels;
                    overloadFlag = MainActivity.analyzer.overload;
                    getActivity().runOnUiThread(new ChartRefreshTask());
                }
            }
        }
    }

    public class ChartRefreshTask implements Runnable {
        @Override
        public void run() {

            // Splits elapsed milliseconds into hours, minutes and seconds. For example, 3,725,000
            // ms is 3725 s, which shows as 01:02:05.
            timerView.setText(String.format("%02d:%02d:%02d", elapsedTime / 1000 / 3600, elapsedTime / 1000 % 3600 / 60, elapsedTime / 1000 % 60));


            for (int i = 0; i < bandCount; i++) {
                barEntries.set(i, new BarEntry((float) levels[i], i));
            }
            // The spacer gets -100, below the axis minimum of 0, so it draws as an empty gap
            // between bands and the global bar.
            barEntries.set(bandCount, new BarEntry(-100, bandCount));
            // The global level sits at index bandCount of the levels array and is drawn as the
            // last bar.
            barEntries.set(bandCount + 1, new BarEntry((float) (levels[bandCount]), bandCount + 1));

            //Column
            barDataSet = new BarDataSet(barEntries, orderSpinner.getSelectedItem().toString());
            // A new data set is built each refresh from the updated entries, with the bar and
            // highlight colors.
            barDataSet.setDrawValues(false);
            barDataSet.setColor(ContextCompat.getColor(getContext(), R.color.colorBar));
            barDataSet.setHighLightColor(ContextCompat.getColor(getContext(), R.color.colorBarH));

            chart.setData(new BarData(xLabels, barDataSet));
            chart.invalidate();
        }
    }
}
