package app.audio.calibration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

// Analyses the blocks that MainActivity's bridge hands over: overall Z/A/C levels with F/S/I time
// weighting (filterMode false) or third-octave / octave band levels (filterMode true).
public class AudioAnalyzer extends Thread {

    // Power floor (samples squared), so silence reads a very low but finite level.
    private static final double FLOOR = 1e-12;
    // F, S and I time constants (s); IEC 61672 pole frequencies of the A and C curves.
    private static final double[] TAU = {0.125, 1.0, 0.035};
    /**
     * Pole frequencies in Hz; the weighting filter compares a pole with F4 by exact equality, so
     * this constant must be the one passed in.
     */
    private static final double F1 = 20.598997, F2 = 107.65265, F3 = 737.86223, F4 = 12194.217;
    /**
     * Nominal centres used as labels; index 16 is 1 kHz, matching the exact centres 1000 * 2^((i -
     * 16) / 3) in startCapture().
     */
    private static final double[] THIRD = {25, 31.5, 40, 50, 63, 80, 100, 125, 160, 200, 250, 315,
            400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3150, 4000, 5000, 6300, 8000, 10000,
            12500, 16000};
    /**
     * Index 5 is 1 kHz, matching 1000 * 2^(i - 5) in startCapture().
     */
    private static final double[] OCTAVE = {31.5, 63, 125, 250, 500, 1000, 2000, 4000, 8000};

    // Handshake with the bridge thread.
    public volatile boolean analyzing;
    public final Object lock = new Object();
    /**
     * False means samples holds a block ready for run(); run() sets it back to true after
     * processing, and busy is true meanwhile.
     */
    public volatile boolean waiting = true;
    public volatile double[] samples;
    public volatile boolean busy;
    public volatile boolean restartRequested;

    /**
     * Sample RMS equal to this factor reads 94 dB: power factor² gives 10 * log10(1) + 94.
     */
    public volatile double calibrationFactor;
    public volatile boolean filterMode;
    public volatile boolean paused;
    public volatile boolean recording;

    // Band analysis settings and results.
    public volatile int bandMode;
    /**
     * 1 applies A and 2 applies C to band powers; 0 or any other value leaves them flat (Z).
     */
    public volatile int weightingMode = 1;
    public volatile boolean rangeEnabled = true;
    /**
     * Band averaging time constant in seconds, e.g. 4096-sample blocks at 44100 Hz give g = 1 -
     * exp(-0.0929 / 0.125) ≈ 0.52.
     */
    public volatile double rangeValue = 0.125;
    public volatile double[] bandFrequencies;
    /**
     * m + 1 entries: one per band, the last the total over all bins.
     */
    public volatile double[] levels;

    // Overall results: LZE LZeq LZF LZS LZI LAE LAeq LAF LAS LAI LCE LCeq LCF LCS LCI LEX8h.
    public volatile double[] overallLevels = new double[16];
    // Max / min of LZF LZS LZI LAF LAS LAI LCF LCS LCI since startMeasurement().
    public volatile double[] maxLevels = new double[9];
    public volatile double[] minLevels = new double[9];
    public volatile boolean noiseWarning;
    /**
     * Clipping in the latest block only.
     */
    public volatile boolean overloaded;
    /**
     * Latched until startMeasurement(), or startCapture() in filterMode.
     */
    public volatile boolean overload;

    // Stored rows for the exports.
    public volatile Calendar startCalendar = Calendar.getInstance();
    public volatile int frameTotal;
    /**
     * Block duration in seconds, fixed by the constructor.
     */
    public double timeStep;
    /**
     * resetRows() replaces the list instead of clearing it, so a list already handed to an export
     * keeps its rows.
     */
    public volatile ArrayList<double[]> spectrum = new ArrayList<double[]>();
    public volatile double duration;

    private final int sampleRate;
    private final Object guard = new Object();
    private final Weighting aFilter, cFilter;
    /**
     * Per-sample smoothing, e.g. 48 kHz and F (0.125 s): 1 - exp(-1 / 6000) ≈ 1.67e-4.
     */
    private final double[] alpha = new double[3];
    // Running time-weighted powers (index weighting * 3 + F/S/I), their max / min, Leq sums.
    private final double[] run = new double[9], maxP = new double[9], minP = new double[9];
    private final double[] sum = new double[3];
    /**
     * count: samples in the Leq sums since startMeasurement(); bandSamples: samples since
     * startCapture().
     */
    private long count, bandSamples;
    /**
     * Never reset, so only the first block ever seeds the running powers.
     */
    private boolean primed;
    private double[] bandLo, bandHi, bandAvg;
    private int bandBlocks;

    public AudioAnalyzer(boolean analyzing, int sampleRate, int blockSize, double calibrationFactor) {
        super("Analyzer Thread");
        this.analyzing = analyzing;
        this.sampleRate = sampleRate;
        this.calibrationFactor = calibrationFactor;
        timeStep = (double) blockSize / sampleRate;
        for (int t = 0; t < 3; t++) alpha[t] = 1 - Math.exp(-1.0 / (sampleRate * TAU[t]));
        aFilter = new Weighting(sampleRate, true);
        cFilter = new Weighting(sampleRate, false);
        // Before any block, the displayed values are the floor level rather than 0.
        Arrays.fill(overallLevels, level(0));
        // run is all zero here; the first block reseeds max/min in overall().
        startMeasurement();
        // bandMode is still 0, so third-octave bands are set up.
        startCapture();
    }

    @Override
    public void run() {
        // wait(100) lets the loop see analyzing or restartRequested change even without a notify.
        while (analyzing && !restartRequested) {
            double[] block = null;
            synchronized (lock) {
                try {
                    while (waiting && analyzing && !restartRequested) lock.wait(100);
                } catch (InterruptedException e) {
                    // Ends the thread at once; waiting is left as it was.
                    return;
                }
                // Still waiting means the wait timed out or a stop came, so nothing is processed.
                if (!waiting) {
                    busy = true;
                    double[] s = samples;
                    // The recorder refills the same array, so it is copied at once.
                    if (s != null) block = s.clone();
                }
            }
            try {
                if (block != null && block.length > 0) process(block);
            } finally {
                busy = false;
                waiting = true;
            }
        }
    }

    // New overall measurement: Leq/LE, max/min, noise warning, rows and overload start again;
    // the time-weighted levels run on.
    public void startMeasurement() {
        synchronized (guard) {
            Arrays.fill(sum, 0);
            count = 0;
            // Max/min restart from the current running powers, not from zero, which would pin min
            // at the floor.
            System.arraycopy(run, 0, maxP, 0, 9);
            System.arraycopy(run, 0, minP, 0, 9);
            maxLevels = toLevels(maxP);
            minLevels = toLevels(minP);
            noiseWarning = false;
            overload = false;
            resetRows();
        }
    }

    // New band measurement for the current bandMode: bandFrequencies and levels are resized at once;
    // rows and overload start again only when a band measurement starts (filterMode).
    public void startCapture() {
        synchronized (guard) {
            // bandMode is read only here; changing it takes effect at the next startCapture().
            boolean octave = bandMode == 1;
            double[] centres = octave ? OCTAVE : THIRD;
            int m = centres.length;
            bandLo = new double[m];
            bandHi = new double[m];
            for (int i = 0; i < m; i++) {
                // Edges from the exact base-2 centres, so adjacent bands neither overlap nor gap.
                double exact = octave ? 1000 * Math.pow(2, i - 5) : 1000 * Math.pow(2, (i - 16) / 3.0);
                // Half-band factor, e.g. 1 kHz third-octave spans 891 to 1122 Hz.
                double half = Math.pow(2, octave ? 0.5 : 1.0 / 6);
                bandLo[i] = exact / half;
                bandHi[i] = exact * half;
            }
            bandAvg = new double[m + 1];
            bandBlocks = 0;
            bandSamples = 0;
            levels = toLevels(new double[m + 1]);
            // Copy, so a change by the reader cannot reach the constant tables.
            bandFrequencies = centres.clone();
            if (filterMode) {
                overload = false;
                resetRows();
            }
        }
    }

    private void resetRows() {
        spectrum = new ArrayList<double[]>();
        frameTotal = 0;
        duration = 0;
        startCalendar = Calendar.getInstance();
    }

    private void process(double[] x) {
        int n = x.length;
        boolean over = false;
        double[] a = new double[n], c = new double[n];
        for (int i = 0; i < n; i++) {
            // ±32767 is 16-bit full scale: reaching it marks the block clipped.
            if (Math.abs(x[i]) >= 32767) over = true;
            // The filters run on every block in every mode, so their state stays continuous.
            a[i] = aFilter.step(x[i]);
            c[i] = cFilter.step(x[i]);
        }
        synchronized (guard) {
            overloaded = over;
            if (over) overload = true;
            // Order Z, A, C gives weighting index 0, 1, 2 in run[w * 3 + t] and in the row.
            overall(new double[][]{x, a, c});
            if (filterMode && !paused) bands(x);
        }
    }

    // The time weightings always run; Leq, max/min and rows only count while !filterMode.
    private void overall(double[][] sig) {
        int n = sig[0].length;
        if (!primed) {
            // The first block ever sets the running powers, so levels need no warm-up.
            for (int w = 0; w < 3; w++) {
                double p = 0;
                for (double v : sig[w]) p += v * v;
                for (int t = 0; t < 3; t++) run[w * 3 + t] = p / n;
            }
            System.arraycopy(run, 0, maxP, 0, 9);
            System.arraycopy(run, 0, minP, 0, 9);
            primed = true;
        }
        boolean measure = !filterMode;
        boolean noise = false;
        for (int i = 0; i < n; i++) {
            for (int w = 0; w < 3; w++) {
                double p = sig[w][i] * sig[w][i];
                if (measure) sum[w] += p;
                // One-pole exponential average per sample and per time constant.
                for (int t = 0; t < 3; t++) run[w * 3 + t] += alpha[t] * (p - run[w * 3 + t]);
            }
            if (measure) {
                for (int j = 0; j < 9; j++) {
                    if (run[j] > maxP[j]) maxP[j] = run[j];
                    if (run[j] < minP[j]) minP[j] = run[j];
                }
                // Impulsive: LAI more than 5 dB above LAS.
                if (run[5] > 3.1622777 * run[4]) noise = true;
            }
        }
        // In filterMode overallLevels, max/min and duration keep their last values.
        if (!measure) return;
        count += n;
        double time = (double) count / sampleRate;
        double[] row = new double[16];
        for (int w = 0; w < 3; w++) {
            // count > 0 here, since process() only gets non-empty blocks.
            double leq = level(sum[w] / count);
            // LE = Leq + 10 * log10(T), e.g. 10 s adds 10 dB.
            row[w * 5] = leq + 10 * Math.log10(time);
            row[w * 5 + 1] = leq;
            for (int t = 0; t < 3; t++) row[w * 5 + 2 + t] = level(run[w * 3 + t]);
        }
        // row[6] is LAeq; 28800 s is 8 h, so 1 h of exposure gives LAeq - 9.03 dB.
        row[15] = row[6] + 10 * Math.log10(time / 28800);
        overallLevels = row;
        maxLevels = toLevels(maxP);
        minLevels = toLevels(minP);
        if (noise) noiseWarning = true;
        duration = time;
        if (recording) {
            spectrum.add(row.clone());
            frameTotal++;
        }
    }

    private void bands(double[] x) {
        // At least 16384 points, e.g. 2.93 Hz bins at 48 kHz, so the 25 Hz band (about 22 to 28
        // Hz) still gets bins; zero-padded.
        int n = 16384;
        while (n < x.length) n <<= 1;
        // Hann window, so that leakage does not swamp the steep low end of the A curve.
        double[] re = new double[n];
        double energy = 0;
        for (int i = 0; i < x.length; i++) {
            // The window spans the block, not the padded length.
            double h = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / x.length);
            re[i] = x[i] * h;
            energy += h * h;
        }
        double[] im = new double[n];
        fft(re, im);
        int m = bandLo.length;
        int mode = weightingMode;
        // Dividing by n and the window energy turns |X|² into the block's mean square, by
        // Parseval.
        double scale = 1.0 / (energy * n);
        double[] p = new double[m + 1];
        for (int k = 0, b = 0; k <= n / 2; k++) {
            double f = (double) k * sampleRate / n;
            // One-sided spectrum: Parseval gives the block's (window-normalised) mean-square power.
            double pw = (re[k] * re[k] + im[k] * im[k]) * scale * (k == 0 || k == n / 2 ? 1 : 2) * weight(mode, f);
            p[m] += pw;
            while (b < m && f >= bandHi[b]) b++;
            if (b < m && f >= bandLo[b]) p[b] += pw;
        }
        bandBlocks++;
        bandSamples += x.length;
        // Leq since startCapture() (running mean), or exponential averaging with rangeValue.
        double g = 1.0 / bandBlocks;
        // g never drops below 1/bandBlocks: early blocks form a plain mean until the exponential
        // weight is larger.
        if (rangeEnabled) g = Math.max(g, 1 - Math.exp(-(double) x.length / sampleRate / rangeValue));
        double[] out = new double[m + 1];
        for (int i = 0; i <= m; i++) {
            bandAvg[i] += g * (p[i] - bandAvg[i]);
            out[i] = level(bandAvg[i]);
        }
        levels = out;
        duration = (double) bandSamples / sampleRate;
        // Band rows are stored every block, whatever recording says.
        spectrum.add(out.clone());
        frameTotal++;
    }

    private double level(double power) {
        return 10 * Math.log10((power + FLOOR) / (calibrationFactor * calibrationFactor)) + 94;
    }

    private double[] toLevels(double[] powers) {
        double[] l = new double[powers.length];
        for (int i = 0; i < l.length; i++) l[i] = level(powers[i]);
        return l;
    }

    // Power gain of the analog A (mode 1) or C (mode 2) curve, 1 at 1 kHz; Z (0) is flat.
    private static double weight(int mode, double f) {
        // Dividing by the 1 kHz value makes weight(mode, 1000) exactly 1.
        return mode == 1 || mode == 2 ? curve(mode, f) / curve(mode, 1000) : 1;
    }

    private static double curve(int mode, double f) {
        double s = f * f;
        double r = mode == 1
                ? F4 * F4 * s * s / ((s + F1 * F1) * Math.sqrt((s + F2 * F2) * (s + F3 * F3)) * (s + F4 * F4))
                : F4 * F4 * s / ((s + F1 * F1) * (s + F4 * F4));
        // The curve is an amplitude; squaring gives power gain.
        return r * r;
    }

    // In-place iterative radix-2 FFT; the length must be a power of two.
    private static void fft(double[] re, double[] im) {
        int n = re.length;
        // Bit-reversal reordering before the butterflies.
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double wr = Math.cos(-2 * Math.PI / len), wi = Math.sin(-2 * Math.PI / len);
            for (int i = 0; i < n; i += len) {
                double cr = 1, ci = 0;
                for (int k = 0; k < len / 2; k++) {
                    int u = i + k, v = u + len / 2;
                    double tr = re[v] * cr - im[v] * ci;
                    double ti = re[v] * ci + im[v] * cr;
                    re[v] = re[u] - tr;
                    im[v] = im[u] - ti;
                    re[u] += tr;
                    im[u] += ti;
                    double nr = cr * wr - ci * wi;
                    ci = cr * wi + ci * wr;
                    cr = nr;
                }
            }
        }
    }

    // A or C weighting filter: first-order sections, a bilinear high-pass for each low pole and
    // a low-pass pair for F4 (one bilinear, one matched-z: their errors near 10 kHz cancel),
    // scaled to 0 dB at 1 kHz.
    private static class Weighting {
        final double[] b0, b1, a1, x1, y1;
        final double gain;

        Weighting(double fs, boolean aCurve) {
            // F1 and F4 are double poles, hence listed twice.
            double[] poles = aCurve ? new double[]{F1, F1, F2, F3, F4, F4} : new double[]{F1, F1, F4, F4};
            int m = poles.length;
            b0 = new double[m]; b1 = new double[m]; a1 = new double[m];
            x1 = new double[m]; y1 = new double[m];
            double k = 2 * fs;
            for (int i = 0; i < m; i++) {
                double w = 2 * Math.PI * poles[i];
                boolean lowPass = poles[i] == F4;
                // Bilinear first-order section, without prewarping: high-pass b1 = -b0, low-pass
                // b1 = b0.
                b0[i] = (lowPass ? w : k) / (k + w);
                b1[i] = lowPass ? b0[i] : -b0[i];
                a1[i] = (w - k) / (k + w);
            }
            // Matched-z replaces the last section, the second F4 pole.
            double p = Math.exp(-2 * Math.PI * F4 / fs);
            b0[m - 1] = 1 - p;
            b1[m - 1] = 0;
            a1[m - 1] = -p;
            // Power response at 1 kHz, then the gain that makes it 0 dB.
            double cw = Math.cos(2 * Math.PI * 1000 / fs);
            double g = 1;
            for (int i = 0; i < m; i++) {
                // |H|² of each section at 1 kHz: (b0² + b1² + 2 b0 b1 cos w) / (1 + a1² + 2 a1 cos
                // w).
                g *= (b0[i] * b0[i] + b1[i] * b1[i] + 2 * b0[i] * b1[i] * cw) / (1 + a1[i] * a1[i] + 2 * a1[i] * cw);
            }
            // Square root, as gain scales amplitude and g is a power.
            gain = 1 / Math.sqrt(g);
        }

        double step(double x) {
            for (int i = 0; i < b0.length; i++) {
                // Direct form I; x1 and y1 hold each section's previous input and output.
                double y = b0[i] * x + b1[i] * x1[i] - a1[i] * y1[i];
                x1[i] = x;
                y1[i] = y;
                x = y;
            }
            return x * gain;
        }
    }
}
