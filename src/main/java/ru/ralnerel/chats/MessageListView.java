/*
 * Chat list view that drives smiley animation. When smileys are on and animated, attaching the
 * view starts a Timer that fires every 100 ms. Each tick that is not paused posts updateManually
 * to the UI thread, which invalidates every child MessageView. Scrolling sets the pause through
 * updatePause, and detaching the view cancels the timer. The children are expected to be
 * MessageView instances.
 */
package ru.ralnerel.chats;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.Timer;
import java.util.TimerTask;

public class MessageListView extends ListView {
	
	/**
	 * Written on the UI thread and read on the Timer thread in SmileysTask.
	 */
	protected boolean isPaused = false;

	private boolean isScrolled = false;
	private boolean isTapped = false;
	private boolean useSmileys = true;
	private boolean animateSmileys = true;
	
	/**
	 * Replaced in runSmileyTask because a cancelled TimerTask cannot be scheduled again.
	 */
	private SmileysTask smileysTask = new SmileysTask();
	private Timer myTimer = null;
	
	private class SmileysTask extends TimerTask
	{
		@Override
		public void run() {
			if (!isPaused)
			{
				tickSmileys();
			}
		}
	}

	
	public MessageListView(Context context) {
		super(context);
		init();
	}
	

	public MessageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MessageListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	protected void updateManually()
	{
		// The cast assumes every child row is a MessageView.
		for(int i=0; i<getChildCount(); i++)
		{
			((MessageView)getChildAt(i)).updateSmileys();
		}
		postInvalidate();
	}
	
	public void setSmileyMode(boolean bUse, boolean bAnimate)
	{
		// The flags are read in onAttachedToWindow and onDetachedFromWindow, so a change takes
		// effect from the next attach.
		useSmileys = bUse;
		animateSmileys = bAnimate;
	}
	
	public void tickSmileys()
	{
		// mark for UI update
		((Activity)getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateManually();
			}
		});
	}
	
	public void pause(){
		isPaused = true;
	}
	
	public void resume(){
		isPaused = false;
	}

	protected void onAttachedToWindow() {
		if (useSmileys && animateSmileys)
			runSmileyTask();
		
		this.setDrawingCacheEnabled(false);
		this.setCacheColorHint(Color.WHITE);
		this.setDividerHeight(0);
		this.setDivider(null);

		super.onAttachedToWindow();
	}

	protected void onDetachedFromWindow() {
		if (useSmileys && animateSmileys)
			stopSmileyTask();
		super.onDetachedFromWindow();
	}

	protected void runSmileyTask()
	{
		// run UI updater
		smileysTask = new SmileysTask();
		myTimer = new Timer();
		// The first run comes after 100 ms and then every 100 ms, so at most ten refreshes per
		// second.
		myTimer.scheduleAtFixedRate(smileysTask, 100, 100);
		isPaused = false;
	}
	
	protected void stopSmileyTask()
	{
		// stop UI updater
		smileysTask.cancel();
		// Cancelling the Timer ends its thread, and purge drops the cancelled tasks. A new Timer
		// is made on the next attach.
		myTimer.cancel();
		myTimer.purge();
		isPaused = false;
	}

	private void init(){
		this.setCacheColorHint(Color.TRANSPARENT);
		this.setDivider(null);
		this.setDividerHeight(0);
		this.setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
		this.setPadding(3, 0, 3, 0);
		this.setFadingEdgeLength(30);
		
		isPaused = false;
		this.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any non-idle scroll state pauses the ticks until scrolling settles.
				if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
					isScrolled = true;
				} else {
					isScrolled = false;
				}
				updatePause();
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	private void updatePause(){
		this.isPaused  =  isScrolled || isTapped;
	}

	protected void scrollDown(){
		// Selects the last row. On an empty list this passes -1.
		setSelection(getCount() - 1);
	}
}
