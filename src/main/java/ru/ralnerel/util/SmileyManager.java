/*
 * Loads smiley images from an unpacked pack directory and turns message text into HTML or
 * spannable text showing them. loadSmileys pairs each line of _define.ini, a comma-separated list
 * of codes, with one GIF file. It fills three lookups: by code, by Base64 of the code, and a flat
 * list with one Smiley per GIF. Each Smiley decodes its GIF lazily on first use into frame
 * drawables and delays, and SmileySpan draws either the first frame or a frame advanced by elapsed
 * time on each redraw. A process-wide instance is kept through getCurrent and setCurrent.
 */
package ru.ralnerel.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;

import biz.source_code.base64Coder.Base64Coder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class SmileyManager {
	/**
	 * One smiley: its codes and GIF path, plus decoded frames, per-frame delays in milliseconds
	 * and the playback state used by getLoopedStaticDrawable. Frame data stays null until lazyLoad
	 * succeeds.
	 */
	public static class Smiley {
		String[] myCodes = null;
		BitmapDrawable[] myFrames = null;
		int[] myDelays = null;
		AnimationDrawable myAnimation = null;
		long time = 0;
	    Bitmap smileyBitmap = null;
	    Canvas canvas = null;
	    private GifReader reader = null;
	    int currentFrame = 0;
	    int relativeTime = 0;
	    int totalLength = 0;
	    long baseTime = 0;
	    private boolean isLoaded = false;
	    
	    private String fileName;
		
		protected Smiley(String[] codes, String gifFile) {
			myCodes = codes.clone();
			fileName = gifFile;
			baseTime = SystemClock.uptimeMillis();
		}
		
		/**
		 * Advances at most one frame per call, once the time since the last frame change reaches
		 * the current frame's delay, so playback moves only as often as the span is redrawn. With
		 * delays {100, 100} and a call 250 ms after the last change, it moves from frame 0 to 1
		 * only and restarts the timer. After the last frame it wraps to 0. Returns null when the
		 * GIF cannot be loaded.
		 */
		public synchronized Drawable getLoopedStaticDrawable() {
			if (!isLoaded) {
				try {
					lazyLoad();
				} catch (IOException e) {
					return null;
				}
				// Starts timing after loading, so decode time does not count toward the first
				// frame's delay.
				baseTime = SystemClock.uptimeMillis();
			}
			long currTime = SystemClock.uptimeMillis();
			int timeSpan = (int)(currTime - baseTime); // Difference between last drawing and ~now
			int delay = myDelays[currentFrame];
			
			relativeTime += timeSpan;
			if (timeSpan >= delay) {
				currentFrame++;
				baseTime = currTime;
				
				if (currentFrame >= myDelays.length) {
					currentFrame = 0;
				}
			}
			return myFrames[currentFrame];
		}
		
		public synchronized Drawable getStaticDrawable() {
			if (!isLoaded) {
				try {
					lazyLoad();
				} catch (IOException e) {
					return null;
				}
				baseTime = SystemClock.uptimeMillis();
			}
			// Always the first frame, independent of the looped playback position.
			return myFrames[0];
		}

		/**
		 * Builds the AnimationDrawable once from the cached frames and delays, set to loop, and
		 * returns the same instance on later calls. Returns null if loading fails or the first
		 * frame is missing.
		 */
		public synchronized AnimationDrawable getAnimationDrawable() {
			if (!isLoaded) {
				try {
					lazyLoad();
				} catch (IOException e) {
					return null;
				}
			}
			if (myAnimation != null) {
				return myAnimation;
			}
			if (myFrames == null || myFrames[0] == null) return null;
			AnimationDrawable anim = new AnimationDrawable();
			anim.setBounds(0, 0, myFrames[0].getIntrinsicWidth(), myFrames[0].getIntrinsicHeight());
			for (int i = 0; i < myFrames.length; i++) {
				anim.addFrame(myFrames[i], myDelays[i]);
			}
			anim.setOneShot(false);
			myAnimation = anim;
			return anim;
		}
		
		public String getDefaultCode() {
			return myCodes[0];
		}
		
		/**
		 * Fills myFrames and myDelays, which lazyLoad has sized to the frame count, and sums the
		 * delays into totalLength. Each frame is bounded to the GIF's full width and height.
		 */
		private void cacheAllFrames() {
			for(int i = 0; i < reader.getFrameCount(); i++)
			{
				Bitmap frame = reader.getFrame(i);
				int delay = reader.getDelay(i);
				BitmapDrawable frameDrawable = new BitmapDrawable(frame);
				frameDrawable.setBounds(0, 0, reader.getWidth(), reader.getHeight());
				myFrames[i] = frameDrawable;
				myDelays[i] = delay;
				totalLength += delay;
			}
		}
		
		/**
		 * isLoaded is set only after every frame is cached, so a failed load leaves it false and
		 * the next call retries from the file. Holding the Smiley's lock keeps concurrent callers
		 * from decoding the same GIF twice.
		 */
		protected synchronized void lazyLoad() throws IOException {
			if (isLoaded) return;
			try {
				File gif = new File(fileName);
				FileInputStream fis = new FileInputStream(gif);
				BufferedInputStream is = new BufferedInputStream(fis, 8096);
				reader = new GifReader();
				// Non-zero status means the GIF could not be decoded
				if (reader.read(is) != 0) {
					throw new IOException("Bad GIF file");
				}
				
				myFrames = new BitmapDrawable[reader.getFrameCount()];
				myDelays = new int[reader.getFrameCount()];
				cacheAllFrames();
				isLoaded = true;
			} catch (IOException e) {
				throw e;
			}
		}
	}
	/**
	 * Subdirectory of the app files directory that SmileyPack extracts into and loadSmileys reads.
	 */
	protected final static String SMILEY_DIRECTORY = "smileys";
	protected static SmileyManager singleInstance = null;
	/**
	 * Lookup by code as written in messages; a code repeated across define lines maps to the
	 * smiley added last.
	 */
	private Map<String, Smiley> smileys = new HashMap<String, Smiley>();
	/**
	 * Same smileys keyed by the Base64 of each code, matching the img src written by
	 * messageToHTML.
	 */
	private Map<String, Smiley> base64Smileys = new HashMap<String, Smiley>();
	private ArrayList<Smiley> flatSmileys = new ArrayList<Smiley>();
	/**
	 * Codes in define-file order; both converters process them in this order, so an earlier code
	 * claims its text before a later, overlapping one.
	 */
	private ArrayList<String> smileyCodes = new ArrayList<String>();
	
	/**
	 * Null until setCurrent is called.
	 */
	public static SmileyManager getCurrent() {
		return singleInstance;
	}
	
	public static void setCurrent(SmileyManager replace) {
		singleInstance = replace;
	}
	
	/**
	 * Extracts the bundled smileys.zip asset into the files directory. On failure the in-memory
	 * lookups are cleared; reading the result from disk is left to loadCurrentSmileys.
	 */
	public void unpackDefaultSmileys(Context context) {
		AssetManager assets = context.getAssets();
		try {
			InputStream is = assets.open("smileys.zip");
			SmileyPack pack = new SmileyPack(is);
			pack.extract(context.getFilesDir());
		} catch (IOException e) {
			smileys.clear();
			flatSmileys.clear();
		}
	}
	
	/**
	 * A missing or unreadable define file leaves no smileys by code and calls
	 * setSmileyPackReady(false) on InternalPreferences.
	 */
	public void loadCurrentSmileys(Context context) {
		try {
			loadSmileys(context);
		} catch (IOException e) {
			smileys.clear();
			new InternalPreferences(context).setSmileyPackReady(false);
		}
	}
	
	/**
	 * Decodes every GIF up front. A smiley with several codes is visited once per code, but
	 * lazyLoad returns at once after its first success; failures are logged and skipped.
	 */
	protected void loadSmileysData() {
		for (Smiley smiley : smileys.values()) {
			try {
				smiley.lazyLoad();
			} catch (IOException e) {
				Log.w(getClass().getSimpleName(), "Failed to lazy-load smileys");
			}
		}
	}
	
	/**
	 * Replaces each code with an img tag whose src is the Base64 of the code, which
	 * getSmileyByHashcode maps back to the Smiley. With no smileys loaded the text comes back
	 * unchanged.
	 */
	public String messageToHTML(String message) {
		String result = message;
		if (smileys.size() == 0) return result;
		for (String key : smileyCodes) {
			String encodedKey = Base64Coder.encodeString(key);
			result = result.replace(key, "<img src=\"" + encodedKey + "\">");
		}
		return result;
	}
	
	/**
	 * Marks every occurrence of every code with a SmileySpan; the text itself is not changed.
	 * Offsets are found in msg, a copy kept the same length as the builder, so a position in msg
	 * is also a position in ssb. For codes ":-))" then ":-)", the message ":-))" gets one span
	 * over 0 to 4, and blanking those characters stops ":-)" from matching inside it.
	 */
	public Spanned messageToSpanned(CharSequence message, boolean isStatic) {
		String msg = message.toString();
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(message);
		if (smileys.size() == 0) return ssb;
		for (String key : smileyCodes) {
			int spos = 0;
			do {
				spos = msg.indexOf(key, spos);
				if (spos < 0) break;
				Smiley smiley = getSmileyByCode(key);
				SmileySpan span = new SmileySpan(smiley, isStatic);
				ssb.setSpan(span, spos, spos + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Searching resumes after the match, so overlapping occurrences of the same code
				// are not both marked.
				spos += key.length();
			} while (true);
			StringBuilder spaces = new StringBuilder();
			for (int i = 0; i < key.length(); i++) spaces.append(' ');
			msg = msg.replace(key, spaces); // To avoid nested replacements
		}
		activateHyperlinks(ssb);
		return ssb;
	}
	
	public Smiley getSmileyByCode(String code) {
		return smileys.get(code);
	}
	
	public Smiley getSmileyByHashcode(String code) {
		return base64Smileys.get(code);
	}
	
	public ArrayList<Smiley> getFlatSmileys() {
		return flatSmileys;
	}
	
    // -------------- Smileys management ---------------------------------------
	
	private void loadSmileys(Context context) throws IOException {
		// Line i of _define.ini, with empty lines skipped, goes with the i-th GIF in name order;
		// any surplus on either side is ignored, so 3 code lines and 2 GIFs give 2 smileys. The
		// sort compares strings, so "10.gif" comes before "2.gif". A missing define file throws
		// FileNotFoundException before any lookup is cleared.
		String s;
		File defines = new File(context.getFilesDir().getAbsolutePath() + File.separator + SMILEY_DIRECTORY + File.separator + "_define.ini");
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(defines)));
		ArrayList<String> defs = new ArrayList<String>();
		try {
			while ((s = br.readLine()) != null) {
				if (s.length() > 0) defs.add(s);
			}
		} finally {
			br.close();
		}
		File dir = new File(context.getFilesDir().getAbsolutePath() + File.separator + SMILEY_DIRECTORY);
		String[] gifs = dir.list(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(".gif") || filename.endsWith(".GIF");
			}
			
		});
		Arrays.sort(gifs);
		int limit = Math.min(defs.size(), gifs.length);
		smileys.clear();
		flatSmileys.clear();
		smileyCodes.clear();
		for (int i = 0; i < limit; i++) {
			Log.d("SmileyManager", String.format("Loaded smiley for codes '%s' with file %s", defs.get(i), gifs[i]));
			addSmileyMappings(defs.get(i), dir.getAbsolutePath() + File.separator + gifs[i]);
		}
	}

	/**
	 * Creates one Smiley per define line and registers each non-empty code. Empty pieces from
	 * doubled commas stay in the Smiley's code array but get no mapping. A code that already
	 * exists is overwritten in both maps and listed again in smileyCodes.
	 */
	private void addSmileyMappings(String defines, String gifName) {
		String[] codes = defines.split(",");
		Smiley mySmiley = new Smiley(codes, gifName);
		flatSmileys.add(mySmiley);
		for (int i = 0; i < codes.length; i++) {
			if (codes[i].length() > 0) {
				String encodedKey = Base64Coder.encodeString(codes[i]);
				base64Smileys.put(encodedKey, mySmiley);
				smileys.put(codes[i], mySmiley);
				smileyCodes.add(codes[i]);
			}
		}
	}
    /**
     * Image span that asks its Smiley for a drawable on every call instead of caching one, so
     * animated smileys show a new frame on each redraw.
     */
    public static class SmileySpan extends DynamicDrawableSpan
    {
	    private Smiley mySmiley = null;
	    private boolean isStatic = false;
	    
	    public SmileySpan(Smiley smiley, boolean isStatic)
	    {
	    	mySmiley = smiley;
	        this.isStatic = isStatic;
	    } 
	    /**
	     * Throws RuntimeException when the span has no smiley or its GIF failed to load, instead
	     * of returning null.
	     */
	    @Override 
	    public Drawable getDrawable() {
	    	Drawable d;
	    	if (mySmiley == null) throw new RuntimeException("No smiley for span");
	        if (isStatic) {
	        	d = mySmiley.getStaticDrawable();
	        } else {
	        	d = mySmiley.getLoopedStaticDrawable();
	        }
	        if (d == null) throw new RuntimeException("No drawable for smiley");
	        return d;
		}
	    /**
	     * Moves the drawable so its bottom sits on the line bottom, or raises it by the font
	     * descent to sit on the baseline when baseline alignment is set. Save and restore keep the
	     * translation from affecting later drawing on the canvas.
	     */
	    @Override
	    public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
	            int top, int y, int bottom, Paint paint) {
	        Drawable b = getDrawable();
	        canvas.save();
	        int transY = bottom - b.getBounds().bottom;
	        if (mVerticalAlignment == ALIGN_BASELINE) {
	            transY -= paint.getFontMetricsInt().descent;
	        }
	        canvas.translate(x, transY);
	        b.draw(canvas);
	        canvas.restore();
	    }
    }
	private void activateHyperlinks(SpannableStringBuilder builder) {
	}
	/**
	 * URL span that logs the clicked URL before the standard click handling.
	 */
	protected static class ExtendedURLSpan extends URLSpan {
		public ExtendedURLSpan(Parcel src) {
			super(src);
		}

		public ExtendedURLSpan(String url) {
			super(url);
		}

		@Override
		public void onClick(View widget) {
			Log.d("Span", "Clicked url " + getURL());
			super.onClick(widget);
		}
		
	}
}
