// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.XAxis, written from this
// project's callers: it says whether LineChart puts the x labels above or below the plot.
package com.github.mikephil.charting.components;

public class XAxis {
    public enum XAxisPosition {
        TOP,
        BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}
