// Stand-in for MPAndroidChart's Description, written for this app.
package com.github.mikephil.charting.components;

/** The app only switches the description off; the stand-in never draws one. */
public class Description extends ComponentBase {
}
