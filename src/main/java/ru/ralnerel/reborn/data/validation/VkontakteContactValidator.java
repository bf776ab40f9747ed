/*
 * Accepts a contact as a nickname, as "id" followed by digits, or as either form with "@vk.com";
 * input is trimmed first. Numeric ids are told apart from nicknames by an "id" prefix followed by
 * a digit.
 */
package ru.ralnerel.reborn.data.validation;

import java.util.regex.Pattern;

import ru.ralnerel.R;

public class VkontakteContactValidator extends ContactValidator {

	/**
	 * Letters, digits and '_'; "id12" would also match here, so the prefix test below decides
	 * which pattern applies.
	 */
	public final static Pattern nick_pattern = Pattern.compile("[0-9a-z_]{1,}",
			Pattern.CASE_INSENSITIVE);
	public final static Pattern id_pattern = Pattern.compile(
			"^id[0-9]{1,}$",
			Pattern.CASE_INSENSITIVE);

	@Override
	public int getUsernameErrorCode(String balidate_me) {
		int errorCode = R.string.rb_error_vkontakte_contact_bad_id;
		// Trimming first means surrounding whitespace does not trip the whitespace check.
		balidate_me = balidate_me.trim();
		if (balidate_me.length() == 0)
			errorCode = R.string.rb_error_empty_login;
		else {
			if (!ValidationTools.isThereSpaceAndOthers(balidate_me)) {
				int dogs_count = ValidationTools.getDogsCount(balidate_me);
				if (dogs_count <= 1) {
					if (dogs_count == 1) {
						String[] parts = balidate_me.split("@");
						if (parts.length == 2) {
							if (nick_pattern.matcher(parts[0]).matches()
									|| id_pattern.matcher(parts[0]).matches()) {
								// Case-sensitive, so "VK.com" fails, unlike the LiveJournal domain
								// check.
								if (parts[1].equals("vk.com"))
									errorCode = AccountValidator.NO_ERROR;
							}
						}
					}
					else {
						// An "id"-plus-digit prefix sends input to the strict id pattern only:
						// "id123" passes, "id12x" fails though nick_pattern would accept it;
						// startsWith is case-sensitive, so "ID123" is checked as a nickname.
						if (balidate_me.startsWith("id") && balidate_me.length() >= 3
								&& Character.isDigit(balidate_me.charAt(2))) {
							if (id_pattern.matcher(balidate_me).matches()) {
								errorCode = AccountValidator.NO_ERROR;
							}
						}
						else if (nick_pattern.matcher(balidate_me).matches()) {
							errorCode = AccountValidator.NO_ERROR;
						}
					}
				}
			}
		}
		return errorCode;
	}

}
