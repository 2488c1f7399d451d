// Stand-in for the chart library's (v2) bar data: x labels and one data set, kept as given.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarData {
    public final List<String> xVals;
    public final BarDataSet dataSet;

    public BarData(List<String> xVals, BarDataSet dataSet) {
        this.xVals = xVals;
        this.dataSet = dataSet;
    }
}
