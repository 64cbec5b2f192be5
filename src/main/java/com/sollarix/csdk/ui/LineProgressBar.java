/*
 * Draws a rectangle in the paint colour from the left edge across the progress share of the width,
 * and each setter triggers a redraw.
 */
package com.sollarix.csdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A flat line that fills the given share (0..100) of its width.
 */
public class LineProgressBar extends View {

    private final Paint mPaint = new Paint();

    private int mProgress;

    public LineProgressBar(Context context) {
        super(context);
    }

    public LineProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With a width of 300 and progress 40, the bar ends at 300 * 40 / 100f = 120. Values
        // outside 0..100 are used as given.
        canvas.drawRect(0, 0, getWidth() * mProgress / 100f, getHeight(), mPaint);
    }
}
