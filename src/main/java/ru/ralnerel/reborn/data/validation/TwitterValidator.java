/*
 * Validates a Twitter login as either an e-mail address or a nickname of up to 15 characters with
 * an optional leading '@'. The check starts from NO_ERROR and each failing rule sets the bad-id
 * code; parameters never fail and the input type is plain text.
 */
package ru.ralnerel.reborn.data.validation;

import java.util.regex.Pattern;

import android.text.InputType;

import ru.ralnerel.R;

public class TwitterValidator extends AccountValidator {

	/**
	 * One or more letters, digits or '_'; matches() anchors it to the whole string.
	 */
	public static final Pattern nickname = Pattern
			.compile("[a-z0-9_]{1,}", Pattern.CASE_INSENSITIVE);

	@Override
	public int getUsernameErrorCode(String balidate_me) {
		int errorCode = AccountValidator.NO_ERROR;
		if (balidate_me.length() == 0)
			errorCode = R.string.rb_error_empty_login;
		else {
			// E-mail addresses pass before the whitespace and length rules apply.
			if (JabberValidator.REGEXP_RFC2822.matcher(balidate_me).matches())
				errorCode = AccountValidator.NO_ERROR;
			else {
				if (ValidationTools.isThereSpaceAndOthers(balidate_me))
					errorCode = R.string.rb_error_twitter_bad_id;
				else {
					// Same limits as TwitterContactValidator: 15 characters for plain names, 16
					// with a leading '@'.
					if (!(balidate_me.length() <= 15 || balidate_me
							.startsWith("@")))
						errorCode = R.string.rb_error_twitter_bad_id;
					else {
						if (balidate_me.length() > 16
								&& balidate_me.startsWith("@")) {
							errorCode = R.string.rb_error_twitter_bad_id;
						} else {
							// Strips one '@' from the local copy only; the caller's string is
							// unchanged.
							if (balidate_me.startsWith("@"))
								balidate_me = balidate_me.substring(1,
										balidate_me.length());
							if (balidate_me.startsWith("@"))
								errorCode = R.string.rb_error_twitter_bad_id;
							else {
								if (!nickname.matcher(balidate_me).matches()) {
									errorCode = R.string.rb_error_twitter_bad_id;
								}
							}
						}
					}
				}
			}
		}
		return errorCode;
	}

	@Override
	public int getParameterErrorCode(String key, String value) {
		return AccountValidator.NO_ERROR;
	}

	@Override
	public int getPreferedInputType() {
		return InputType.TYPE_CLASS_TEXT;
	}
}
