/*
 * Compares two JSON view states deeply, recursing through nested objects and arrays, and keeps
 * static screen measures (window manager and density) that other code sets and reads.
 */
package app.measure.util;

import android.view.WindowManager;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MeasureUtils {

    /** Set by the first AdSession, from its WebView's context. */
    public static WindowManager windowManager;
    /**
     * Stays 1 until set; the tracker test multiplies listed coordinates by it to get back pixels.
     */
    public static float density = 1f;

    /** True when both states hold the same keys and values, nested objects and arrays included. */
    public static boolean sameState(JSONObject a, JSONObject b) {
        return same(a, b);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof JSONObject && b instanceof JSONObject) {
            JSONObject x = (JSONObject) a, y = (JSONObject) b;
            // Equal sizes plus every key of x matching in y means the key sets agree, so one pass
            // over x suffices; a key missing from y reads as null and fails the match, and the
            // loop stops at the first mismatch.
            boolean same = x.length() == y.length();
            for (Iterator<String> keys = x.keys(); same && keys.hasNext(); ) {
                String key = keys.next();
                same = same(x.opt(key), y.opt(key));
            }
            return same;
        }
        if (a instanceof JSONArray && b instanceof JSONArray) {
            JSONArray x = (JSONArray) a, y = (JSONArray) b;
            boolean same = x.length() == y.length();
            for (int i = 0; same && i < x.length(); i++) {
                same = same(x.opt(i), y.opt(i));
            }
            return same;
        }
        // Leaves compare by equals, so an Integer 1 and a Double 1.0 count as different.
        return a == null ? b == null : a.equals(b);
    }
}
