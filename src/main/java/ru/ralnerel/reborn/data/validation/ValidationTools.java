/*
 * Static string helpers shared by the validators: counting '@' characters and detecting
 * whitespace, form-feed or backspace characters that disqualify a login.
 */
package ru.ralnerel.reborn.data.validation;

public class ValidationTools {

	public final static int getDogsCount(final String source) {
		int result = 0;
		int idx = 0;
		// The search resumes after each hit, so "a@@b" counts 2 and "" counts 0.
		while ((idx = source.indexOf("@", idx)) != -1) {
			idx++;
			result++;
		}
		return result;
	}

	public final static boolean isThereSpaceAndOthers(final String source) {
		return source.indexOf(' ') >= 0
				|| source.indexOf('\n') >= 0
				|| source.indexOf('\r') >= 0
				|| source.indexOf('\t') >= 0
				|| source.indexOf(12 /* '\f' */) >= 0
				|| source.indexOf(8 /* '\b' */) >= 0;
	}

}
