/*
 * A popup balloon with copy, quote and share buttons and a pointer tail at its top or bottom,
 * acting on the History message the caller sets. Copy runs HistoryHelper.copyHistory itself and
 * then notifies the listener, while quote and share only notify it. The listener is held through a
 * WeakReference, so the caller must keep its own reference or the callbacks silently stop. The
 * message is passed on as stored, null included, so it should be set before the buttons are used.
 */
package ru.ralnerel.reborn.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

import ru.ralnerel.R;
import ru.ralnerel.reborn.data.History;
import ru.ralnerel.reborn.util.HistoryHelper;

public class CitationPopupBalloon extends FrameLayout {
	public interface OnMessageEventsListener{
		public void onCopy(History message);
		public void onShare(History message);
		public void onQuote(History message);
	}
	
	private View topTail = null;
	private View bottomTail = null;
	private View copyButton = null;
	private View quoteButton = null;
	private View shareButton = null;
	
	private History message = null;
	
	private boolean tailOnBottom = false;
	
	/**
	 * Weak, so the balloon never keeps the listener alive; null until a listener is first set.
	 */
	private WeakReference<OnMessageEventsListener> messageEventsListener = null;
	
	public CitationPopupBalloon(Context context) {
		super(context);
		init();
	}
	
	public CitationPopupBalloon(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public CitationPopupBalloon(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
		inflate(getContext(), R.layout.chat_message_options, this);
		
		topTail = findViewById(R.id.image_tail);
		bottomTail = findViewById(R.id.image_tail_bottom);
		copyButton = findViewById(R.id.button_copy);
		quoteButton = findViewById(R.id.button_cite);
		shareButton = findViewById(R.id.button_share);
		
		copyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doCopy();
			}
		});
		
		quoteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doCitation();
			}
		});
		
		shareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doShare();
			}
		});
		
		// tailOnBottom is still false during construction, so the tail starts at the top.
		adjustTail();
	}
	
	public boolean isTailOnBottom(){
		return tailOnBottom;
	}
	
	public void setTailOnBottom(boolean tailOnBottom){
		this.tailOnBottom = tailOnBottom;
		adjustTail();
	}
	
	public void setMessageEventsListener(OnMessageEventsListener messageEventsListener){
		if(this.messageEventsListener != null){
			// Clearing the previous reference makes that old listener unreachable through it
			// before the new one is wrapped.
			this.messageEventsListener.clear();
		}
		this.messageEventsListener = new WeakReference<CitationPopupBalloon.OnMessageEventsListener>(messageEventsListener);
	}
	
	public History getMessage(){
		return message;
	}
	
	public void setMessage(History message){
		this.message = message;
	}
	
	private void adjustTail(){
		if(tailOnBottom){
			topTail.setVisibility(View.INVISIBLE);
			bottomTail.setVisibility(View.VISIBLE);
		}else{
			topTail.setVisibility(View.VISIBLE);
			bottomTail.setVisibility(View.INVISIBLE);
		}
	}
	
	private void doCopy(){
		// The copy happens even when no listener is set or it has been collected; only the
		// notification is skipped.
		HistoryHelper.copyHistory(getContext(), message, true, true);
		if(messageEventsListener != null && messageEventsListener.get() != null){
			messageEventsListener.get().onCopy(message);
		}
	}
	
	private void doCitation(){
		if(messageEventsListener != null && messageEventsListener.get() != null){
			messageEventsListener.get().onQuote(message);
		}
	}
	
	private void doShare(){
		if(messageEventsListener != null && messageEventsListener.get() != null){
			messageEventsListener.get().onShare(message);
		}
	}
}
