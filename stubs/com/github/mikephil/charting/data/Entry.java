// Stand-in for MPAndroidChart's Entry, written for this app.
package com.github.mikephil.charting.data;

/** One point of a data set: x, y and the object the caller attached to it. */
public class Entry {
    private final float mX;
    private final float mY;
    private final Object mData;

    public Entry(float x, float y, Object data) {
        mX = x;
        mY = y;
        mData = data;
    }

    public float getX() { return mX; }

    public float getY() { return mY; }

    public Object getData() { return mData; }
}
