// Stand-in for the chart library's (v2) axis settings: it only keeps what it is given.
package com.github.mikephil.charting.components;

public class AxisBase {
    public boolean drawGridLines = true;
    public float axisMaxValue = Float.NaN;
    public float axisMinValue = Float.NaN;

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public void setAxisMaxValue(float max) {
        axisMaxValue = max;
    }

    public void setAxisMinValue(float min) {
        axisMinValue = min;
    }
}
