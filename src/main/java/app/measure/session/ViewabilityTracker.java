/*
 * Polls the on-screen view tree on the main thread about every 200 ms and feeds the results to a
 * task queue. start() posts updateRunnable once and repostRunnable after 200 ms, and
 * repostRunnable keeps posting both as long as handler is set. Each update may enqueue a
 * StateUpdateTask for one set of ids. It then enqueues either a ViewHierarchyTask, built by
 * walking the visible views and adding the screen width and height, or an IdleTask when a second
 * set is empty. During the walk, trackView() is the listener: it appends each visible view's state
 * to its parent's childViews, tags ad-session and friendly-obstruction data, and hands children
 * back to the processor, counting views in viewCount.
 */
package app.measure.session;

import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import app.measure.Timing;
import app.measure.processor.ViewProcessor;
import app.measure.util.MeasureUtils;
import app.measure.util.ViewChecks;

import com.startapp.sdk.ads.video.VideoUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ViewabilityTracker
    implements ViewProcessor.Listener
{

    public static ViewabilityTracker instance = new ViewabilityTracker();
    public static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until start() runs; start() creates it only once, so repeated calls do not add more
     * polling loops.
     */
    public static Handler handler = null;
    public static final Runnable repostRunnable = new Runnable() {

        @Override
        public final void run()
        {
            if (ViewabilityTracker.handler != null)
            {
                ViewabilityTracker.handler.post(ViewabilityTracker.updateRunnable);
                // Posting itself again every 200 ms keeps the loop going; the first post happens
                // in start().
                ViewabilityTracker.handler.postDelayed(ViewabilityTracker.repostRunnable, 200L);
            }
        }
    };
    public static final Runnable updateRunnable = new Runnable() {

        @Override
        public final void run()
        {
            ViewabilityTracker viewabilitytracker = ViewabilityTracker.instance;
            // Reset on each pass and incremented by trackView for every visible view it handles
            // during the walk.
            viewabilitytracker.viewCount = 0;
            Timing.now();
            viewabilitytracker.sessionHelper.c();
            // This time stamps both tasks of the pass; ViewHierarchyTask publishes only to
            // sessions whose last update is older.
            double time = Timing.now();
            ViewProcessor processor = viewabilitytracker.bannerHelper.a();
            if (viewabilitytracker.sessionHelper.b().size() > 0)
            {
                JSONObject jsonobject = processor.getState(null);
                TaskDispatcher dispatcher = viewabilitytracker.dispatcher;
                dispatcher.queue.enqueue(new StateUpdateTask(dispatcher, viewabilitytracker.sessionHelper.b(), jsonobject, time));
            }
            if (viewabilitytracker.sessionHelper.a().size() > 0)
            {
                JSONObject jsonobject = processor.getState(null);
                // Walking from the root with this tracker as listener fills jsonobject's
                // childViews through trackView.
                processor.processChildren(null, jsonobject, viewabilitytracker, true);
                float width = 0.0F;
                float height;
                // getRealSize needs API 17; the pixel size is divided by density, so 1080 px at
                // density 2.75 gives about 392.7.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    if (MeasureUtils.windowManager != null)
                    {
                        Point point = new Point(0, 0);
                        MeasureUtils.windowManager.getDefaultDisplay().getRealSize(point);
                        float density = MeasureUtils.density;
                        width = point.x / density;
                        height = point.y / density;
                    } else
                    {
                        // Without a window manager the size stays 0 by 0.
                        height = 0.0F;
                    }
                } else
                {
                    // Without the real display size, use the extent of the child views
                    JSONArray jsonarray = jsonobject.optJSONArray("childViews");
                    // Width and height become the farthest right and bottom edges among the
                    // children; a child at x 10 with width 300 gives 310.
                    if (jsonarray != null)
                    {
                        int count = jsonarray.length();
                        int i = 0;
                        float maxWidth = 0.0F;
                        float maxHeight = 0.0F;
                        while (i < count)
                        {
                            JSONObject child = jsonarray.optJSONObject(i);
                            if (child != null)
                            {
                                double x = child.optDouble("x");
                                double y = child.optDouble("y");
                                double childWidth = child.optDouble("width");
                                double childHeight = child.optDouble("height");
                                maxWidth = Math.max(maxWidth, (float)(x + childWidth));
                                maxHeight = Math.max(maxHeight, (float)(y + childHeight));
                            }
                            i++;
                        }
                        height = maxHeight;
                        width = maxWidth;
                    } else
                    {
                        height = 0.0F;
                    }
                }
                try
                {
                    jsonobject.put("width", width);
                    jsonobject.put("height", height);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                TaskDispatcher dispatcher = viewabilitytracker.dispatcher;
                dispatcher.queue.enqueue(new ViewHierarchyTask(dispatcher, viewabilitytracker.sessionHelper.a(), jsonobject, time));
            } else
            {
                TaskDispatcher dispatcher = viewabilitytracker.dispatcher;
                // An IdleTask is queued even when no session needs the hierarchy.
                dispatcher.queue.enqueue(new IdleTask(dispatcher));
            }
            viewabilitytracker.sessionHelper.d();
            Timing.now();
        }

    };
    public int viewCount;
    public List<Object> pendingItems;
    public VideoUtil sessionHelper;
    public com.startapp.sdk.ads.banner.bannerstandard.b_2 bannerHelper;
    public TaskDispatcher dispatcher;

    public ViewabilityTracker()
    {
        pendingItems = new ArrayList<>();
        sessionHelper = new VideoUtil();
        bannerHelper = new com.startapp.sdk.ads.banner.bannerstandard.b_2();
        dispatcher = new TaskDispatcher(new TaskQueue());
    }

    public static void start()
    {
        if (handler == null)
        {
            handler = new Handler(Looper.getMainLooper());
            handler.post(updateRunnable);
            handler.postDelayed(repostRunnable, 200L);
        }
    }

    public final void trackView(View view, ViewProcessor processor, JSONObject jsonobject)
    {
        // Invisible views and their whole subtrees are left out of the tree.
        if (!ViewChecks.isVisible(view))
        {
            return;
        }
        ViewRole role = sessionHelper.c(view);
        // A view with the UNDERLYING_VIEW role is dropped together with its children.
        if (role == ViewRole.UNDERLYING_VIEW)
        {
            return;
        }
        JSONObject childState = processor.getState(view);
        try
        {
            JSONArray jsonarray = jsonobject.optJSONArray("childViews");
            if (jsonarray == null)
            {
                jsonarray = new JSONArray();
                jsonobject.put("childViews", jsonarray);
            }
            // Appends to the parent's childViews, creating the array for the first child.
            jsonarray.put(childState);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        String sessionId = sessionHelper.a(view);
        boolean hasSession;
        if (sessionId != null)
        {
            try
            {
                childState.put("adSessionId", sessionId);
            }
            catch (JSONException e)
            {
                Log.e("OMIDLIB", "Error with setting ad session id", e);
            }
            sessionHelper.e();
            hasSession = true;
        } else
        {
            hasSession = false;
        }
        // Views of an ad session are not descended into
        if (!hasSession)
        {
            // When ids are returned, they are stored on the view's state as a JSON array.
            List<String> obstructionIds = sessionHelper.b(view);
            if (obstructionIds != null)
            {
                JSONArray jsonarray = new JSONArray();
                for (String id : obstructionIds)
                {
                    jsonarray.put(id);
                }
                try
                {
                    childState.put("isFriendlyObstructionFor", jsonarray);
                }
                catch (JSONException e)
                {
                    Log.e("OMIDLIB", "Error with setting friendly obstruction", e);
                }
            }
            // The last argument is true only for the PARENT_VIEW role and is passed on to the
            // processor.
            processor.processChildren(view, childState, this, role == ViewRole.PARENT_VIEW);
        }
        // Counted even when the view's children were not walked.
        viewCount = viewCount + 1;
    }
}
