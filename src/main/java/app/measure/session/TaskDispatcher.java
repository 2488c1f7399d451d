package app.measure.session;

import org.json.JSONObject;

/** The task queue, and the last view hierarchy published. */
public final class TaskDispatcher implements QueuedTask.StateProvider {

    public final TaskQueue queue;
    /**
     * Volatile so a value written on one thread is seen by the others.
     */
    public volatile JSONObject lastState;

    public TaskDispatcher(TaskQueue queue) {
        this.queue = queue;
    }
}
