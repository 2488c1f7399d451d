/*
 * Writes a recorded sound-level session to a tab-separated UTF-8 text file in the app's external
 * files directory, then builds a shorter plain-text summary of the same session. The caller picks
 * one of two constructors, and that choice fixes statsMode. The first takes spectrum rows with
 * weighting, range and unit. The second takes statistics rows plus max and min arrays. writeReport
 * then writes a metadata block, a column header and one line per row of levels stamped with its
 * relative time, and finally fills summary. The caller's DecimalFormat has its pattern switched
 * several times during the write, and after a successful run it is left at "##0.00".
 */
package app.audio.calibration;

import android.content.Context;

import com.caldario.soundanalyzerapp.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ReportWriter {

    public Context context;

    public String fileName;
    public DecimalFormat format;

    public Calendar calendar;
    /**
     * Number of measurement steps; multiplied by timeStep to give the reported duration in
     * seconds.
     */
    public int count;
    public double timeStep;

    /**
     * Each element is one output row. Its length decides the column layout in spectrum mode.
     */
    public ArrayList<double[]> levels;

    public boolean overflow;
    /**
     * Nine values ordered as Z, A and C weighting, each with F, S and I. They fill the max row;
     * minValues fills the min row the same way.
     */
    public double[] maxValues;
    public double[] minValues;

    /**
     * Chosen by the constructor and never changed: true selects the statistics layout, false the
     * per-band layout.
     */
    public boolean statsMode;

    public boolean calibrated;
    public String lastCalibration;

    public String weighting;
    public String range;
    public String unit;

    public String appName;
    public String appVersion;
    /**
     * Filled by writeReport with the tab-joined column names; it is reused for both header lines
     * in statistics mode.
     */
    public String header;
    /**
     * Only assigned after the file is written and closed. If an IOException is caught, it keeps
     * its previous value, which is null on a fresh instance.
     */
    public String summary;

    /**
     * Spectrum-mode constructor: it leaves maxValues and minValues null. calibrated is unboxed on
     * assignment, so a null argument throws NullPointerException.
     */
    public ReportWriter(Context context, String fileName, DecimalFormat format, Calendar calendar, int count, double timeStep, ArrayList<double[]> levels, boolean overflow, String weighting, String range, String unit, Boolean calibrated, String lastCalibration, double duration) {
        this.calendar = calendar;
        this.count = count;
        this.timeStep = timeStep;
        // The ArrayList copy constructor is shallow, so later adds or removes on the caller's list
        // do not affect the report, but the double arrays themselves are shared.
        this.levels = new ArrayList<double[]>(levels);
        this.overflow = overflow;
        this.statsMode = false;
        this.context = context;
        this.fileName = fileName;
        this.format = format;
        this.weighting = weighting;
        this.range = range;
        this.unit = unit;
        this.calibrated = calibrated;
        this.lastCalibration = lastCalibration;
    }

    /**
     * Statistics-mode constructor: it leaves weighting, range and unit null, which is safe because
     * writeReport reads them only when statsMode is false.
     */
    public ReportWriter(Context context, String fileName, DecimalFormat format, Calendar calendar, int count, double timeStep, ArrayList<double[]> levels, boolean overflow, double[] maxValues, double[] minValues, Boolean calibrated, String lastCalibration, double duration) {
        this.calendar = calendar;
        this.count = count;
        this.timeStep = timeStep;
        this.levels = new ArrayList<double[]>(levels);
        this.overflow = overflow;
        this.maxValues = maxValues;
        this.minValues = minValues;
        this.statsMode = true;
        this.context = context;
        this.fileName = fileName;
        this.format = format;
        this.calibrated = calibrated;
        this.lastCalibration = lastCalibration;
    }

    /**
     * In spectrum mode, levels must hold at least one row, because levels.get(0) is read before
     * any row is written. An empty list there throws IndexOutOfBoundsException, which the catch
     * blocks below do not handle.
     */
    public void writeReport() {
        try {
            FileOutputStream fileout;
            OutputStreamWriter outputWriter;
            SimpleDateFormat formatDate;
            SimpleDateFormat formatTime;
            appName = context.getResources().getString(R.string.app_name);
            appVersion = context.getResources().getString(R.string.app_version);
            // a comma decimal separator selects the 24-hour clock
            if (String.valueOf(format.getDecimalFormatSymbols().getDecimalSeparator()).equals(",")) {
                formatDate = new SimpleDateFormat("d MMM yyyy",Locale.getDefault());
                formatTime = new SimpleDateFormat("HH:mm:ss",Locale.getDefault());
            } else {
                formatDate = new SimpleDateFormat("d MMM yyyy",Locale.getDefault());
                formatTime = new SimpleDateFormat("hh:mm:ss a",Locale.getDefault());
            }
            // FileOutputStream truncates any existing file with the same name in this directory.
            fileout = new FileOutputStream(new File(context.getExternalFilesDir(""), fileName));
            outputWriter = new OutputStreamWriter(fileout, "UTF8");
            String modeText = "";
            outputWriter.write(appName + ": v" +appVersion);
            outputWriter.write("\n");
            if (statsMode) {
                outputWriter.write(context.getResources().getString(R.string.exportMode)+"\t"+context.getResources().getString(R.string.exportModeType0));
                outputWriter.write("\n");
                modeText = context.getResources().getString(R.string.exportMode)+context.getResources().getString(R.string.exportModeType0);
            } else {
                // each row holds one value per band plus the global level
                if (levels.get(0).length == context.getResources().getStringArray(R.array.fil_freqb3_array).length + 1) {
                    outputWriter.write(context.getResources().getString(R.string.exportMode)+"\t"+context.getResources().getString(R.string.exportModeType1)+" / "+weighting+" / "+range);
                    outputWriter.write("\n");
                    modeText = context.getResources().getString(R.string.exportMode)+context.getResources().getString(R.string.exportModeType1)+" / "+weighting+" / "+range;
                } else if (levels.get(0).length == context.getResources().getStringArray(R.array.fil_freqb1_array).length + 1) {
                    outputWriter.write(context.getResources().getString(R.string.exportMode)+"\t"+context.getResources().getString(R.string.exportModeType2)+" / "+weighting+" / "+range);
                    outputWriter.write("\n");
                    modeText = context.getResources().getString(R.string.exportMode)+context.getResources().getString(R.string.exportModeType2)+" / "+weighting+" / "+range;
                }
                outputWriter.write(context.getResources().getString(R.string.exportUnit) + "\t dB" + unit);
                outputWriter.write("\n");
            }
            if (calibrated) {
                outputWriter.write(context.getResources().getString(R.string.lastCal) + "\t" + lastCalibration);
            } else {
                outputWriter.write(context.getResources().getString(R.string.lastCal) + "\t" + context.getResources().getString(R.string.noCal));
            }
            outputWriter.write("\n");
            outputWriter.write(context.getResources().getString(R.string.exportDate)+"\t"+formatDate.format(calendar.getTime()));
            outputWriter.write("\n");
            outputWriter.write(context.getResources().getString(R.string.exportTime)+"\t"+formatTime.format(calendar.getTime()));
            outputWriter.write("\n");
            // Six decimals for the duration. For example, count 1200 with timeStep 0.125 prints
            // 150.000000.
            format.applyPattern("##0.000000");
            outputWriter.write(context.getResources().getString(R.string.exportDuration)+"\t"+format.format(count*timeStep));
            outputWriter.write("\n");
            // The overflow flag is written as 1 or 0 rather than true or false.
            outputWriter.write(context.getResources().getString(R.string.exportOverFlow)+"\t"+String.valueOf(overflow?1:0));
            outputWriter.write("\n");
            // Two decimals for every level value from here on.
            format.applyPattern("##0.00");
            if (statsMode) {
                // The header has sixteen columns: five each for Z, A and C weighting, plus LEX8h.
                header = "LZE" + " (dB)"
                        + "\t" + "LZeq" + " (dB)"
                        + "\t" + "LZF" + " (dB)"
                        + "\t" + "LZS" + " (dB)"
                        + "\t" + "LZI" + " (dB)";
                header += "\t" + "LAE" + " (dBA)"
                        + "\t" + "LAeq" + " (dBA)"
                        + "\t" + "LAF" + " (dBA)"
                        + "\t" + "LAS" + " (dBA)"
                        + "\t" + "LAI" + " (dBA)";
                header += "\t" + "LCE" + " (dBC)"
                        + "\t" + "LCeq" + " (dBC)"
                        + "\t" + "LCF" + " (dBC)"
                        + "\t" + "LCS" + " (dBC)"
                        + "\t" + "LCI" + " (dBC)";
                header += "\t" + "LEX8h" + " (dBA)";
                outputWriter.write(context.getResources().getString(R.string.stat) + "\t" + header);
                outputWriter.write("\n");
                outputWriter.write("Max\tn/a\tn/a"
                        + "\t" + format.format(maxValues[0])
                        + "\t" + format.format(maxValues[1])
                        + "\t" + format.format(maxValues[2])
                        + "\tn/a\tn/a"
                        + "\t" + format.format(maxValues[3])
                        + "\t" + format.format(maxValues[4])
                        + "\t" + format.format(maxValues[5])
                        + "\tn/a\tn/a"
                        + "\t" + format.format(maxValues[6])
                        + "\t" + format.format(maxValues[7])
                        + "\t" + format.format(maxValues[8])
                        + "\tn/a"
                        );
                outputWriter.write("\n");
                outputWriter.write("Min\tn/a\tn/a"
                        + "\t" + format.format(minValues[0])
                        + "\t" + format.format(minValues[1])
                        + "\t" + format.format(minValues[2])
                        + "\tn/a\tn/a"
                        + "\t" + format.format(minValues[3])
                        + "\t" + format.format(minValues[4])
                        + "\t" + format.format(minValues[5])
                        + "\tn/a\tn/a"
                        + "\t" + format.format(minValues[6])
                        + "\t" + format.format(minValues[7])
                        + "\t" + format.format(minValues[8])
                        + "\tn/a"
                );
                outputWriter.write("\n");
                outputWriter.write(context.getResources().getString(R.string.exportRelTime)+"\t"+header);
                outputWriter.write("\n");
                // The pattern switches to six decimals for the time stamp and back to two for the
                // levels on every row. Row i is stamped (i+1)*timeStep, so with timeStep 0.125 the
                // first row reads 0.125000.
                for (int i = 0; i < levels.size(); i++) {
                    format.applyPattern("##0.000000");
                    String csvline = format.format((i+1)*timeStep)+"\t";
                    format.applyPattern("##0.00");
                    // The column count comes from the first row, so every later row must be at
                    // least that long.
                    for(int j = 0;j < levels.get(0).length; j++) {
                        csvline += format.format(levels.get(i)[j]) + "\t";
                    }
                    // Removes the tab left after the last value, so lines do not end with an empty
                    // column.
                    outputWriter.write(csvline.substring(0, csvline.length() - 1));
                    outputWriter.write("\n");
                }
            } else {
                header = context.getResources().getString(R.string.exportRelTime)+" / "+context.getResources().getString(R.string.exportFreq);
                // One decimal so that 31.5 prints with the locale's separator, for example 31,5
                // when the symbols use a comma.
                format.applyPattern("##0.0");
                if (levels.get(0).length == context.getResources().getStringArray(R.array.fil_freqb3_array).length + 1) {
                    // Twenty-nine third-octave labels from 25 Hz to 16000 Hz, followed by the
                    // global column that matches the extra value in each row.
                    header += "\t25 Hz"
                            + "\t" + format.format(31.5)+" Hz"
                            + "\t40 Hz"
                            + "\t50 Hz"
                            + "\t63 Hz"
                            + "\t80 Hz"
                            + "\t100 Hz"
                            + "\t125 Hz"
                            + "\t160 Hz"
                            + "\t200 Hz"
                            + "\t250 Hz"
                            + "\t315 Hz"
                            + "\t400 Hz"
                            + "\t500 Hz"
                            + "\t630 Hz";
                    header += "\t800 Hz"
                            + "\t1000 Hz"
                            + "\t1250 Hz"
                            + "\t1600 Hz"
                            + "\t2000 Hz"
                            + "\t2500 Hz"
                            + "\t3150 Hz"
                            + "\t4000 Hz"
                            + "\t5000 Hz"
                            + "\t6300 Hz"
                            + "\t8000 Hz"
                            + "\t10000 Hz"
                            + "\t12500 Hz"
                            + "\t16000 Hz";
                    header += "\t"+context.getResources().getString(R.string.fil_Global);
                } else if (levels.get(0).length == context.getResources().getStringArray(R.array.fil_freqb1_array).length + 1) {
                    // Nine octave labels from 31.5 Hz to 8000 Hz, followed by the global column.
                    header += "\t"+format.format(31.5)+" Hz"
                            + "\t63 Hz"
                            + "\t125 Hz"
                            + "\t250 Hz"
                            + "\t500 Hz";
                    header += "\t1000 Hz"
                            + "\t2000 Hz"
                            + "\t4000 Hz"
                            + "\t8000 Hz";
                    header += "\t"+context.getResources().getString(R.string.fil_Global);
                }
                // If neither band layout matched, this line holds only the time/frequency label.
                outputWriter.write(header);
                outputWriter.write("\n");
                for (int i = 0; i < levels.size(); i++) {
                    format.applyPattern("##0.000000");
                    String csvline = format.format((i+1)*timeStep)+"\t";
                    format.applyPattern("##0.00");
                    for(int j = 0;j < levels.get(0).length; j++) {
                        csvline += format.format(levels.get(i)[j]) + "\t";
                    }
                    outputWriter.write(csvline.substring(0, csvline.length() - 1));
                    outputWriter.write("\n");
                }
            }
            // The writer is closed before the stream it wraps, so its buffered text is flushed to
            // the file.
            outputWriter.close();
            fileout.close();
            // Unlike the file, the summary joins each label directly to its value with no tab, and
            // it leaves out the overflow flag and the calibration line.
            summary = appName + " v" + appVersion + "\n";
            summary += modeText + "\n";
            if (!statsMode) {
                summary += context.getResources().getString(R.string.exportUnit) + " dB" + unit + "\n";
            }
            summary += context.getResources().getString(R.string.exportDate) + formatDate.format(calendar.getTime()) + "\n";
            summary += context.getResources().getString(R.string.exportTime) + formatTime.format(calendar.getTime()) + "\n";
            // The pattern is still "##0.00" from the row loop, so the summary shows the duration
            // with two decimals: 150.00 in the example above, against 150.000000 in the file.
            summary += context.getResources().getString(R.string.exportDuration) + format.format(count*timeStep) + "\n";
            summary += context.getResources().getString(R.string.exportFileType);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
