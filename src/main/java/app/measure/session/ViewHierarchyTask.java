/*
 * Queued task whose background step turns a view-hierarchy state into text only when it differs
 * from the dispatcher's last state. On completion it sends that text to the web view of each
 * matching ad session not yet updated at or after this task's time. When a listener is set, it
 * then clears the listener's current task and runs the next one, so the queue keeps moving.
 */
package app.measure.session;

import android.text.TextUtils;

import app.measure.ad.AdSession;
import app.measure.core.ScriptInvoker;
import app.measure.core.SessionRegistry;
import app.measure.publisher.SessionStatePublisher;
import app.measure.util.MeasureUtils;

import java.util.HashSet;

import org.json.JSONObject;

public final class ViewHierarchyTask extends SessionTask
{

    public ViewHierarchyTask(QueuedTask.StateProvider provider, HashSet<String> ids, JSONObject state, double time)
    {
        super(provider, ids, state, time);
    }

    @Override
    public final void onPostExecute(Object obj)
    {
        // The background result is a String or null, so the cast always succeeds.
        onResult((String)obj);
    }

    @Override
    public final void onResult(String s)
    {
        // Null or empty means no change was found, and the queue is still advanced below.
        if (!TextUtils.isEmpty(s))
        {
            SessionRegistry registry = SessionRegistry.instance;
            if (registry != null)
            {
                for (AdSession session : registry.getSessions())
                {
                    if (sessionIds.contains(session.id))
                    {
                        SessionStatePublisher publisher = session.publisher;
                        // Only publish to sessions that have not seen a newer update
                        if (timestamp > publisher.lastUpdate)
                        {
                            // Marks the session visible before passing the hierarchy to its web
                            // view's script.
                            publisher.state = SessionStatePublisher.AdState.AD_STATE_VISIBLE;
                            ScriptInvoker.instance.callFunction(publisher.getWebView(), "setNativeViewHierarchy", s);
                        }
                    }
                }
            }
        }
        if (listener != null)
        {
            listener.currentTask = null;
            listener.runNext();
        }
    }

    @Override
    public final Object doInBackground(Object... params)
    {
        // Returns null when state matches the dispatcher's lastState; otherwise it stores state as
        // lastState before returning its JSON text, so the next equal state is skipped.
        return !MeasureUtils.sameState(state, ((TaskDispatcher)stateProvider).lastState) ? (((TaskDispatcher)stateProvider).lastState = state).toString() : null;
    }
}
