package app.measure.util;

import android.view.View;

public final class ViewChecks {

    /** Shown in an attached window (ancestors included) and not transparent. */
    public static boolean isVisible(View view) {
        // A view at alpha 0 counts as hidden even when shown.
        return view.isShown() && view.getAlpha() > 0f;
    }
}
