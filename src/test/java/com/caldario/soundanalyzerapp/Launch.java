/*
 * Walks the path a user start takes: the splash activity runs for 3 s of looper time, its next
 * started intent launches MainActivity, and the microphone then plays while the looper keeps pace.
 * Afterwards the decor view is drawn into a bitmap and the activity is taken through pause, stop
 * and destroy.
 */
package com.caldario.soundanalyzerapp;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, with Robolectric as the host: the microphone plays the 16-bit
 * mono PCM WAV file named by -Daudio (silence without one), in real time, for -Dseconds (5).
 * Prints the texts on the screen and saves it as target/screen.png. Run with -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        short[] wav = readWav(System.getProperty("audio"));
        // Indices past the end of the file read as 0, so a short or absent file leaves silence for
        // the rest of the run.
        Microphone.feed(index -> index < wav.length ? wav[(int) index] : 0);
        // Both permissions are granted and storage mounted before any activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        // Three seconds of looper time lets the splash start its next activity, as
        // MainActivityTest also relies on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Intent main = shadowOf(splash).getNextStartedActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        // The seconds property is read as whole seconds, 5 when unset.
        Microphone.run(Long.parseLong(System.getProperty("seconds", "5")) * 1000);

        View screen = controller.get().getWindow().getDecorView();
        printTexts(screen);
        // The bitmap takes the decor view's laid-out size from setup.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        controller.pause().stop().destroy();
    }

    private static void printTexts(View view) {
        // A text is printed only when it is shown, has some part visible on screen and is not
        // empty.
        if (view instanceof TextView && view.isShown() && view.getGlobalVisibleRect(new Rect())
                && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    // The samples of the WAV file's data chunk, read as 16-bit little-endian mono PCM.
    private static short[] readWav(String path) throws Exception {
        if (path == null) {
            return new short[0];
        }
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
        // Position 12 passes the RIFF header (RIFF id, file size, WAVE id), leaving chunks that
        // each start with a 4-byte id and a 4-byte size.
        bytes.position(12);
        while (bytes.remaining() >= 8) {
            String id = new String(new byte[]{bytes.get(), bytes.get(), bytes.get(), bytes.get()}, "US-ASCII");
            int size = bytes.getInt();
            if (id.equals("data")) {
                // A size larger than what remains is cut to the bytes left; halving turns bytes
                // into 16-bit samples, read little-endian from the chunk body.
                short[] samples = new short[Math.min(size, bytes.remaining()) / 2];
                bytes.asShortBuffer().get(samples);
                return samples;
            }
            // Chunk bodies are padded to even length, so an odd size skips one extra byte: size 5
            // advances 6.
            bytes.position(bytes.position() + size + (size & 1));
        }
        // No data chunk gives an empty array, which plays as silence.
        return new short[0];
    }
}
