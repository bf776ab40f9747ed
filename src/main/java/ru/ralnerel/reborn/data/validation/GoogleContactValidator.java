/*
 * Accepts a contact only as an e-mail address: at least 3 characters, no whitespace, exactly one
 * '@', and a match of JabberValidator.REGEXP_RFC2822; any failed step leaves the default bad-id
 * code.
 */
package ru.ralnerel.reborn.data.validation;

import ru.ralnerel.R;

public class GoogleContactValidator extends ContactValidator {

	@Override
	public int getUsernameErrorCode(String balidate_me) {
		int errorCode = R.string.rb_error_google_contact_bad_id;
		if (balidate_me.length() == 0)
			errorCode = R.string.rb_error_empty_login;
		else {
			if (balidate_me.length() >= 3) {
				if (!ValidationTools.isThereSpaceAndOthers(balidate_me)) {
					if (ValidationTools.getDogsCount(balidate_me) == 1) {
						if (JabberValidator.REGEXP_RFC2822
								.matcher(balidate_me).matches()) {
							errorCode = AccountValidator.NO_ERROR;
						}
					}
				}
			}
		}
		return errorCode;
	}

}
