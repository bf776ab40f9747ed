/*
 * Rejects every username and parameter with one fixed error string id and reports TYPE_NULL as the
 * input type, so each such check fails.
 */
package ru.ralnerel.reborn.data.validation;

import android.text.InputType;

import ru.ralnerel.R;

public class AlwaysBadValidator extends AccountValidator {

	@Override
	public int getUsernameErrorCode(String balidate_me) {
		return R.string.rb_error_empty_validator;
	}

	@Override
	public int getParameterErrorCode(String key, String value) {
		return R.string.rb_error_empty_validator;
	}

	@Override
	public int getPreferedInputType() {
		return InputType.TYPE_NULL;
	}

}
