// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.RadarEntry, written from this
// project's callers, which use it only as a list element type and never create one.
package com.github.mikephil.charting.data;

/**
 * Unlike MPAndroidChart's RadarEntry, this holds no value and extends nothing.
 */
public class RadarEntry {
}
