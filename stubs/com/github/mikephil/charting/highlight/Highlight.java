// Stand-in for the chart library's (v2) highlight: which bar (x index) of which data set.
package com.github.mikephil.charting.highlight;

public class Highlight {
    public final int xIndex;
    public final int dataSetIndex;

    public Highlight(int xIndex, int dataSetIndex) {
        this.xIndex = xIndex;
        this.dataSetIndex = dataSetIndex;
    }
}
