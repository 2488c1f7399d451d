package app.measure.session;

import android.os.AsyncTask;

import java.util.ArrayDeque;

/** Runs its tasks one at a time, in order; each task calls runNext() when it is done. */
public final class TaskQueue {

    public QueuedTask currentTask;
    private final ArrayDeque<QueuedTask> pending = new ArrayDeque<>();

    public void enqueue(QueuedTask task) {
        // Set before queuing, so the task can start the next one when it ends.
        task.listener = this;
        pending.add(task);
        if (currentTask == null) {
            runNext();
        }
    }

    public void runNext() {
        // poll gives null on an empty queue, which marks the queue idle for the next enqueue.
        currentTask = pending.poll();
        if (currentTask != null) {
            currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
