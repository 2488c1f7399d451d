/*
 * Checks MainActivity's start-up path, its options menu and its permission handling under
 * Robolectric, with the microphone fed a 1 kHz tone. Static fields of MainActivity such as
 * pendingTab and micDenied outlive each activity, so tests set them before the activity is built.
 * After each test the controller, when one was built, goes through pause, stop and destroy.
 */
package com.caldario.soundanalyzerapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;

    @Before
    public void allowMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Reset because it is static and outlives each activity.
        MainActivity.pendingTab = 0;
        Microphone.feed(Microphone.tone(1000, 1000));
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void splashStartsMainScreenWithThreeTitledTabs() {
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        // Three seconds of looper time is enough for the splash to start MainActivity and finish
        // itself, both checked below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        TabLayout tabs = controller.get().findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Measure", tabs.getTabAt(0).getText().toString());
        assertEquals("Band filters", tabs.getTabAt(1).getText().toString());
        assertEquals("Calibration", tabs.getTabAt(2).getText().toString());
        // Selecting the second tab puts the shared analyzer in filter mode and moves the static
        // view pager to page 1.
        tabs.getTabAt(1).select();
        assertTrue(MainActivity.analyzer.filterMode);
        assertEquals(1, MainActivity.viewPager.getCurrentItem());
    }

    @Test
    public void optionsMenuItemsDoTheirJobs() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();

        activity.onOptionsItemSelected(menu.findItem(R.id.action_help));
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        // The help dialog's view is a WebView whose loaded data must contain the infohelp string.
        WebView page = (WebView) shadowOf(help).getView();
        assertTrue(shadowOf(page).getLastLoadData().data.contains(activity.getString(R.string.infohelp)));

        // With checkActivities on, starting an activity that nothing resolves throws, so the rate
        // item ends in its toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.onOptionsItemSelected(menu.findItem(R.id.action_rate));
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());

        activity.onOptionsItemSelected(menu.findItem(R.id.action_rotation));
        // The rotation item turns the requested orientation to reverse portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());

        activity.onOptionsItemSelected(menu.findItem(R.id.action_language));
        // Item 1 of the language dialog stores es, finishes this activity and starts a new
        // MainActivity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("es", MainActivity.preferences.getString("Language", "null"));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedPermissionsWithNeverAskAgainShowTheExplanation() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // Static, so cleared before the activity is built.
        MainActivity.micDenied = false;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Building the activity with the microphone refused asks for RECORD_AUDIO alone, with
        // request code 1.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // A refusal under code 1 shows the microphone explanation and sets micDenied; code 2 is
        // the storage request and shows its own explanation.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.Mic_permissionExplain), ShadowToast.getTextOfLatestToast());
        assertTrue(MainActivity.micDenied);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.Storage_permissionExplain), ShadowToast.getTextOfLatestToast());
    }
}
