// Stand-in for the chart library's (v2) touch listener; only its gesture type is used here.
package com.github.mikephil.charting.listener;

public abstract class ChartTouchListener {
    // The stand-in chart reports no gesture starts or ends, so no gesture values are needed.
    public enum ChartGesture { }
}
