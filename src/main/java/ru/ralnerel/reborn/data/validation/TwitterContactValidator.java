/*
 * Accepts a Twitter contact name of up to 15 nickname characters, optionally preceded by one '@';
 * whitespace, a second leading '@' or other characters keep the bad-id code.
 */
package ru.ralnerel.reborn.data.validation;

import ru.ralnerel.R;

public class TwitterContactValidator extends ContactValidator {

	@Override
	public int getUsernameErrorCode(String balidate_me) {
		int errorCode = R.string.rb_error_twitter_contact_bad_id;
		if (balidate_me.length() == 0)
			errorCode = R.string.rb_error_empty_login;
		else {
			if (!ValidationTools.isThereSpaceAndOthers(balidate_me)) {
				// The limit counts a leading '@': plain names up to 15 characters, '@'-prefixed
				// ones up to 16, so "@abc" goes on to the strip step.
				if ((balidate_me.length() <= 15 || balidate_me.startsWith("@"))
						&& !(balidate_me.length() > 16 && balidate_me
								.startsWith("@"))) {
					if (balidate_me.startsWith("@"))
						balidate_me = balidate_me.substring(1, balidate_me
								.length());
					// "@@name" still starts with '@' after one is stripped and is rejected.
					if (!balidate_me.startsWith("@")) {
						if (TwitterValidator.nickname.matcher(balidate_me)
								.matches()) {
							errorCode = AccountValidator.NO_ERROR;
						}
					}
				}
			}
		}
		return errorCode;
	}

}
