/*
 * Draws a small circular badge. It paints a full background disc, then a coloured wedge in the
 * top-right quarter, then a top-colour disc inset by 4 pixels that covers all but a thin outer
 * ring. The wedge angles come from the constructor's gap and the rectangles from onBoundsChange,
 * so bounds must be set before draw.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class ToolSegment extends Drawable {
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mWPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mWPaintFon = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF rectf, rectfW;
    private float myugol_to = 0;
    private float myugol_end = 0;

    private static final int CONNECT_TIMEOUT = 300000; //таймаут соединения
    private static final int READ_TIMEOUT = 300000; //таймаут чтения

    private int mycolor;
    private int mycolorfon;
    private int mycolortop;

    ToolSegment(float gap, int colorfon, int color, int colortop) {
        // Canvas angles start at three o'clock and run clockwise, so 270 is twelve o'clock; with
        // gap 10 the wedge starts at 280 and sweeps 70 degrees.
        myugol_to = 270 + gap;
        myugol_end = 360 - gap;
        mycolorfon = colorfon;
        mycolor = color;
        mycolortop = colortop;
    }



    @Override
    public void draw(Canvas canvas) {
        //Прорисовываем фон
        mWPaintFon.setColor(mycolorfon); //Цвет фона
        canvas.drawArc(rectf, 0, 360, true, mWPaintFon);
        //Часть диаграммы
        mPaint.setColor(mycolor); //Цвет
        canvas.drawArc(rectf, myugol_to, myugol_end - myugol_to, true, mPaint);
        //Прорисовываем центр
        mWPaint.setColor(mycolortop); //Цвет центра
        canvas.drawArc(rectfW, 0, 360, true, mWPaint);
    }
    @Override
    public void setAlpha(int alpha) {
        // Only the wedge paint takes the alpha; both discs keep their colours' own alpha.
        mPaint.setAlpha(alpha);
    }
    @Override
    public void setColorFilter(ColorFilter cf) {
    }
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Both rectangles are rebuilt for each new size; the inner one is 4 pixels smaller on
        // every side.
        int w = bounds.width();
        int h = bounds.height();
        //Обводка
        rectf = new RectF(0,0,w,h);
        //Центр
        rectfW = new RectF(4,4,w-4,h-4);

    }
}
