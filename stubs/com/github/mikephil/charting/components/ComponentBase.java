// Stand-in for MPAndroidChart's ComponentBase, written for this app.
package com.github.mikephil.charting.components;

/** What the legend, the description and the axes share: an on/off switch and a text size in dp. */
public class ComponentBase {
    private boolean mEnabled = true;
    private float mTextSize = 10f;

    public void setEnabled(boolean enabled) { mEnabled = enabled; }

    public boolean isEnabled() { return mEnabled; }

    public void setTextSize(float size) { mTextSize = size; }

    public float getTextSize() { return mTextSize; }
}
