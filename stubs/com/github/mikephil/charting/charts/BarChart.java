// Stand-in for the chart library's (v2) bar chart: it keeps what it is given and draws nothing;
// a tap shows the marker for the bar under the finger and tells the gesture listener.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartGestureListener;

import java.util.List;

public class BarChart extends View {
    public BarData data;
    public final XAxis xAxis = new XAxis();
    public final AxisBase axisLeft = new AxisBase();
    public final AxisBase axisRight = new AxisBase();
    public String description;
    public boolean drawBorders;
    public boolean highlightPerTapEnabled = true;
    /**
     * Stored but never read here; the library uses it to highlight bars while dragging.
     */
    public boolean highlightPerDragEnabled = true;
    public MarkerView marker;
    public OnChartGestureListener gestureListener;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only stores the data; the library chart also recomputes its axis ranges from it.
     */
    public void setData(BarData data) {
        this.data = data;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public AxisBase getAxisLeft() {
        return axisLeft;
    }

    public AxisBase getAxisRight() {
        return axisRight;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTapEnabled = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        highlightPerDragEnabled = enabled;
    }

    public void setMarkerView(MarkerView marker) {
        this.marker = marker;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    // Every event is taken; on ACTION_UP the bar under the finger is x / width * entry count
    // (clamped; 0 when the chart has no width yet).
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any ACTION_UP, even one ending a drag, counts as a tap here; the library detects single
        // taps by gesture.
        if (event.getActionMasked() != MotionEvent.ACTION_UP) {
            return true;
        }
        List<BarEntry> entries = data == null || data.dataSet == null ? null : data.dataSet.entries;
        if (highlightPerTapEnabled && marker != null && entries != null && !entries.isEmpty()) {
            int count = entries.size();
            int index = getWidth() == 0 ? 0 : (int) (event.getX() / getWidth() * count);
            index = Math.max(0, Math.min(count - 1, index));
            marker.refreshContent(entries.get(index), new Highlight(index, 0));
        }
        if (gestureListener != null) {
            gestureListener.onChartSingleTapped(event);
        }
        return true;
    }
}
