// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.LineData, written from this
// project's callers. It keeps the caller's list itself, so sets the caller adds or removes later
// are drawn after LineChart.notifyDataSetChanged().
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {
    private final List<ILineDataSet> dataSets;

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }
}
