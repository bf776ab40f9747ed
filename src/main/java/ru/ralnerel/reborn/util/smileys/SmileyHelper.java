/*
 * Hands out a single shared smiley parser for all account types.
 */
package ru.ralnerel.reborn.util.smileys;

import ru.ralnerel.reborn.QipRebornApplication;
import ru.ralnerel.reborn.data.AccountInfo;

public class SmileyHelper {

    public static final DefaultSmileyParser DEFAULT_SMILEY_PARSER = new DefaultSmileyParser(
                    QipRebornApplication.getInstance().getSmileyManager());

    /**
     * The account type is ignored, so every caller gets the same parser.
     */
    public static SmileyParser getSmileyParser(AccountInfo.AccountTypes accountTypes) {
        return DEFAULT_SMILEY_PARSER;
    }
}
