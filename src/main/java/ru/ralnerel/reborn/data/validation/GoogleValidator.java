/*
 * Validates a Google login either as a bare name or as name@domain, and hands name completion to
 * StringUtils.fixEmail with "@gmail.com". The username check is a chain of nested conditions that
 * all start from the bad-id code, so only the innermost success overwrites it.
 */
package ru.ralnerel.reborn.data.validation;

import java.util.regex.Pattern;

import android.text.InputType;

import ru.ralnerel.R;
import ru.ralnerel.reborn.util.StringUtils;

public class GoogleValidator extends AccountValidator {

	/**
	 * Dot-separated labels of letters, digits and inner hyphens, at least two labels, for example
	 * "gmail.com".
	 */
	public static final Pattern email_second_part = Pattern.compile(
			"^(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$", Pattern.CASE_INSENSITIVE);

	/**
	 * At least two characters, starting and ending with a letter or digit, with each '_', '.' or
	 * '-' standing alone; "ab.cd" matches, "ab..cd" does not.
	 */
	public static final Pattern google_login = Pattern.compile(
			"^[a-z0-9]{1,}([a-z0-9]([_.-]{0,1})){0,}[a-z0-9]{1,}$",
			Pattern.CASE_INSENSITIVE);

	@Override
	public int getUsernameErrorCode(String balidate_me) {
		int errorCode = R.string.rb_error_google_bad_id;
		if (balidate_me.length() == 0)
			errorCode = R.string.rb_error_empty_login;
		else {
			if (balidate_me.length() >= 3) {
				if (!ValidationTools.isThereSpaceAndOthers(balidate_me)) {
					int dogs_count = ValidationTools.getDogsCount(balidate_me);
					// Two or more '@' keep the bad-id code; with none the name is accepted after
					// only the length and whitespace tests.
					if (dogs_count <= 1) {
						if (dogs_count == 1) {
							// split drops trailing empty strings, so "name@" yields one part and
							// fails the two-part test.
							String[] parts = balidate_me.split("@");
							if (parts.length == 2) {
								// The part before '@' may hold at most 30 characters.
								if (parts[0].length() <= 30) {
									if (google_login.matcher(parts[0]).matches()) {
										if (email_second_part.matcher(parts[1])
												.matches()) {
											errorCode = AccountValidator.NO_ERROR;
										}
									}
								}
							}
						}
						else {
							errorCode = AccountValidator.NO_ERROR;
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
		return InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
	}

	@Override
	public String fixCommonUsernameErrors(String username) {
		return StringUtils.fixEmail(username, "@gmail.com");
	}

}
