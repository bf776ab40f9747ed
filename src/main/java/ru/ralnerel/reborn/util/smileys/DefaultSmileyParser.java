/*
 * Marks smiley codes in a message with animated spans and then adds link spans. Each code from the
 * smiley manager is searched in an upper-cased copy of the text. Matches become spans on a builder
 * that holds the original text. Each code's matches are blanked in the copy before the next code
 * is searched.
 */
package ru.ralnerel.reborn.util.smileys;

import android.graphics.drawable.AnimationDrawable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.util.Linkify;

import java.util.Locale;

import ru.ralnerel.reborn.ui.controls.AnimatedSmileySpan;

public class DefaultSmileyParser extends SmileyParser {

    public DefaultSmileyParser(RebornSmileyManager smileys){
        super(smileys);
    }

    @Override
    public Spannable formatSmileys(CharSequence text) {
        String msg = text.toString();
        // Codes are matched against this upper-cased copy, so a code matches regardless of the
        // case of the letters the user typed.
        String maskMsg = msg.toUpperCase(Locale.US);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(text);
        boolean fixWithSpace = false;
        // With no smileys loaded, the text is returned without link spans and without the trailing
        // space.
        if (smileyManager.smileys.size() == 0)
            return ssb;
        for (String key : smileyManager.smileyCodes) {
            int spos = 0;
            while (true) {
                spos = maskMsg.indexOf(key, spos);
                if (spos < 0) {
                    break;
                }

                AnimationDrawable smiley = getSmileyByCode(key);
                AnimatedSmileySpan span = new AnimatedSmileySpan(smiley);

                // For example, "hi :)" with key ":)" found at 3 gets a span over 3 to 5.
                ssb.setSpan(span, spos, spos + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (spos == 0) {
                    fixWithSpace = true;
                }
                // Searching resumes after the match, so one match is never counted twice.
                spos += key.length();

            }
            StringBuilder spaces = new StringBuilder();
            for (int i = 0; i < key.length(); i++) {
                spaces.append(' ');
            }
            // Matched codes are blanked in the searched text, so a later code cannot match
            // inside them.
            maskMsg = maskMsg.replace(key, spaces);
        }

        // pad the start when a smiley begins the text
        if (fixWithSpace) {
            // Because the spans are exclusive-exclusive, the inserted space stays outside a span
            // that starts at 0, and that span moves to 1.
            ssb.insert(0, " ");
        }

        Linkify.addLinks(ssb, Linkify.ALL);
        // This space is appended on every path that reaches here.
        ssb.append(" ");
        return ssb;

    }


    /**
     * Called once per match; protected so a subclass can choose another drawable.
     */
    protected AnimationDrawable getSmileyByCode(String key) {
        return smileyManager.smileys.get(key);
    }
}
