// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.RadarEntry, written from this
// project's callers, which use it only as a list element type. It holds one value.
package com.github.mikephil.charting.data;

public class RadarEntry extends Entry {
    public RadarEntry(float value) {
        super(0f, value);
    }
}
