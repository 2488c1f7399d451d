/*
 * Runs a microphone level calibration screen. A click on the play button sets the shared
 * analyzer's recording flag to false and starts a background thread that reads the analyzer's
 * levels once a second for cSamples passes. The run aborts with a toast if the max and min levels
 * differ by more than 5 dB or if noise is flagged. On success it keeps the final overall level in
 * measuredLevel and shows a seek bar where the user enters the true dBA level. The save button
 * scales the analyzer's calibrationFactor by the gap between the two levels and writes it, with
 * the date and time, to a private file that loadLastCalibration() reads back on every resume.
 * Background steps reach the UI through Runnables posted with runOnUiThread, each returning early
 * once the fragment is no longer added.
 */
package app.audio.calibration;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.startapp.sdk.ads.banner.Banner;
import com.caldario.soundanalyzerapp.MainActivity;
import com.caldario.soundanalyzerapp.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalibrationFragment extends Fragment implements AdapterView.OnItemSelectedListener {
    public FloatingActionButton fab;
    public ImageButton calibrateButton;
    public Spinner modeSpinner;
    public TextView lastCalText, levelText;
    public WebView instructionWebView, instructionWebView2;
    public SeekBar seekBar;
    public View v1, v2;
    public ProgressDialog pd;
    /**
     * Incremented on each click that starts a calibration thread.
     */
    public int attemptCount;
    public int cSamples = 10;                // Number of samples for the Calibration
    public int selectedMode;                    // Selected Calibration Mode: 0 = Complete, otherwise Background Noise
    public boolean noiseDetected;        // Noise detected during calibration
    public Thread calThread;
    public String instruction;
    /**
     * maxLevel, minLevel and deltaLevel are written by the calibration thread and read by
     * DeltaFailureToast on the UI thread; dbALevel holds the level the user sets on the seek bar.
     */
    public double maxLevel, minLevel, deltaLevel, dbALevel;
    /**
     * Final overall level of a successful run, which SaveCalibrationClick compares with dbALevel.
     */
    public double measuredLevel;
    @SuppressLint("ResourceType")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_cal, container, false);
        new Banner(getContext()).showBanner();
        lastCalText = (TextView) v.findViewById(R.id.tVlastCal);
        v1 = v.findViewById(R.id.View1);
        v2 = v.findViewById(R.id.View2);
        instructionWebView = (WebView) v.findViewById(R.id.WebView1);
        instructionWebView2 = (WebView) v.findViewById(R.id.WebView2);
        seekBar = (SeekBar) v.findViewById(R.id.seekBar);
        levelText = (TextView) v.findViewById(R.id.tVseekBar);
        fab = (FloatingActionButton) v.findViewById(R.id.fab);
        calibrateButton = (ImageButton) v.findViewById(R.id.btnPlayCal);
        modeSpinner = (Spinner) v.findViewById(R.id.cal_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getContext(), R.array.cal_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        modeSpinner.setAdapter(adapter);
        modeSpinner.setOnItemSelectedListener(this);
        calibrateButton.setOnClickListener(new CalibrateButtonClick());
        fab.setOnClickListener(new SaveCalibrationClick());
        seekBar.setOnSeekBarChangeListener(new LevelSeekListener());
        modeSpinner.setSelection(0);
        return v;
    }
    /*
     *  Listener for Calibration Mode Choice spinner
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // updateCalibrationUi() puts the screen back at its first step, so changing mode partway
        // through hides the seek bar and the save button again.
        selectedMode = position;
        updateCalibrationUi();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("CalActivity", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("CalActivity", "onResume");
        // Reloads the saved factor each time the screen returns, so the analyzer's
        // calibrationFactor matches the file.
        loadLastCalibration();
    }

    @Override
    public void onStart() {
        Log.d("CalActivity", "onStart");
        super.onStart();

    }

    @Override
    public void onStop() {
        Log.d("CalActivity", "onStop");
        super.onStop();
    }

    /*
    *OnClick of the play Button
     */
    public class CalibrateButtonClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Without microphone permission no thread starts; the activity asks for permission,
            // and the user has to click again afterwards.
            if(MainActivity.micPermission) {
                // Stop the analyzer's recording during the Calibration
                MainActivity.analyzer.recording = false;
                // Color the Play Button during the Calibration.
                calibrateButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
                attemptCount++;
                // The run blocks for about 10.5 s with the default cSamples of 10 (0.5 s plus 10
                // passes of 1 s), so it runs on its own thread.
                calThread = new Thread(new CalibrationThread(), "Calibration Thread");
                calThread.start();
            }
            else{
                ((MainActivity)getActivity()).requestMicPermission();
            }
        }

        public class CalibrationThread implements Runnable {
            // Taken on the UI thread at the click: the fragment may be detached (rotation, leaving
            // the screen) before the run ends, when getActivity() returns null and the UI steps
            // below do nothing.
            final Activity activity = getActivity();

            @Override
            public void run() {
                // Wait 0.5 s
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The loop below reads the analyzer's maxLevels, minLevels and noiseWarning, and
                // the end of the run reads overallLevels, all after this call.
                MainActivity.analyzer.startMeasurement();

                /*
                 * Sample the reference and target levels cSamples times,
                 * aborting on a too large difference or on noise
                 */
                activity.runOnUiThread(new ProgressDialogShower());
                // Each pass checks the max/min spread and then the noise flag; the first failing
                // pass ends the run, so success needs all cSamples passes.
                for (int i = 0; i < cSamples; i++) {

                    // Wait 1 s
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Read the levels from MainActivity's analyzer.
                    // Levels are rounded to 1 digit
                    maxLevel = Math.round(MainActivity.analyzer.maxLevels[4] * 10.0)/10.0;
                    minLevel = Math.round(MainActivity.analyzer.minLevels[4] * 10.0)/10.0;
                    // The difference is rounded again because subtracting two one-decimal doubles
                    // can leave a tiny binary remainder, which could push a spread that reads 5.0
                    // above the 5.0 limit.
                    deltaLevel = Math.round((maxLevel - minLevel) * 10.0)/10.0;

                    // Check if the maximum exceeds the minimum by more than 5 dB
                    if (deltaLevel > 5.0) {
                        // A spread of 5.0 dB passes and 5.1 dB fails; the toast reads deltaLevel,
                        // which keeps this value because the thread returns at once.
                        activity.runOnUiThread(new DeltaFailureToast());
                        return;
                    }

                    // The flag is read only after the spread check, so a pass with both problems
                    // reports the spread.
                    noiseDetected = MainActivity.analyzer.noiseWarning;
                    if (noiseDetected) {
                        activity.runOnUiThread(new NoiseFailureToast());
                        return;
                    }
                }
                // Only this final LAeq feeds the saved factor; the samples in the loop serve
                // just as checks.
                measuredLevel = Math.round(MainActivity.analyzer.overallLevels[6] * 10.0)/10.0;

                /*
                 *  After a successful measurement:
                 *      display the instruction text for the selected mode.
                 */

                activity.runOnUiThread(new ProgressDismisser());
                // Mode 0 starts the seek bar at 100 of its max 200, which LevelSeekListener maps
                // to 70.0 dBA; the other mode starts at 50 of 100, which maps to 20.0 dBA.
                if (selectedMode == 0) {
                    instruction = activity.getResources().getString(R.string.infoCalComp1);
                    seekBar.setProgress(100);
                } else {
                    instruction = activity.getResources().getString(R.string.infoCalBackNoise1);
                    seekBar.setProgress(50);
                }
                // Posted after ProgressDismisser to the same UI queue, so the dialog is closed
                // before the views change.
                activity.runOnUiThread(new ResultViewsUpdater());
            }
        }
    }

    public class ProgressDialogShower implements Runnable {
        @Override
        public void run() {
            if (!isAdded()) return;
            // pd is kept so that the failure and dismiss runnables can close this same dialog.
            pd = ProgressDialog.show(getContext(), "", getResources().getString(R.string.ContentPD));
        }
    }

    public class DeltaFailureToast implements Runnable {
        @Override
        public void run() {
            if (!isAdded()) return;
            // The message ends with the measured spread, for example " ΔL=6.2 dB.".
            Toast.makeText(getContext(), getResources().getString(R.string.calFailure1)
                    + " \u0394L=" + String.valueOf(deltaLevel) + " dB.", Toast.LENGTH_LONG).show();
            pd.dismiss();
            // Restores the play button's tint from the click and leaves the screen at its first
            // step for another try.
            calibrateButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.windowBackground));
        }
    }

    public class NoiseFailureToast implements Runnable {
        @Override
        public void run() {
            if (!isAdded()) return;
            Toast.makeText(getContext(), getResources().getString(R.string.calFailure2), Toast.LENGTH_LONG).show();
            pd.dismiss();
            calibrateButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.windowBackground));
        }
    }

    public class ProgressDismisser implements Runnable {
        @Override
        public void run() {
            if (!isAdded()) return;
            pd.dismiss();
        }
    }

    public class ResultViewsUpdater implements Runnable {
        @Override
        public void run() {
            if (!isAdded()) return;
            v1.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.windowBackground));
            v2.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
            calibrateButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.windowBackground));
            // The play button stays hidden until updateCalibrationUi() shows it again after a save
            // or a mode change.
            calibrateButton.setVisibility(View.GONE);
            // instruction was set by the calibration thread before it posted this runnable.
            instructionWebView2.loadData(String.format("<html><body style=\"text-align:justify\"> %s </body></Html>",
                    instruction), "text/html", "utf-8");
            seekBar.setVisibility(View.VISIBLE);
            levelText.setVisibility(View.VISIBLE);
            fab.show();
        }
    }

    public class LevelSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Mode 0 spans 60.0 to 80.0 dBA over progress 0 to 200; the other mode spans 15.0 to
            // 25.0 dBA over 0 to 100, both in 0.1 dB steps.
            if (selectedMode == 0) {
                dbALevel=((progress + 600)/10.0);
            }
            else{
                dbALevel=((progress + 150)/10.0);
            }
            levelText.setText(String.valueOf(dbALevel)+" dBA");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    public class SaveCalibrationClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // 10^(dB/20) turns the level gap into an amplitude ratio: a measured 72.0 against an
            // entered 70.0 gives 10^0.1, about 1.259, so a factor of 16000 becomes 20142.8 after
            // rounding.
            double calFactor;
            // Scale the current factor by the difference between the measured and the entered level
            // Round to 1 digit
            calFactor = Math.round(Math.pow(10, (measuredLevel - dbALevel) / 20) * MainActivity.analyzer.calibrationFactor * 10.0)/10.0;

            MainActivity.analyzer.calibrationFactor = calFactor;
            // Current date and time.
            Date date = new Date();
            DateFormat df = DateFormat.getDateInstance();
            String dateString = df.format(date);
            DateFormat dft = DateFormat.getTimeInstance();
            String timeString = dft.format(date);

            // Write the new factor and the current date/time to the Calibration file.
            FileOutputStream fos;
            try {
                // MODE_PRIVATE replaces any earlier content, so the file holds the single line
                // factor, tab, then date and time.
                fos = getContext().openFileOutput("Data_Calibration", Context.MODE_PRIVATE);
                OutputStreamWriter w = new OutputStreamWriter(fos);
                w.write(String.valueOf(calFactor) + "\t"  + dateString + " - " + timeString);
                w.close();
                fos.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reading the file back sets the analyzer factor, the calibrated flag and the
            // last-calibration text from what was just written.
            loadLastCalibration();
            Toast.makeText(getContext(),  getResources().getString(R.string.CalSuccess), Toast.LENGTH_LONG).show();
            // Puts the screen back at its first step for the current mode.
            updateCalibrationUi();
            MainActivity.viewPager.setCurrentItem(0);
        }
    }

    /*
    *  Load the factor and the date of the last calibration from the Calibration file
     */
    public void loadLastCalibration() {
        String lastCalibration = "";
        try {
            InputStream inputStream = getContext().openFileInput("Data_Calibration");
            // A missing file makes openFileInput throw FileNotFoundException, which is handled by
            // the catch below.
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString;
                List<String> lineList = new ArrayList<String>();
                // i tracks lineList's size, so i - 1 is the index of the last line.
                int i = 0;
                while ((receiveString = bufferedReader.readLine()) != null) {
                    lineList.add(receiveString);

                    Log.d("Content file", lineList.get(i));
                    i++;
                }
                bufferedReader.close();
                inputStream.close();
                // Reads the last line; an empty file gives i of 0 and throws an
                // IndexOutOfBoundsException, caught below as a missing file.
                lastCalibration = lineList.get(i - 1);
                // The text before the first tab is the factor; a line with no tab makes indexOf
                // return -1 and substring throw, caught the same way.
                MainActivity.analyzer.calibrationFactor = Double.parseDouble(lastCalibration.substring(0, lastCalibration.indexOf("\t")));
                // The text after the tab is the date and time, for example "20142.8\t<date> -
                // <time>" leaves "<date> - <time>" to display.
                lastCalibration = lastCalibration.substring(lastCalibration.indexOf("\t") + 1);
                // Only a parsed factor marks the app as calibrated.
                MainActivity.calibrated=true;
            } else {
                MainActivity.analyzer.calibrationFactor = 16000.;
                lastCalibration = getResources().getString(R.string.noCal);
                MainActivity.calibrated=false;
            }
        } catch (FileNotFoundException | IndexOutOfBoundsException e) {
            e.printStackTrace();
            // When the file is missing or empty, the default factor of 16000 is used, but calibrated is
            // left unchanged.
            MainActivity.analyzer.calibrationFactor = 16000.;
            lastCalibration = getResources().getString(R.string.noCal);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The same text also goes to MainActivity through calibrationUnit.
        lastCalText.setText(getResources().getString(R.string.lastCal) + lastCalibration);
        MainActivity.calibrationUnit=lastCalibration;
    }

    /**
     * Puts the screen at its first step: the play button and the first instruction show, the seek
     * bar, its label and the save button are hidden, and the second instruction is cleared.
     */
    public void updateCalibrationUi(){
        if (selectedMode == 0){
            instruction = getResources().getString(R.string.infoCalComp0);
            seekBar.setMax(200);
        }
        else
        {
            instruction = getResources().getString(R.string.infoCalBackNoise0);
            seekBar.setMax(100);
        }
        fab.hide();
        calibrateButton.setVisibility(View.VISIBLE);
        v1.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        seekBar.setVisibility(View.GONE);
        levelText.setVisibility(View.GONE);
        v2.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.windowBackground));
        // Loading about:blank first clears the previous page before the new instruction HTML is
        // loaded.
        instructionWebView.loadUrl("about:blank");
        instructionWebView.loadData(String.format("<html><body style=\"text-align:justify\"> %s </body></Html>",
                instruction), "text/html", "utf-8");
        v1 = getView().findViewById(R.id.View1);
        instructionWebView2.loadUrl("about:blank");

    }



}
