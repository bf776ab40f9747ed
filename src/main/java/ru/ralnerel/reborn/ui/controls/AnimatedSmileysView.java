/*
 * Renders a CharSequence through a StaticLayout into an offscreen bitmap, then draws each
 * AnimatedSmileySpan over that bitmap in every onDraw. onMeasure builds the layout and derives the
 * height from it. onSizeChanged rebuilds the layout and the bitmap, and setText and setTextSize
 * drop the bitmap and request layout. While animation is enabled, not paused and smiley spans
 * exist, each draw schedules another redraw 100 ms later. The redraw goes to this view or to a
 * shared root view, throttled by a static timestamp. The text paints are static and shared by
 * every instance, and taps on ClickableSpans are dispatched on ACTION_UP.
 */
package ru.ralnerel.reborn.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class AnimatedSmileysView extends View {
	/**
	 * Custom attribute namespace and names read by parseAttributes from XML attributes.
	 */
	protected static final String ATTRIBUTES_NAMESPACE = "http://schemas.ralnerel.ru/apk/res/qip";
	protected static final String ATTRIBUTE_ANIMATION = "animate";
	protected static final String ATTRIBUTE_TEXT = "text";
	
    /**
     * Static and created once by the first init, so text size and colours are shared by every
     * instance.
     */
    private static TextPaint paint = null;
    private static Paint cachePaint = null;
    /**
     * Static, so the 100 ms throttle on root invalidation is shared by every instance that posts
     * to a root.
     */
    private static long lastRootTick = 0L;
    
	private CharSequence text = "AnimatedSmileysView is very simple control for project QIP @ Android written by Example Author.";
	private StaticLayout computedLayout = null;
	private Bitmap cache = null;
	private boolean animationEnabled = true;
	private boolean pause = false;
	private int usedWidth = 0;
	private int usedHeight = 0;
	private float textSize = 0f;
	private Context context = null;
	
	/**
	 * Smiley spans found in the text; null while the text is not Spanned, as with the default
	 * text, so nothing animates until setText gives it Spanned text.
	 */
	AnimatedSmileySpan[] spans = null;
	
	private View invalidateRoot = null;
	
	public AnimatedSmileysView(Context context, boolean isAnimate) {
		super(context);
		this.context = context;
		this.animationEnabled = isAnimate;
		
		init();
	}
	
	public AnimatedSmileysView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		parseAttributes(attrs);
		init();
	}

	public AnimatedSmileysView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		
		parseAttributes(attrs);
		init();
	}
	
	private void parseAttributes(AttributeSet attrs){
		// Animation defaults to on; a missing text attribute falls back to the class's simple
		// name.
		animationEnabled = attrs.getAttributeBooleanValue(ATTRIBUTES_NAMESPACE, ATTRIBUTE_ANIMATION, true);
		text = attrs.getAttributeValue(ATTRIBUTES_NAMESPACE, ATTRIBUTE_TEXT);
		if(text == null){
			text = getClass().getSimpleName();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		// AT_MOST takes the full available width; UNSPECIFIED uses the default display width.
		switch (widthMode){
		case MeasureSpec.AT_MOST:
		case MeasureSpec.EXACTLY:
			usedWidth = width;
			break;
		case MeasureSpec.UNSPECIFIED:
			Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			usedWidth = display.getWidth();
			break;
		}
		
		// The layout must exist before the height step, because getMinComputedHeight reads its
		// height.
		initLayout();
		
		switch (heightMode){
		case MeasureSpec.AT_MOST:
			// For example, a layout 120 px tall with an AT_MOST limit of 80 measures 80 px.
			usedHeight = Math.min(height, getMinComputedHeight());
			break;
		case MeasureSpec.UNSPECIFIED:
			usedHeight = getMinComputedHeight();
			break;
		case MeasureSpec.EXACTLY:
			usedHeight = height;
			break;
		}
		
		setMeasuredDimension(usedWidth, usedHeight);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		usedWidth = w;
		usedHeight = h;
		
		initLayout();
		
		// The old bitmap is recycled before a new one of the new size replaces it.
		if(cache != null){
			cache.recycle();
		}
		prepareCache();
		
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// In edit mode prepareCache builds no bitmap, so the layout is drawn directly.
		if(isInEditMode()){
			if(computedLayout != null){
				computedLayout.draw(canvas);
			}else{
				canvas.drawText(this.getClass().getCanonicalName(), 0, 16, paint);
			}
		}else{
			// setText and setTextSize null the bitmap, and a relayout that keeps the same size
			// fires no onSizeChanged, so the bitmap is rebuilt here from the layout built in
			// onMeasure.
			if(cache == null){
				prepareCache();
			}
			canvas.drawBitmap(cache, 0, 0, cachePaint);
			if(animationEnabled && !pause){
				animationTick(canvas);
			}else{
				drawWithoutAnimation(canvas);
			}
			// The redraw loop continues only while something animates; pausing or disabling
			// animation ends it after the current frame.
			if(spans != null && spans.length > 0 && animationEnabled && !pause){
				postInvalidation();
			}
		}
	}
	
	public void setText(CharSequence text){
		this.text = text;
		
		if(text instanceof Spanned){
			// Only AnimatedSmileySpan instances across the whole text are kept for per-frame
			// updates.
			spans = ((Spanned)text).getSpans(0, text.length(), AnimatedSmileySpan.class);
		}else{
			spans = null;
		}
		if(cache != null){
			cache.recycle();
			cache = null;
		}
		requestLayout();
	}
	
	public CharSequence getText(){
		return text;
	}
	
	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
		
		// The paint is static, so this changes the text size of every instance.
		if(paint != null){
			paint.setTextSize(textSize);
		}
		
		if(cache != null){
			cache.recycle();
			cache = null;
		}
		requestLayout();
	}

	public boolean isAnimationEnabled() {
		return animationEnabled;
	}

	public void setAnimationEnabled(boolean animationEnabled) {
		if(animationEnabled != this.animationEnabled){
			this.animationEnabled = animationEnabled;
			invalidate();
		}
	}
	
	private void init(){
		if(paint == null){
			paint = new TextPaint();
			paint.setAntiAlias(true);
			paint.setColor(0xFF000000);
			paint.linkColor = 0xFF0000FF;
			paint.setStyle(Paint.Style.FILL);
			// In the constructors textSize is still 0 here, so the first instance gets the
			// DPI-based default size.
			if(textSize > 1f){
				paint.setTextSize(textSize);
			}else{
				paint.setTextSize(getDefaultTextSizeByDPI());
			}
		}
		
		if(cachePaint == null){
			cachePaint = new Paint();
			cachePaint.setAntiAlias(false);
			cachePaint.setFilterBitmap(false);
			cachePaint.setDither(false);
			cachePaint.setColor(0xFF000000);
		}
		 
		setDrawingCacheEnabled(false);
	}
	
	private void initLayout(){
		// Wraps at usedWidth with line spacing multiplier 1, no extra spacing and no font padding.
		computedLayout = new StaticLayout(text, paint, usedWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
	}
	
	private void prepareCache(){
		if(!isInEditMode()){
			cache = Bitmap.createBitmap(usedWidth, usedHeight, Bitmap.Config.ARGB_8888);
			Canvas cacheCanvas = new Canvas(cache);
			if(computedLayout != null){
				computedLayout.draw(cacheCanvas);
			}
		}
	}
	
	private void animationTick(Canvas canvas){
		if(spans == null || spans.length == 0) return;
		
		for(int i =0;i<spans.length;i++){
			spans[i].update(canvas);
		}
	}
	
	private void drawWithoutAnimation(Canvas canvas){
		if(spans == null || spans.length == 0) return;
		
		for(int i =0;i<spans.length;i++){
			spans[i].updateStatic(canvas);
		}
	}
	
	/**
	 * Without a root, the view redraws itself after 100 ms. With a root, the root is posted only
	 * if 100 ms have passed since any instance last posted: with the last tick at 900, draws at
	 * 1000, 1030 and 1060 post once, at 1000.
	 */
	private void postInvalidation(){
		if(invalidateRoot == null){
			postInvalidateDelayed(100);
		}else{
			
			long ert = SystemClock.elapsedRealtime();
			
			if(ert - lastRootTick >= 100){
				invalidateRoot.postInvalidateDelayed(100);
				lastRootTick = ert;
			}
		}
	}
	
	public void setInvalidateRoot(View invalidateRoot){
		this.invalidateRoot = invalidateRoot;
		// Resetting the shared tick delays the first root post by up to 100 ms from now.
		lastRootTick = SystemClock.elapsedRealtime();
	}
	
	public void pause(boolean isPause){
		this.pause = isPause;
		
		// A paused view stops scheduling redraws, so unpausing needs this invalidate to restart
		// the loop.
		if(!pause){
			invalidate();
		}
	}
	
	protected float getDefaultTextSizeByDPI(){
		float f;
		
		if(isInEditMode()){
			f = 16;
		}else{
			Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			
			// Low density maps to 14, medium to 16, high to 26 and extra-high to 30; any other
			// density gets 16.
			switch (dm.densityDpi){
			case DisplayMetrics.DENSITY_MEDIUM:
				f = 16;
				break;
			case DisplayMetrics.DENSITY_LOW:
				f = 14;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				f = 26;
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				f = 30;
				break;
			default:
				f = 16;
			}
		}
		
		return f;
	}
	
	/**
	 * Both branches return the layout height, so initLayout must have run first.
	 */
	protected int getMinComputedHeight(){
		if(isInEditMode()){
			return computedLayout.getHeight();
		}else{
			return computedLayout.getHeight();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		ClickableSpan[] clickables;
		int character, line;
		
		// Returning true on ACTION_DOWN over a clickable span keeps the gesture here so ACTION_UP
		// arrives; the touch point maps to a line by y and then to a character offset by x.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			line = computedLayout.getLineForVertical((int) event.getY());
			character = computedLayout.getOffsetForHorizontal(line, event.getX());
			
			if(text instanceof Spanned){
				clickables = ((Spanned)text).getSpans(character, character, ClickableSpan.class);
				if(clickables != null && clickables.length > 0){
					return true;
				}
			}
		}
		if(event.getAction() == MotionEvent.ACTION_UP){
			line = computedLayout.getLineForVertical((int) event.getY());
			character = computedLayout.getOffsetForHorizontal(line, event.getX());
			
			if(text instanceof Spanned){
				clickables = ((Spanned)text).getSpans(character, character, ClickableSpan.class);
				if(clickables != null && clickables.length > 0){
					// When several clickable spans cover the offset, only the first one returned
					// is clicked.
					clickables[0].onClick(this);
					return true;
				}
			}
		}
		return super.onTouchEvent(event);
	}
}
