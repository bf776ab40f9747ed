/*
 * Accepts a contact id only as a nickname of 5 to 34 characters with no whitespace that matches
 * FacebookValidator.nickname; unlike FacebookValidator, e-mail addresses fail because the nickname
 * pattern has no '@'.
 */
package ru.ralnerel.reborn.data.validation;

import ru.ralnerel.R;

public class FacebookContactValidator extends ContactValidator {

	@Override
	public int getUsernameErrorCode(String balidate_me) {
		int errorCode = R.string.rb_error_facebook_contact_bad_id;
		if (balidate_me.length() == 0)
			errorCode = R.string.rb_error_empty_login;
		else if (balidate_me.length() >= 5 && balidate_me.length() <= 34
				&& !ValidationTools.isThereSpaceAndOthers(balidate_me)
				&& FacebookValidator.nickname.matcher(balidate_me).matches()) {
			errorCode = AccountValidator.NO_ERROR;
		}
		return errorCode;
	}

}
