/*
 * Holds the in-memory smiley table and turns message text into HTML whose image sources point back
 * into that table. unpackDefaultSmileys copies the bundled zip asset into the files directory
 * through SmileyPack. loadCurrentSmileys then reads the smileys folder and fills the map and the
 * code list, and messageToHTML substitutes nothing until that has happened. The img src written
 * for a code is the Base64 form of that code, which is the key getSmileyByCode looks up, so a
 * renderer resolving those sources gets a Smiley whose frames decode on first draw. A process-wide
 * instance is kept through setCurrent and getCurrent.
 */
package ru.ralnerel.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;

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

public class SmileyManager {
    
    protected static final String SMILEY_DIRECTORY = "smileys";
    
    /**
     * Stays null until setCurrent is called, so getCurrent returns null before then.
     */
    protected static SmileyManager singleInstance = null;
    public static SmileyManager getCurrent() {
        return singleInstance;
    }
    
    public static void setCurrent(SmileyManager replace) {
        singleInstance = replace;
    }
    
    /**
     * Распаковывает набор встроенных смайлов
     * @param context
     */
    public void unpackDefaultSmileys(Context context) {
        AssetManager assets = context.getAssets();
        try {
            InputStream is = assets.open("smileys.zip");            
            SmileyPack pack = new SmileyPack(is);            
            pack.extract(context.getFilesDir());
        } catch (IOException e) {            
            // A failed unpack only empties the in-memory table and does not pass the exception on.
            // Files already written to disk are left as they are.
            smileys.clear();            
        }    
    }
    
    /**
     * Загружает установленный набор смайлов
     * @param context
     */
    public void loadCurrentSmileys(Context context) {
        try {
            loadSmileys(context);
        } catch (IOException e) {
            // When the definition file is missing or unreadable, the table is emptied and the
            // ready flag in InternalPreferences is set to false. Anything reading that flag then
            // sees the pack as unavailable.
            smileys.clear();            
            InternalPreferences preferences = new InternalPreferences(context);
            preferences.setSmileyPackReady(false);
        }       
    }
    
    public String messageToHTML(String message) {
        // With no smileys loaded, the message comes back unchanged.
        if (smileys.size() == 0) {
            return message;
        }
        String realSmileyString = message;
        // Codes are replaced in the order they were added, and each occurrence becomes an img tag.
        // For example, ":)" becomes an img whose src is the Base64 of ":)".
        for (String key : smileyCodes) {
            String encodedKey = Base64Coder.encodeString(key);
            realSmileyString = realSmileyString.replace(key, "<img src=\""+encodedKey+"\">");
        }
        return realSmileyString;
    }
    
    public Smiley getSmileyByCode(String code) {
        return smileys.get(code);
    }
    
    /**
     * Keyed by the Base64-encoded code rather than the raw code. Several keys share one Smiley
     * when a definition line lists several codes.
     */
    private Map<String, Smiley>    smileys        = new HashMap<String, Smiley>();
    /**
     * Holds the raw codes in insertion order. A code that appears twice is kept twice here, while
     * the map keeps only the later Smiley.
     */
    private ArrayList<String>      smileyCodes    = new ArrayList<String>(); 
    
    /**
     * One animated GIF shared by all of its codes. Frames and delays are filled only on the first
     * getLoopedStaticDrawable call.
     */
    public static class Smiley {
        String[]            myCodes        = null;
        BitmapDrawable[]    myFrames       = null;
        int[]               myDelays       = null;
        long                time           = 0L;
        Bitmap              smileyBitmap   = null; 
        Canvas              canvas         = null;
        private GifReader     reader         = null;
        int                 currentFrame   = 0;
        int                 relativeTime   = 0;
        int                 totalLength    = 0;
        long                baseTime       = 0L;
        private String       fileName;
        private boolean      isLoaded       = false;
        
        protected Smiley(String codes[], String gifFile) {
            this.myCodes = codes.clone();
            this.fileName = gifFile;
            baseTime = SystemClock.uptimeMillis();
        }
        
        /**
         * Returns the frame to show now, or null if the GIF cannot be read. A failed load leaves
         * isLoaded false, so the next call tries again.
         */
        public Drawable getLoopedStaticDrawable() {
            
            if (!isLoaded) {
                try {
                    lazyLoad();
                    baseTime = SystemClock.uptimeMillis();
                } catch (IOException e) {                    
                    return null;
                }               
            }
            long currTime = SystemClock.uptimeMillis();
            int timeSpan = (int) (currTime - baseTime);
            int delay = myDelays[currentFrame];
            relativeTime += timeSpan;
            // Advances at most one frame per call, once the time since the last switch reaches the
            // current frame's delay. With delays {100, 50} and a call 120 ms after baseTime, 120
            // >= 100 moves to frame 1 and resets baseTime. Past the last frame it wraps to 0.
            if (timeSpan >= delay) {
                currentFrame++;
                baseTime = currTime;
                if (currentFrame >= myDelays.length) {
                    currentFrame = 0;
                }                
            }
            return myFrames[currentFrame];
        }
        
        /**
         * Wraps each decoded frame in a drawable bounded to the GIF's full width and height, and
         * records that frame's delay. totalLength ends as the sum of all delays.
         */
        private void cacheAllFrames() {
            for (int i = 0; i < reader.getFrameCount(); i++) {
                Bitmap frame = reader.getFrame(i);
                int delay = reader.getDelay(i);
                BitmapDrawable frameDrawable = new BitmapDrawable(frame);
                frameDrawable.setBounds(0, 0, reader.getWidth(), reader.getHeight());
                myFrames[i] = frameDrawable;
                myDelays[i] = delay;
                totalLength += delay;
            }
        }
         
        private void lazyLoad() throws IOException {
            try {
                File gif = new File(fileName);
                FileInputStream fis = new FileInputStream(gif);
                BufferedInputStream is = new BufferedInputStream(fis);
                reader = new GifReader();
                int status = reader.read(is);
                is.close();
                // A read status of 0 counts as success. Any other status becomes an IOException,
                // so callers see a single failure path.
                if ( status != 0 ) {                    
                    throw new IOException("Bad GIF file");                    
                } else {
                    myFrames = new BitmapDrawable[reader.getFrameCount()];
                    myDelays = new int[reader.getFrameCount()];
                    cacheAllFrames();
                    isLoaded = true;
                }
                
            } catch ( IOException e) {                
                throw e;
            }
        }
    }
    
    private void loadSmileys(Context context) throws IOException {
        Log.d("Context", context.getFilesDir().getAbsolutePath());
        
        // _define.ini holds one definition per non-empty line, and each definition is a
        // comma-separated list of codes.
        File defines = new File(context.getFilesDir().getAbsolutePath() + File.separator + SMILEY_DIRECTORY + File.separator + "_define.ini");
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(defines)));
        ArrayList<String> defs = new ArrayList<String>();
        try {
            while (true) {
                String line = br.readLine();
                if (line == null) break;
                if (line.length() > 0) defs.add(line);
            }
        } finally {
            br.close();
        }
        
        File dir = new File(context.getFilesDir().getAbsolutePath() + File.separator + SMILEY_DIRECTORY);
        String[] gifs = dir.list( new FilenameFilter() {
            
            @Override
            public boolean accept(File dir, String filename) {
                if (filename.endsWith(".gif") || filename.endsWith(".GIF")) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Definitions pair with GIFs by position: the i-th non-empty line goes to the i-th file in
        // sorted name order, and extras on either side are dropped. For example, 3 lines and 2
        // GIFs give 2 smileys.
        Arrays.sort(gifs);
        int limit = Math.min(defs.size(), gifs.length);
        // Both collections are cleared only after the definition file has been read, so a failure
        // while opening it leaves the previous table untouched here.
        smileys.clear();
        smileyCodes.clear();
        for (int i=0;i<limit;i++) { 
            Log.d("SmileyManager", String.format("Loaded smiley for codes '%s' with file %s", defs.get(i), gifs[i]));            
            addSmileyMappings(defs.get(i), dir.getAbsolutePath() + File.separator + gifs[i]);
        }
        
    }
    private void addSmileyMappings(String defines, String gifName) {
        // Splits on commas without trimming, so ":), :-(" yields the code " :-(" with its leading
        // space. Empty pieces are skipped.
        String[] codes = defines.split(",");
        Smiley mySmiley = new Smiley(codes, gifName);
        for (int i=0;i<codes.length;i++) {
            if (codes[i].length() > 0 ) {
                String encodedKey = Base64Coder.encodeString(codes[i]);
                smileys.put(encodedKey, mySmiley);                
                smileyCodes.add(codes[i]);
            }
        }
    }
}
