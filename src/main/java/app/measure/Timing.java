package app.measure;

public final class Timing {

    /** Milliseconds on a monotonic clock; only differences and order matter. */
    public static double now() {
        // nanoTime has an arbitrary origin; never compare with wall-clock times.
        return System.nanoTime() / 1000000.0;
    }
}
