// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.RadarDataSet, written from this
// project's callers, which only construct it; nothing reads the entries list or label.
package com.github.mikephil.charting.data;

import java.util.List;

public class RadarDataSet {
    /**
     * Keeps neither argument, unlike MPAndroidChart's RadarDataSet, which stores the entries and
     * the label.
     */
    public RadarDataSet(List<RadarEntry> entries, String label) {
    }
}
