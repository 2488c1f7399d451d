/*
 * Serialises a state and sends it through the page script to the listed sessions, marking them
 * hidden, then hands control back to the dispatcher's queue. doInBackground builds the string and
 * onPostExecute passes it to onResult.
 */
package app.measure.session;

import android.text.TextUtils;

import app.measure.ad.AdSession;
import app.measure.core.ScriptInvoker;
import app.measure.core.SessionRegistry;
import app.measure.publisher.SessionStatePublisher;

import java.util.HashSet;

import org.json.JSONObject;

/** Publishes the plain screen state, without child views, to sessions whose WebView is hidden. */
public final class StateUpdateTask extends SessionTask {

    public StateUpdateTask(StateProvider provider, HashSet<String> ids, JSONObject state, double time) {
        super(provider, ids, state, time);
    }

    @Override
    public Object doInBackground(Object... params) {
        return state.toString();
    }

    @Override
    public void onPostExecute(Object result) {
        onResult((String) result);
    }

    @Override
    public void onResult(String s) {
        // A null or empty string publishes nothing but still moves the queue on.
        if (!TextUtils.isEmpty(s)) {
            for (AdSession session : SessionRegistry.instance.getSessions()) {
                SessionStatePublisher publisher = session.publisher;
                // Only states newer than the last published one are sent; lastUpdate itself is not
                // changed here.
                if (sessionIds.contains(session.id) && timestamp > publisher.lastUpdate) {
                    publisher.state = SessionStatePublisher.AdState.AD_STATE_HIDDEN;
                    ScriptInvoker.instance.callFunction(publisher.getWebView(), "setNativeViewHierarchy", s);
                }
            }
        }
        // Clearing currentTask before runNext lets the dispatcher start the next queued task.
        if (listener != null) {
            listener.currentTask = null;
            listener.runNext();
        }
    }
}
