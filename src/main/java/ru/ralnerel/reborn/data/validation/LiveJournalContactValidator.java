package ru.ralnerel.reborn.data.validation;

import ru.ralnerel.R;

public class LiveJournalContactValidator extends ContactValidator {

	@Override
	public int getUsernameErrorCode(String balidate_me) {
		int errorCode = R.string.rb_error_lj_contact_bad_login;
		if (balidate_me.length() == 0)
			errorCode = R.string.rb_error_empty_login;
		else {
			if (!ValidationTools.isThereSpaceAndOthers(balidate_me)) {
				int dogs_count = ValidationTools.getDogsCount(balidate_me);
				if (dogs_count <= 1) {
					if (dogs_count == 1) {
						// Only a single '@' reaches here; split drops a trailing empty string, so
						// "name@" gives one part and is rejected.
						String[] parts = balidate_me.split("@");
						if (parts.length == 2) {
							if (LivejournalValidator.login.matcher(parts[0])
									.matches()) {
								// The domain comparison ignores case, so "LiveJournal.com" passes;
								// any other domain keeps the error.
								if (parts[1].equalsIgnoreCase(LivejournalValidator.domain)) {
									errorCode = AccountValidator.NO_ERROR;
								}
							}
						}
					}
					else {
						// Address without dog (@) is treated
						// as if it was logged from livejournal.com
						if (LivejournalValidator.login.matcher(balidate_me).matches() && balidate_me.length() <= 16) {
							errorCode = AccountValidator.NO_ERROR;
						}
					}
				}
			}
		}
		return errorCode;
	}

}
