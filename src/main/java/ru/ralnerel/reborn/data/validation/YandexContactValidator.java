/*
 * Validates a Yandex contact id. It must be non-empty, at least three characters long, pass the
 * space check, hold exactly one @ and match JabberValidator's RFC 2822 pattern. No trimming is
 * done, and every failure except empty input returns the bad-id resource.
 */
package ru.ralnerel.reborn.data.validation;

import ru.ralnerel.R;

public class YandexContactValidator extends ContactValidator {

	@Override
	public int getUsernameErrorCode(String currentUserID) {
		int result = R.string.rb_error_yandex_contact_bad_id;
		if (currentUserID.length() == 0)
			result = R.string.rb_error_empty_login;
		else if (currentUserID.length() < 3)
			result = R.string.rb_error_yandex_contact_bad_id;
		else if (ValidationTools.isThereSpaceAndOthers(currentUserID))
			result = R.string.rb_error_yandex_contact_bad_id;
		else {
			int dogs_count = ValidationTools.getDogsCount(currentUserID);
			if (dogs_count != 1)
				result = R.string.rb_error_yandex_contact_bad_id;
			else {
				if (JabberValidator.REGEXP_RFC2822.matcher(currentUserID).matches())
					result = AccountValidator.NO_ERROR;
			}
		}
		return result;		
	}
}
