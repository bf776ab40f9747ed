/*
 * Accepts a contact only when it is non-empty and matches JabberValidator's RFC 2822 address
 * pattern, with separate error ids for empty and malformed input.
 */
package ru.ralnerel.reborn.data.validation;

import ru.ralnerel.R;

public class JabberContactValidator extends ContactValidator {

	@Override
	public int getUsernameErrorCode(String balidate_me) {
		return balidate_me.length() == 0 ? R.string.rb_error_empty_contact_name
				: !JabberValidator.REGEXP_RFC2822.matcher(balidate_me).matches() ? R.string.rb_error_jabber_bad_jid
						: AccountValidator.NO_ERROR;
	}

}
