/*
 * Restarts AnimationDrawable frame animations in an ImageView when it is attached to a window,
 * when the window regains focus, and when a new drawable is set while attached. Each restart calls
 * stop before start, because start has no effect on an animation that is already running.
 */
package ru.ralnerel.reborn.ui.controls;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AdapterSafeImageView extends ImageView {
	
	/**
	 * True only between onAttachedToWindow and onDetachedFromWindow, so setImageDrawable starts
	 * animations only on a view that is in a window.
	 */
	private boolean isAttached = false;

	public AdapterSafeImageView(Context context) {
		super(context);
	}

	public AdapterSafeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdapterSafeImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		isAttached = true;
		// A drawable set before attachment is started here, since setImageDrawable skipped it
		// then.
		if(getDrawable() instanceof AnimationDrawable){
            AnimationDrawable myDrawable = (AnimationDrawable) getDrawable();
            if (myDrawable != null) {
                myDrawable.stop();
                myDrawable.start();
            }
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		isAttached = false;
	}
	
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if(isAttached && drawable instanceof AnimationDrawable){
			// Making this view the drawable's callback lets each frame change invalidate this
			// view.
			drawable.setCallback(this);
			((AnimationDrawable)drawable).stop();
			((AnimationDrawable)drawable).start();
		}
	}
	
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Focus loss can leave a frame animation stopped, so it is restarted when focus returns.
        if (hasWindowFocus && getDrawable() instanceof AnimationDrawable) {
            AnimationDrawable myDrawable = (AnimationDrawable) getDrawable();
            if (myDrawable != null) {
                myDrawable.stop();
                myDrawable.start();
            }
        }
    }
}
