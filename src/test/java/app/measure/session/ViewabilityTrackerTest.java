/*
 * Runs the viewability tracker under Robolectric on a real activity layout, a text label above a
 * WebView registered as an AdSession, and reads back what the tracker sends into that WebView.
 * Each pass starts the tracker, lets the main looper run 200 ms, and parses the JSON given to
 * setNativeViewHierarchy in the last javascript: URL loaded. Because the tracker, the registry and
 * the window manager are static, setUp resets them before every test.
 */
package app.measure.session;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.measure.ad.AdSession;
import app.measure.core.SessionRegistry;
import app.measure.util.MeasureUtils;

import com.startapp.sdk.adsbase.c_2;
import com.startapp.sdk.g.b.a_2;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ViewabilityTrackerTest {

    private WebView webView;
    private TextView label;
    private AdSession session;

    @Before
    public void setUp() {
        // The tracker, the registry and the screen measures are static: start each test afresh.
        ViewabilityTracker.handler = null;
        ViewabilityTracker.instance = new ViewabilityTracker();
        SessionRegistry.instance.getSessions().clear();
        MeasureUtils.windowManager = null;
        // Runs each task's background part in place; its result still comes on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        label = new TextView(activity);
        // Heights of 100 and 200 px stack the label directly above the WebView; the first test
        // checks the label's listed height against this 100.
        layout.addView(label, LinearLayout.LayoutParams.MATCH_PARENT, 100);
        webView = new WebView(activity);
        layout.addView(webView, LinearLayout.LayoutParams.MATCH_PARENT, 200);
        activity.setContentView(layout);
        // Lets layout finish so the views have positions before the session is made.
        shadowOf(getMainLooper()).idle();
        session = new AdSession(webView);
        SessionRegistry.instance.getSessions().add(session);
    }

    /** Runs the tracker for 200 ms and returns the state last sent to the session's WebView. */
    private JSONObject pass() throws Exception {
        ViewabilityTracker.start();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("javascript:"));
        // Skips the 23 characters of setNativeViewHierarchy( and lets the tokener read just the
        // JSON object that follows, leaving the rest of the call unread.
        return new JSONObject(new JSONTokener(url.substring(url.indexOf("setNativeViewHierarchy(") + 23)));
    }

    /** The child views listed beside the one that carries an adSessionId. */
    private static JSONArray adAndSiblings(JSONObject view) {
        JSONArray children = view.optJSONArray("childViews");
        for (int i = 0; children != null && i < children.length(); i++) {
            JSONObject child = children.optJSONObject(i);
            // Depth first: returns the first children array that directly holds a view with
            // adSessionId, otherwise searches inside each child in order; null when none is found.
            JSONArray found = child.has("adSessionId") ? children : adAndSiblings(child);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void shownSessionGetsItsViewHierarchyOncePerChange() throws Exception {
        JSONArray children = adAndSiblings(pass());
        // The label and the WebView are the two siblings, the ad listed second in layout order.
        assertEquals(2, children.length());
        assertEquals(session.id, children.getJSONObject(1).getString("adSessionId"));
        JSONObject sibling = children.getJSONObject(0);
        int[] at = new int[2];
        label.getLocationOnScreen(at);
        // Listed coordinates are pixels divided by density, so multiplying back must give the
        // label's on-screen y.
        assertEquals(at[1], sibling.getDouble("y") * MeasureUtils.density, 0.01);
        assertEquals(100, sibling.getDouble("height") * MeasureUtils.density, 0.01);

        // With nothing changed, another 200 ms must send no new state, so this URL stays the last
        // one loaded.
        webView.loadUrl("about:blank");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void hiddenSessionGetsThePlainState() throws Exception {
        webView.setVisibility(View.GONE);
        JSONObject state = pass();
        // A GONE WebView gets only the top-level state, with no child views, x at 0 and a positive
        // width.
        assertFalse(state.has("childViews"));
        assertEquals(0, state.getDouble("x"), 0);
        assertTrue(state.getDouble("width") > 0);
    }

    @Test
    public void flagFilterMatchesFlagsWithinTheMask() {
        a_2 filter = new a_2(0b0110);
        assertTrue(filter.a(new c_2(0b0100)));
        assertTrue(filter.a(new c_2(0b0110)));
        assertTrue(filter.a(new c_2(0)));
        assertFalse(filter.a(new c_2(0b0001)));
        assertFalse(filter.a(new c_2(0b1100)));
        assertFalse(filter.a(0b0100));
    }
}
