/*
 * Draws a filled oval in one color that fills the drawable's bounds. The color and an extra alpha
 * factor are fixed by the constructor. The oval's rectangle is built in onBoundsChange, so bounds
 * must be set before the first draw.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class ToolCirchleFormLegend extends Drawable {
    private static final int CONNECT_TIMEOUT = 300000;
    private static final int READ_TIMEOUT = 300000;
    // Create a new paint.
    private Paint mWPaintFon = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Declare other private variables.
    private RectF rectf; // Rectangular shape
    /**
     * Default of 255 leaves the color's own alpha unchanged.
     */
    private int alpha = 255;
    private int mycolorfon; // Fill color of the circle

    ToolCirchleFormLegend(int fon_view) {
        mycolorfon = fon_view;
    }
    ToolCirchleFormLegend(int fon_view, int alpha) {
        mycolorfon = fon_view;
        this.alpha = alpha;
    }

    //Draw method
    @Override
    public void draw(Canvas canvas) {
        mWPaintFon.setColor(mycolorfon);
        // Scales the color's alpha by the factor with integer division, and recomputes it on every
        // draw; for example, color alpha 200 with factor 128 gives 200*128/255 = 100.
        mWPaintFon.setAlpha(Color.alpha(mycolorfon) * alpha / 255);
        // A 0 to 360 degree arc with useCenter true is the full filled oval.
        canvas.drawArc(rectf, 0.0f, 360f, true, mWPaintFon);
    }

    @Override
    public void setAlpha(int alpha) {
        mWPaintFon.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    // Function of onboundchange.
    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        int width = bounds.width();
        int height = bounds.height();
        // The oval fills the bounds as given, so bounds 10,10,50,50 give rectf
        // 10,10,50,50.
        rectf = new RectF(bounds);
    }

    @Override
    public int getOpacity() {
        // Reports TRANSLUCENT whatever color is set.
        return PixelFormat.TRANSLUCENT;
    }
}
