/*
 * Turns views into JSON bounds in density-independent pixels and feeds a view walker: the null
 * view is the screen, sized through the stored WindowManager, and its children are the distinct
 * root views of the registered sessions' WebViews, while any other view yields its ViewGroup
 * children. Both read MeasureUtils values set when the first AdSession is built.
 */
package app.measure.processor;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import app.measure.ad.AdSession;
import app.measure.core.SessionRegistry;
import app.measure.util.MeasureUtils;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** States are bounds on screen in dp; the screen's children are the ad sessions' root views. */
public final class ViewTreeProcessor implements ViewProcessor {

    @Override
    public JSONObject getState(View view) {
        if (view == null) {
            Point size = new Point();
            // Before any session exists windowManager is null, so the screen reads as 0 by 0.
            if (MeasureUtils.windowManager != null) {
                MeasureUtils.windowManager.getDefaultDisplay().getRealSize(size);
            }
            return bounds(0, 0, size.x, size.y);
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return bounds(location[0], location[1], view.getWidth(), view.getHeight());
    }

    @Override
    public void processChildren(View view, JSONObject parentState, Listener listener, boolean walkChildren) {
        if (view == null) {
            // A LinkedHashSet, so sessions that share a window root are tracked once, in
            // registration order.
            Set<View> roots = new LinkedHashSet<>();
            for (AdSession session : SessionRegistry.instance.getSessions()) {
                roots.add(session.publisher.getWebView().getRootView());
            }
            for (View root : roots) {
                listener.trackView(root, this, parentState);
            }
        } else if (walkChildren && view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                listener.trackView(group.getChildAt(i), this, parentState);
            }
        }
    }

    private static JSONObject bounds(int x, int y, int width, int height) {
        // While density is still 0 the divisions give NaN or infinity, which put rejects with
        // JSONException, thrown on as IllegalStateException.
        float density = MeasureUtils.density;
        try {
            return new JSONObject().put("x", x / density).put("y", y / density)
                    .put("width", width / density).put("height", height / density);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
