/*
 * Accepts a contact UIN of 5 to 9 digits; empty input, text that does not parse as a number, and
 * wrong lengths each get their own error string id.
 */
package ru.ralnerel.reborn.data.validation;

import ru.ralnerel.R;

public class ICQContactValidator extends ContactValidator {

	@Override
	public int getUsernameErrorCode(String balidate_me) {
		int errorCode;
		if (balidate_me.length() == 0) {
			errorCode = R.string.rb_error_empty_login;
		} else {
			errorCode = R.string.rb_error_icq_contact_bad_uin;
			try {
				// Any parse failure is swallowed by the empty catch, leaving the bad-UIN code set
				// just before the try.
				Integer.parseInt(balidate_me);
				int length = balidate_me.length();
				if (length >= 5 && length <= 9) {
					errorCode = AccountValidator.NO_ERROR;
				} else {
					errorCode = R.string.rb_error_icq_contact_wrong_uin_length;
				}
			} catch (Exception e) {
			}
		}
		return (errorCode);
	}

}
