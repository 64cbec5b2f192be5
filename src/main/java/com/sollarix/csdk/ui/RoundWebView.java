/*
 * Clips a WebView's drawing to a rounded rectangle whose corner radii are set separately,
 * defaulting to 25 pixels on every corner. The radius setters store clamped values and invalidate,
 * and onDraw rebuilds the clip path from them on every frame.
 */
package com.sollarix.csdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.webkit.WebView;

@Deprecated
public class RoundWebView extends WebView {

	private Path mPath = new Path();
	private RectF mRectF = new RectF();
	/**
	 * Eight values, an x and a y radius per corner, in the order top-left, top-right,
	 * bottom-right, bottom-left that Path.addRoundRect expects.
	 */
	private float mRadiusArray[] = { 0, 0, 0, 0, 0, 0, 0, 0 };

	public RoundWebView(Context context) {
		super(context);
		init(context, null);
	}

	public RoundWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public RoundWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		setRoundRadius(25.0f, 25.0f, 25.0f, 25.0f);
	}

	public void setRoundRadius(float radius) {
		if (radius > 0) {
			this.setRoundRadius(radius, radius, radius, radius);
		} else {
			this.setRoundRadius(0, 0, 0, 0);
		}
	}

	public void setRoundRadius(float topLeft, float topRight, float bottomRight,
			float bottomLeft) {
		// Negative inputs become 0, which gives a square corner. Each corner gets the same x and y
		// radius.
		mRadiusArray[0] = topLeft > 0 ? topLeft : 0;
		mRadiusArray[1] = topLeft > 0 ? topLeft : 0;
		mRadiusArray[2] = topRight > 0 ? topRight : 0;
		mRadiusArray[3] = topRight > 0 ? topRight : 0;
		mRadiusArray[4] = bottomRight > 0 ? bottomRight : 0;
		mRadiusArray[5] = bottomRight > 0 ? bottomRight : 0;
		mRadiusArray[6] = bottomLeft > 0 ? bottomLeft : 0;
		mRadiusArray[7] = bottomLeft > 0 ? bottomLeft : 0;
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		int scrollX = getScrollX();
		int scrollY = getScrollY();

		mPath.reset();
		// The rectangle is offset by the scroll position because the canvas is translated by it,
		// so the clip follows the visible area rather than the top of the page.
		mRectF.set(scrollX, scrollY, scrollX + this.getWidth(), scrollY + this.getHeight());

		mPath.addRoundRect(mRectF, mRadiusArray, Path.Direction.CW);

		canvas.clipPath(mPath);
		super.onDraw(canvas); // must after clipPath
	}
}
