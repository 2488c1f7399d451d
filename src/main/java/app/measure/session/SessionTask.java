package app.measure.session;

import java.util.HashSet;

import org.json.JSONObject;

/** A state to publish to some sessions, taken at a given time. */
public abstract class SessionTask extends QueuedTask {

    public final HashSet<String> sessionIds;
    /**
     * Not copied: it must not change once the task is queued.
     */
    public final JSONObject state;
    public final double timestamp;

    public SessionTask(StateProvider provider, HashSet<String> sessionIds, JSONObject state, double timestamp) {
        super(provider);
        // A copy: the caller clears and reuses its set once the task is queued.
        this.sessionIds = new HashSet<>(sessionIds);
        this.state = state;
        this.timestamp = timestamp;
    }
}
