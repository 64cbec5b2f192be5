/*
 * Draws a download button whose rounded fill grows from the left edge with progress, over a grey
 * rounded background. start() builds the two drawables and must run before any fill can appear.
 * setProgress stores the value, updates the label and invalidates, and onDraw paints the fill
 * beneath the label. Once progress is drawn at exactly the maximum, the background becomes a
 * drawable resource and mFinish stops all further fill drawing.
 */
package com.sollarix.csdk.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.Button;

import com.sollarix.utils.ResourceHelper;

public class DownloadButton extends Button {
	private GradientDrawable mDrawableBackground;
	private GradientDrawable mDrawableProgress;
	private int mProgress;
	private int mMaxProgress = 100;
	private float mCornerRadius;
	/**
	 * Set once progress is drawn at the maximum and never cleared, so the button keeps its
	 * finished look from then on.
	 */
	private boolean mFinish;
	
	public DownloadButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }
    
    private void initialize() {
        Resources r = getContext().getResources();
        DisplayMetrics dm = r.getDisplayMetrics();
        // Six dp converted to pixels; for example, density 2.0 gives a radius of 12.
        mCornerRadius = 6.0f * dm.density;
        mFinish = false;
    }
    
    public void start() {
    	if (mDrawableBackground == null) {
	    	mDrawableBackground = new GradientDrawable();
	        mDrawableBackground.setColor(0xff888888);
	        mDrawableBackground.setCornerRadius(mCornerRadius);
	        setBackgroundDrawable(mDrawableBackground);
    	}
        
        if (mDrawableProgress == null) {
        	mDrawableProgress = new GradientDrawable();
        	mDrawableProgress.setColor(ResourceHelper.getColorById(getContext(), "ffunc_main_color"));
    	    mDrawableProgress.setCornerRadius(mCornerRadius);
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	if (mProgress <= mMaxProgress && !mFinish)
    	{
	    	// Fill width scales with progress and is then raised to at least twice the radius so
	    	// both rounded ends fit. For example, a width of 300 at 25 of 100 gives 75, while 2 of
	    	// 100 gives 6, which is raised to 24 at radius 12.
	    	float sx = getMeasuredWidth() * ((float)mProgress / mMaxProgress);
	    	if (sx < (2.0f * mCornerRadius)) {
	    		sx = 2.0f * mCornerRadius;
	    	}
	    	if (mDrawableProgress != null) {
		    	// draw current progress
	    		mDrawableProgress.setBounds(0, 0, (int)sx, getMeasuredHeight());
		    	mDrawableProgress.draw(canvas);
	    	}
	    	// Only an exact match triggers the finish. A value above the maximum skips this whole
	    	// block and never sets mFinish.
	    	if (mProgress == mMaxProgress) {
	    		setBackgroundResource(ResourceHelper.getIdByName(getContext(), "drawable", "ffunc_sel_pos_btn"));
	    		mFinish = true;
	    	}
    	}
    	// Runs after the fill so the label text is drawn on top of it.
    	super.onDraw(canvas);
    }

	public void setProgress(int progress) {
		mProgress = progress;
		if (progress < mMaxProgress) {
			setText(progress + "%");
		} else {
			setText(ResourceHelper.getStringById(getContext(), "ffunc_btn_downloaded"));
		}
		invalidate();
	}
}
