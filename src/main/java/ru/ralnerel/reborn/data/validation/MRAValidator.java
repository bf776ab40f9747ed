/*
 * Validates an MRA login, which must be a full address login@domain whose domain is in a fixed
 * list; the pattern and checkDomain are static so MRAContactValidator reuses them. Name completion
 * goes through StringUtils.fixEmail with "@mail.ru", and parameters never fail.
 */
package ru.ralnerel.reborn.data.validation;

import java.util.regex.Pattern;

import android.text.InputType;

import ru.ralnerel.R;
import ru.ralnerel.reborn.util.StringUtils;

public class MRAValidator extends AccountValidator {

	/**
	 * 4 to 31 groups, each a letter or digit followed by at most one '_', '.' or '-'; "ab.cd"
	 * matches, while "abc" and "a..b" do not.
	 */
	public final static Pattern login = Pattern.compile(
			"^([a-z0-9]([_.-]{0,1})){4,31}$", Pattern.CASE_INSENSITIVE);

	/**
	 * Allowed domains for checkDomain, matched ignoring case.
	 */
	public final static String[] domains = { "mail.ru", "list.ru", "bk.ru", "inbox.ru" };

	@Override
	public int getUsernameErrorCode(String balidate_me) {
		int errorCode = R.string.rb_error_mra_bad_login;
		if (balidate_me.length() == 0)
			errorCode = R.string.rb_error_empty_login;
		else {
			if (!ValidationTools.isThereSpaceAndOthers(balidate_me)) {
				int dogs_count = ValidationTools.getDogsCount(balidate_me);
				if (dogs_count <= 1) {
					// Without '@' the bad-login code stays, so a bare name fails here.
					if (dogs_count == 1) {
						String[] parts = balidate_me.split("@");
						if (parts.length == 2) {
							if (login.matcher(parts[0]).matches()) {
								if (checkDomain(parts[1])) {
									errorCode = AccountValidator.NO_ERROR;
								}
							}
						}
					}
				}
			}
		}
		return errorCode;
	}

	/**
	 * Linear scan ignoring case, e.g. "BK.RU" matches "bk.ru"; returns false for any domain not
	 * listed.
	 */
	public final static boolean checkDomain(String domain) {
		boolean found = false;
		for (String d : domains) {
			if (domain.equalsIgnoreCase(d)) {
				found = true;
				break;
			}
		}
		return found;
	}

	@Override
	public int getParameterErrorCode(String key, String value) {
		return AccountValidator.NO_ERROR;
	}

	@Override
	public int getPreferedInputType() {
		return InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
	}

	@Override
	public String fixCommonUsernameErrors(String username) {
		return StringUtils.fixEmail(username, "@mail.ru");
	}

}
