// Stand-in for MPAndroidChart's Legend, written for this app.
package com.github.mikephil.charting.components;

import java.util.List;

/**
 * Holds the entries the chart computed from its data in setData. Form, alignment and orientation
 * are accepted; the stand-in draws an enabled legend as a column of dots at the top left.
 */
public class Legend extends ComponentBase {
    public enum LegendForm { CIRCLE }

    public enum LegendVerticalAlignment { TOP }

    public enum LegendHorizontalAlignment { LEFT }

    public enum LegendOrientation { VERTICAL }

    private LegendEntry[] mEntries = new LegendEntry[0];

    public LegendEntry[] getEntries() { return mEntries; }

    public void setEntries(List<LegendEntry> entries) { mEntries = entries.toArray(new LegendEntry[0]); }

    public void setForm(LegendForm form) { }

    public void setVerticalAlignment(LegendVerticalAlignment value) { }

    public void setHorizontalAlignment(LegendHorizontalAlignment value) { }

    public void setOrientation(LegendOrientation value) { }
}
