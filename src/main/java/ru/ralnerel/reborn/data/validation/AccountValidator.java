package ru.ralnerel.reborn.data.validation;

import java.util.regex.Pattern;

import ru.ralnerel.R;

/**
 * Base for per-protocol input checks. Every check returns an Android string resource id naming the
 * error, or NO_ERROR when the input is valid.
 */
public abstract class AccountValidator {
	public static final int NO_ERROR = 0;

	protected static final Pattern REGEXP_SINGLE_WORD = Pattern
			.compile("(\\w+)");

	/**
	 * Returns error code (or 0 if input is valid).
	 * 
	 * @param balidate_me
	 *            Username to validate.
	 */
	public abstract int getUsernameErrorCode(String balidate_me);

	/**
	 * Returns error code (or 0 if input is valid).
	 * 
	 * @param key
	 *            Parameter name.
	 * @param value
	 *            Parameter value.
	 */
	public abstract int getParameterErrorCode(String key, String value);

	/**
	 * Returns error code (or 0 if input is valid).
	 * 
	 * @param password
	 *            Password to validate.
	 */
	public int getPasswordErrorCode(String password) {
		// Only an empty password is rejected. Any non-empty text passes, including whitespace
		// alone.
		return password.length() == 0 ? R.string.rb_error_empty_password
				: NO_ERROR;
	}

	/**
	 * Returns android.text.InputType constant.
	 * 
	 */
	public abstract int getPreferedInputType();

	/**
	 * Returns fixed username.
	 */
	public String fixCommonUsernameErrors(String username) {
		return username.trim();
	}

	/**
	 * Returns error code of the first non-valid value (or 0 if all valid).
	 * 
	 */
	public int getFirstErrorCode(String[] keys, String[] values) {
		// Keys and values are paired by index, so unequal lengths are rejected before anything is
		// checked.
		if (keys.length != values.length) {
			throw new IllegalArgumentException(
					"keys.length is not equals to values.length");
		}
		int errcode = NO_ERROR;
		// Stops at the first failing pair, so later pairs are never checked. Empty arrays return
		// NO_ERROR.
		for (int i = 0; i < keys.length; ++i) {
			errcode = getParameterErrorCode(keys[i], values[i]);
			if (errcode != NO_ERROR) {
				break;
			}
		}
		return errcode;
	}
}
