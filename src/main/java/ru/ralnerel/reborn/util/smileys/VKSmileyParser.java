/*
 * Logs the incoming text, and that text passed through StringUtils.stringToHex, at error level,
 * then returns the result of DefaultSmileyParser's formatting unchanged.
 */
package ru.ralnerel.reborn.util.smileys;

import android.text.Spannable;
import android.util.Log;

import ru.ralnerel.reborn.util.StringUtils;

public class VKSmileyParser extends DefaultSmileyParser {

    public VKSmileyParser(RebornSmileyManager smileyManager) {
        super(smileyManager);
    }

    @Override
    public Spannable formatSmileys(CharSequence str) {
        // Calling toString here means a null str fails before the superclass runs.
        Log.e("", str.toString());
        Log.e("", StringUtils.stringToHex(str.toString()));
        return super.formatSmileys(str);
    }
}
