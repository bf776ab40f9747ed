/*
 * Validates a QIP login as a bare name or name@domain with the domain from a fixed list, allowing
 * at most 20 characters in the name. Bare names are completed with "@ralnerel.ru" through
 * StringUtils.fixEmail. A well-formed name with an unlisted domain gets its own bad-domain code.
 */
package ru.ralnerel.reborn.data.validation;

import java.util.regex.Pattern;

import android.text.InputType;

import ru.ralnerel.R;
import ru.ralnerel.reborn.util.StringUtils;

public class QIPValidator extends AccountValidator {

	/**
	 * The local-part half of the RFC 2822 pattern only, with no '@' or domain.
	 */
	protected final static Pattern login = Pattern.compile(
			"^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Domains accepted by checkDomain, compared ignoring case.
	 */
	public final static String[] domains = { "ralnerel.ru", "pochta.ru",
			"fromru.com", "front.ru", "hotbox.ru", "hotmail.ru",
			"krovatka.su", "land.ru", "mail15.com", "mail333.com",
			"newmail.ru", "nightmail.ru", "nm.ru", "pisem.net",
			"pochtamt.ru", "pop3.ru", "rbcmail.ru", "smtp.ru", "5ballov.ru",
			"aeterna.ru", "ziza.ru", "memori.ru", "photofile.ru",
			"fotoplenka.ru" };

	@Override
	public int getUsernameErrorCode(String balidate_me) {
		int errorCode = R.string.rb_error_qip_bad_login;
		if (balidate_me.length() == 0)
			errorCode = R.string.rb_error_empty_login;
		else {
			if (balidate_me.length() >= 3) {
				if (!ValidationTools.isThereSpaceAndOthers(balidate_me)) {
					int dogs_count = ValidationTools.getDogsCount(balidate_me);
					// Zero or two or more '@' go to the else branch below; the login pattern has
					// no '@', so two or more still fail there.
					if (dogs_count == 1) {
						String[] parts = balidate_me.split("@");
						if (parts.length == 2) {
							// A name longer than 20 characters before '@' keeps the bad-login
							// code.
							if (parts[0].length() <= 20) {
								if (login.matcher(parts[0]).matches()) {
									if (checkDomain(parts[1])) {
										errorCode = AccountValidator.NO_ERROR;
									} else
										errorCode = R.string.rb_error_qip_bad_domain;
								}
							}
						}
					}
					else {
						// A bare name of 3 to 20 characters, the lower bound coming from the
						// length check above.
						if (balidate_me.length() <= 20 && login.matcher(balidate_me).matches()) {
							errorCode = AccountValidator.NO_ERROR;
						}
					}
				}
			}
		}
		return errorCode;
	}

	/**
	 * Instance method, unlike MRAValidator.checkDomain; scans the list ignoring case.
	 */
	private final boolean checkDomain(String domain) {
		boolean found = false;
		for (String d : domains) {
			if (d.equalsIgnoreCase(domain)) {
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
		return StringUtils.fixEmail(username, "@ralnerel.ru");
	}

}
