/*
 * Validates a Facebook login as either an e-mail address, tested with JabberValidator's RFC 2822
 * pattern, or a nickname. Parameters never fail, and the keyboard hint is e-mail text.
 */
package ru.ralnerel.reborn.data.validation;

import java.util.regex.Pattern;

import android.text.InputType;

import ru.ralnerel.R;

/**
 * Accepts an e-mail address or a nickname.
 */
public class FacebookValidator extends AccountValidator {

	/**
	 * Letters or digits at both ends with dots allowed only in between, case-insensitive, so at
	 * least two characters; "john.doe" matches, ".john" does not.
	 */
	public static final Pattern nickname = Pattern.compile(
			"^[a-z0-9]{1,}[a-z0-9.]{0,}[a-z0-9]{1,}$", Pattern.CASE_INSENSITIVE);

	@Override
	public int getUsernameErrorCode(String balidate_me) {
		int errorCode = AccountValidator.NO_ERROR;
		if (balidate_me.length() == 0)
			errorCode = R.string.rb_error_empty_login;
		else {
			// An address matching the e-mail pattern is accepted before any length rule, so
			// e-mails longer than 34 characters pass.
			if (JabberValidator.REGEXP_RFC2822.matcher(balidate_me).matches()) {
				errorCode = AccountValidator.NO_ERROR;
			} else {
				if (balidate_me.length() < 5)
					errorCode = R.string.rb_error_facebook_bad_id;
				else if (balidate_me.length() > 34)
					errorCode = R.string.rb_error_facebook_bad_id;
				else if (ValidationTools.isThereSpaceAndOthers(balidate_me))
					errorCode = R.string.rb_error_facebook_bad_id;
				else if (!nickname.matcher(balidate_me).matches()) {
					errorCode = R.string.rb_error_facebook_bad_id;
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
		return InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
	}
}
