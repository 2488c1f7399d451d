package app.measure.session;

/** Queued when no session is shown: forgets the last state, so the next shown one is sent again. */
public final class IdleTask extends QueuedTask {

    public IdleTask(StateProvider provider) {
        super(provider);
    }

    @Override
    public Object doInBackground(Object... params) {
        ((TaskDispatcher) stateProvider).lastState = null;
        return null;
    }

    @Override
    public void onPostExecute(Object result) {
        // Runs on the main thread after doInBackground.
        onResult(null);
    }

    @Override
    public void onResult(String s) {
        // Outside a queue nothing follows.
        if (listener != null) {
            // Cleared first, so runNext() sees the queue free.
            listener.currentTask = null;
            listener.runNext();
        }
    }
}
