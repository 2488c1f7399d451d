/*
 * Drives AudioAnalyzer's worker thread directly, handing it sine blocks one at a time and checking
 * the levels it publishes. Each block goes into samples, then waiting is cleared and lock
 * notified; the test polls until the thread sets waiting again, which marks the block as
 * processed. The tests cover calibration and A-weighting of the overall levels, band detection,
 * silence, the overload flags, max and min tracking, and how startCapture resizes or keeps its
 * rows.
 */
package app.audio.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AudioAnalyzerTest {

    private static final int RATE = 44100;
    /**
     * 4410 samples at 44100 Hz is 0.1 s per block, so ten blocks make one second.
     */
    private static final int BLOCK = 4410;
    /**
     * A 1 kHz sine whose RMS equals this factor is expected to read 94 dB.
     */
    private static final double FACTOR = 16000.0;
    private AudioAnalyzer analyzer;
    /**
     * Runs on across feed calls, so successive blocks continue the sine without a phase jump.
     */
    private long sampleIndex;

    @Before
    public void setUp() {
        analyzer = new AudioAnalyzer(true, RATE, BLOCK, FACTOR);
        analyzer.start();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Clearing analyzing is expected to end the worker loop; join waits at most 2 s and the
        // assertion fails if the thread is still alive.
        analyzer.analyzing = false;
        analyzer.join(2000);
        assertFalse(analyzer.isAlive());
    }

    // Feeds n blocks of a sine (rms in samples, 0 = silence) the way MainActivity's bridge does.
    private void feed(int n, double frequency, double rms) throws InterruptedException {
        for (int b = 0; b < n; b++) {
            double[] block = new double[BLOCK];
            for (int i = 0; i < BLOCK; i++, sampleIndex++) {
                // The peak is rms times the square root of 2, so the sine's RMS equals rms; rms
                // 16000 gives a peak of about 22627.
                block[i] = rms * Math.sqrt(2) * Math.sin(2 * Math.PI * frequency * sampleIndex / RATE);
            }
            feedBlock(block);
        }
    }

    private void feedBlock(double[] block) throws InterruptedException {
        // The block is set before the notify so the worker finds it when it wakes.
        analyzer.samples = block;
        synchronized (analyzer.lock) {
            analyzer.waiting = false;
            analyzer.lock.notify();
        }
        long end = System.currentTimeMillis() + 2000;
        while (!analyzer.waiting && System.currentTimeMillis() < end) Thread.sleep(1);
        assertTrue("block not processed", analyzer.waiting);
    }

    private static int loudest(double[] levels) {
        int best = 0;
        // Stops before the last entry, the global level in the band test, so only bands compete;
        // ties keep the lower index.
        for (int i = 1; i < levels.length - 1; i++) if (levels[i] > levels[best]) best = i;
        return best;
    }

    @Test
    public void overallLevelsFollowCalibrationAndAWeighting() throws InterruptedException {
        analyzer.startMeasurement();
        feed(10, 1000, FACTOR);
        // A-weighting is 0 dB at 1 kHz, so the unweighted level at index 1 and the levels at 6 and
        // 8 all read the calibrated 94 dB.
        assertEquals(94.0, analyzer.overallLevels[1], 0.5);
        assertEquals(94.0, analyzer.overallLevels[6], 0.5);
        assertEquals(94.0, analyzer.overallLevels[8], 0.5);
        // LE = Leq + 10 log10(1 s)
        assertEquals(analyzer.overallLevels[1], analyzer.overallLevels[0], 0.01);

        // Five blocks at 100 Hz, then a fresh measurement, so the averages hold only 100 Hz, where
        // A-weighting is about minus 19.1 dB.
        feed(5, 100, FACTOR);
        analyzer.startMeasurement();
        feed(10, 100, FACTOR);
        assertEquals(-19.1, analyzer.overallLevels[6] - analyzer.overallLevels[1], 1.5);
    }

    @Test
    public void bandsFindTheToneAndGlobalMatchesOverall() throws InterruptedException {
        analyzer.startMeasurement();
        feed(10, 1000, FACTOR);
        double laeq = analyzer.overallLevels[6];

        analyzer.filterMode = true;
        analyzer.weightingMode = 1;
        analyzer.rangeEnabled = false;
        // Each band layout must put the 1 kHz tone in its loudest band and end with a global entry
        // equal to the LAeq measured before.
        for (int mode = 0; mode < 2; mode++) {
            analyzer.bandMode = mode;
            analyzer.startCapture();
            feed(5, 1000, FACTOR);
            double[] levels = analyzer.levels;
            assertEquals(1000.0, analyzer.bandFrequencies[loudest(levels)], 0.0);
            assertEquals(laeq, levels[levels.length - 1], 0.5);
            // startCapture restarts the frame count in filter mode, so five blocks give five
            // frames.
            assertEquals(5, analyzer.frameTotal);
        }
    }

    @Test
    public void silenceGivesFiniteLevels() throws InterruptedException {
        analyzer.startMeasurement();
        feed(3, 1000, 0);
        analyzer.filterMode = true;
        analyzer.startCapture();
        feed(3, 1000, 0);
        // Zero input must still give finite negative levels, never the infinity or NaN that log10
        // of zero would produce.
        for (double l : analyzer.overallLevels) assertTrue(l < 0 && !Double.isInfinite(l) && !Double.isNaN(l));
        for (double l : analyzer.levels) assertTrue(l < 0 && !Double.isInfinite(l) && !Double.isNaN(l));
    }

    @Test
    public void fullScaleBlockSetsOverload() throws InterruptedException {
        // overloaded follows the latest block, while overload stays set until startMeasurement
        // clears it; RMS 32767 puts the peak far beyond 16-bit full scale.
        feed(1, 1000, 1000);
        assertFalse(analyzer.overloaded || analyzer.overload);
        feed(1, 1000, 32767);
        assertTrue(analyzer.overloaded && analyzer.overload);
        feed(1, 1000, 1000);
        assertFalse(analyzer.overloaded);
        assertTrue(analyzer.overload);
        analyzer.startMeasurement();
        assertFalse(analyzer.overload);
    }

    @Test
    public void maxMinFollowSlowLevelAndLoudBlockWarnsOfNoise() throws InterruptedException {
        // FACTOR/100 is 40 dB below 94, so 54 dB; forty loud blocks then give the slow level at
        // index 8 time to reach 94 dB, which max and min at index 4 must follow.
        feed(10, 1000, FACTOR / 100);
        analyzer.startMeasurement();
        feed(5, 1000, FACTOR / 100);
        assertFalse(analyzer.noiseWarning);
        feed(40, 1000, FACTOR);
        assertTrue(analyzer.noiseWarning);
        assertEquals(analyzer.overallLevels[8], analyzer.maxLevels[4], 0.1);
        assertEquals(94.0, analyzer.maxLevels[4], 0.5);
        assertEquals(54.0, analyzer.minLevels[4], 0.5);
    }

    @Test
    public void startCaptureInOverallModeKeepsTheMeasurementRows() throws InterruptedException {
        analyzer.startMeasurement();
        analyzer.recording = true;
        feed(3, 500, FACTOR / 2);
        analyzer.startCapture();
        feed(3, 500, FACTOR / 2);
        // In overall mode startCapture keeps the measurement rows, so six frames in all.
        assertEquals(6, analyzer.frameTotal);
        for (int r = 0; r < 6; r++) {
            double[] row = analyzer.spectrum.get(r);
            // Column 0 is column 1 plus 10 log10 of the elapsed seconds; after the first 0.1 s
            // block it sits 10 dB below.
            assertEquals(row[1] + 10 * Math.log10((r + 1) * (double) BLOCK / RATE), row[0], 0.05);
        }
    }

    @Test
    public void startCaptureResizesLevelsAtOnce() {
        // The arrays change at once, with no block fed: 9 or 29 bands, plus one global entry.
        analyzer.bandMode = 1;
        analyzer.startCapture();
        assertEquals(9, analyzer.bandFrequencies.length);
        assertEquals(10, analyzer.levels.length);
        analyzer.bandMode = 0;
        analyzer.startCapture();
        assertEquals(29, analyzer.bandFrequencies.length);
        assertEquals(30, analyzer.levels.length);
    }
}
