/*
 * Checks a contact address as login@domain, where the login must match MRAValidator.login and the
 * domain must be one of MRAValidator.domains. Whitespace, more than one '@' or a failed pattern or
 * domain check keep the bad-login code.
 */
package ru.ralnerel.reborn.data.validation;

import ru.ralnerel.R;

public class MRAContactValidator extends ContactValidator {

	@Override
	public int getUsernameErrorCode(String balidate_me) {
		int errorCode = R.string.rb_error_mra_contact_bad_login;
		if (balidate_me.length() == 0)
			errorCode = R.string.rb_error_empty_login;
		else {
			if (!ValidationTools.isThereSpaceAndOthers(balidate_me)) {
				int dogs_count = ValidationTools.getDogsCount(balidate_me);
				if (dogs_count <= 1) {
					if (dogs_count == 1) {
						String[] parts = balidate_me.split("@");
						if (parts.length == 2) {
							if (MRAValidator.login.matcher(parts[0]).matches()) {
								if (MRAValidator.checkDomain(parts[1])) {
									errorCode = AccountValidator.NO_ERROR;
								}
							}
						}
					}
					else {
						errorCode = 1;
					}
				}
			}
		}
		return errorCode;
	}

}
