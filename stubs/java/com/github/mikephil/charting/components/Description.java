// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Description, written
// from this project's callers: the text LineChart draws in its lower right corner.
package com.github.mikephil.charting.components;

public class Description {
    private String text = "";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
