/*
 * Checks a login for the vk.com account type and returns a string resource id for the error, or
 * NO_ERROR. After trimming, an input with exactly one @ must match JabberValidator's RFC 2822
 * pattern, and an input with no @ must match the phone pattern. Anything else returns the bad-id
 * resource.
 */
package ru.ralnerel.reborn.data.validation;

import android.text.InputType;

import java.util.regex.Pattern;

import ru.ralnerel.R;

public class VkontakteValidator extends AccountValidator {
	public final static String domain = "vk.com";

	/**
	 * Allows an optional leading plus and then 4 to 11 digits, so "+12345678" passes and "123"
	 * fails.
	 */
	public final static Pattern phone_pattern = Pattern.compile("\\+?[0-9]{4,11}", Pattern.CASE_INSENSITIVE);
	public final static Pattern nick_pattern = Pattern.compile("[0-9a-z_]{1,}", Pattern.CASE_INSENSITIVE);

	@Override
	public int getUsernameErrorCode(String currentUserID) {
		int result = R.string.rb_error_vkontakte_bad_id;
		// All later checks use the trimmed value, so leading and trailing spaces do not make the
		// id invalid.
		String checkName = currentUserID.trim();
		if (checkName.length() == 0)
			result = R.string.rb_error_empty_login;
		else if (!ValidationTools.isThereSpaceAndOthers(checkName)) {
			int dogs_count = ValidationTools.getDogsCount(checkName);
			// Two or more @ characters skip both pattern checks, so result keeps the bad-id code.
			if (dogs_count <= 1) {
				if (dogs_count == 1) {
					if (JabberValidator.REGEXP_RFC2822.matcher(checkName).matches())
						result = AccountValidator.NO_ERROR;
				} else {
					if (phone_pattern.matcher(checkName).matches())
						result = AccountValidator.NO_ERROR;
				}
			}
		}
		return result;
	}

	@Override
	public int getPreferedInputType() {
		return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
	}

	@Override
	public int getParameterErrorCode(String parameterId, String value) {
		return AccountValidator.NO_ERROR;
	}
}
