package app.measure.processor;

import android.view.View;

import org.json.JSONObject;

/** Describes views as JSON states and walks their children; a null view stands for the screen. */
public interface ViewProcessor {

    JSONObject getState(View view);

    /** Hands each child of view to the listener with parentState; walkChildren false skips them. */
    void processChildren(View view, JSONObject parentState, Listener listener, boolean walkChildren);

    interface Listener {
        /**
         * parentState is the state of the view whose children are walked.
         */
        void trackView(View view, ViewProcessor processor, JSONObject parentState);
    }
}
