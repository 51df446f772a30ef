// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.RadarDataSet, written from this
// project's callers, which only construct it: it keeps the given entries list and label.
package com.github.mikephil.charting.data;

import java.util.List;

public class RadarDataSet {
    private final List<RadarEntry> entries;
    private final String label;

    public RadarDataSet(List<RadarEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }
}
