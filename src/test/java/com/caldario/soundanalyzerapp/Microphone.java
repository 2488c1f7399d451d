package com.caldario.soundanalyzerapp;

import android.os.Looper;

import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;
import java.util.function.LongToDoubleFunction;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's microphone: feeds Robolectric's AudioRecord shadow from a signal (sample index to
 * 16-bit value), one block per real block time, and lets the main looper run alongside.
 */
public final class Microphone {

    /**
     * Volatile so a test can switch the signal while the recording thread reads.
     */
    public static volatile LongToDoubleFunction signal = index -> 0;
    private static long position;

    public static void feed(LongToDoubleFunction newSignal) {
        signal = newSignal;
        // position is not reset when signal is set directly, so a new signal carries on from the
        // old index.
        position = 0;
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                try {
                    // Paces reading to real time: 4410 samples wait 100 ms.
                    Thread.sleep(size * 1000L / 44100);
                } catch (InterruptedException e) {
                    // An interrupt returns no samples.
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    // Rounded and clamped to the 16-bit range.
                    data[offset + i] = (short) Math.max(-32768, Math.min(32767, Math.round(signal.applyAsDouble(position++))));
                }
                return size;
            }
        });
    }

    /** A sine of the given frequency whose RMS is the given sample value. */
    public static LongToDoubleFunction tone(double hz, double rms) {
        return index -> rms * Math.sqrt(2) * Math.sin(2 * Math.PI * hz * index / 44100);
    }

    /** Lets real time and the main looper's clock both pass, running what the threads post. */
    public static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 20) {
            // Steps of 20 ms; a length that is not a multiple of 20 rounds up.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
