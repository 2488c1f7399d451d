package app.measure.session;

import android.os.AsyncTask;

/** A task of a TaskQueue: its result is handled on the main thread by onResult. */
public abstract class QueuedTask extends AsyncTask<Object, Void, Object> {

    /** What holds the state the tasks compare with: the TaskDispatcher. */
    public interface StateProvider {
    }

    public StateProvider stateProvider;
    /** The queue running this task; the task hands back to it when done. */
    public TaskQueue listener;

    public QueuedTask(StateProvider stateProvider) {
        this.stateProvider = stateProvider;
    }

    public abstract void onResult(String result);
}
