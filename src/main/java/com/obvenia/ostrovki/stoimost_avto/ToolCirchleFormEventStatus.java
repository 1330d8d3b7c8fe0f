/*
 * Draws a two-layer filled disk: white over the full bounds, then the given color on top, inset by
 * the event4 dimension when a Context was supplied. The top layer's alpha is the color's own alpha
 * scaled by the progress value from the (int, int) constructor. Both rectangles are built in
 * onBoundsChange, so bounds must be set before draw is called.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class ToolCirchleFormEventStatus extends Drawable {
  private static final int READ_TIMEOUT = 300000;
  private static final int CONNECT_TIMEOUT = 300000;
  // define a variable for paint configuration

  private Paint mWPaintFon = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint mWPaintPodFon = new Paint(Paint.ANTI_ALIAS_FLAG);
  private RectF rectf, rectfFon;
  private int mycolorfon;
  /**
   * Scale from 0 to 255; it stays 255 with the Context constructor, so the color's alpha is used
   * unchanged.
   */
  private int alpha = 255;

  ToolCirchleFormEventStatus(int color, int progress) {
    this.mycolorfon = color;
    this.alpha = progress;
  }

  Context context = null;

  ToolCirchleFormEventStatus(Context con, int color) {
    this.mycolorfon = color;
    context = con;
  }

  @Override
  public void draw(Canvas canvas) {
    mWPaintPodFon.setColor(Color.WHITE);
    // draw fon
    canvas.drawArc(rectfFon, (float) 0, (float) 360, true, mWPaintPodFon);

    mWPaintFon.setColor(mycolorfon);
    // Example: color alpha 255 and progress 128 give 255 * 128 / 255 = 128, about half opacity.
    mWPaintFon.setAlpha(Color.alpha(mycolorfon) * alpha / 255);
    // draw fon
    canvas.drawArc(rectf, (float) 0, (float) 360, true, mWPaintFon);
  }

  @Override
  public void setAlpha(int alpha) {
    mWPaintFon.setAlpha(alpha);
  }

  @Override
  protected void onBoundsChange(Rect bounds) {
    super.onBoundsChange(bounds);
    int width = bounds.width();
    int height = bounds.height();

    rectfFon = new RectF(0, 0, (float) width, (float) height);
    // Reads the inset from context, which only the (Context, int) constructor sets; without it there is no inset.
    float inset = context != null ? context.getResources().getDimension(R.dimen.event4) : 0f;
    rectf = new RectF(inset,
        inset,
        (float) width - inset,
        (float) height - inset);
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

}
