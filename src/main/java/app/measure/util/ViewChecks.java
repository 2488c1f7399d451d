package app.measure.util;

import android.view.View;

public final class ViewChecks {

    /** True when the view and all its ancestors are visible in an attached window, and not transparent. */
    public static boolean isVisible(View view) {
        return view.isShown() && view.getAlpha() > 0f;
    }
}
