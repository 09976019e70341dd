/*
 * STAND-IN for the third-party ProgressWheel view (not served by any registry here). It has only
 * the members the SDK calls: it draws a rim circle and, over it, a progress arc of the given
 * number of degrees.
 */
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class ProgressWheel extends View {

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int barLength;
    private int progress;

    public ProgressWheel(Context context) {
        super(context);
        barPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = Math.max(barPaint.getStrokeWidth(), rimPaint.getStrokeWidth()) / 2;
        RectF bounds = new RectF(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        // at least barLength degrees so the bar shows from the start
        canvas.drawArc(bounds, -90, Math.max(progress, barLength), false, barPaint);
    }

    public void setBarColor(int color) {
        barPaint.setColor(color);
    }

    public void setBarLength(int barLength) {
        this.barLength = barLength;
    }

    public void setBarWidth(int width) {
        barPaint.setStrokeWidth(width);
    }

    /**
     * @param degrees 0 to 360
     */
    public void setProgress(int degrees) {
        progress = degrees;
        invalidate();
    }

    public void setRimColor(int color) {
        rimPaint.setColor(color);
    }

    public void setRimWidth(int width) {
        rimPaint.setStrokeWidth(width);
    }
}
