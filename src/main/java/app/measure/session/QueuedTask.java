package app.measure.session;

import android.os.AsyncTask;

/** A task of a TaskQueue; onResult handles its result on the main thread. */
public abstract class QueuedTask extends AsyncTask<Object, Void, Object> {

    /** Holds the state that tasks compare with (TaskDispatcher). */
    public interface StateProvider {
    }

    public StateProvider stateProvider;
    /** The queue running this task, which it hands back to when done. */
    public TaskQueue listener;

    public QueuedTask(StateProvider stateProvider) {
        this.stateProvider = stateProvider;
    }

    /**
     * Result may be null, as IdleTask passes.
     */
    public abstract void onResult(String result);
}
