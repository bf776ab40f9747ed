package ru.ralnerel.reborn.data.validation;

import java.util.regex.Pattern;

import android.text.InputType;

import ru.ralnerel.R;
import ru.ralnerel.reborn.util.StringUtils;

public class LivejournalValidator extends AccountValidator {

	/**
	 * Compared case-insensitively with the part after '@'.
	 */
	public final static String domain = "livejournal.com";

	/**
	 * 3 to 16 letters, digits, '_' or '-', case-insensitive; "ab" or a 17-character name fails.
	 */
	public final static Pattern login = Pattern.compile(
			"^[a-z0-9_\\-]{3,16}$", Pattern.CASE_INSENSITIVE);

	@Override
	public int getUsernameErrorCode(String balidate_me) {
		int errorCode = R.string.rb_error_lj_bad_login;
		if (balidate_me.length() == 0)
			errorCode = R.string.rb_error_empty_login;
		else {
			if (!ValidationTools.isThereSpaceAndOthers(balidate_me)) {
				int dogs_count = ValidationTools.getDogsCount(balidate_me);
				// Two or more '@' fall through with the bad-login code.
				if (dogs_count <= 1) {
					if (dogs_count == 1) {
						// split drops trailing empty strings, so "name@" yields one part and is
						// rejected.
						String[] parts = balidate_me.split("@");
						if (parts.length == 2) {
							if (login.matcher(parts[0]).matches()) {
                                  if (parts[1].equalsIgnoreCase(domain)) {
                                          errorCode = AccountValidator.NO_ERROR;
                                  }
                          }
						}
					}
					else {
						// Address without dog (@) is treated
						// as if it was logged from livejournal.com
						if (login.matcher(balidate_me).matches() && balidate_me.length() <= 16) {
							errorCode = AccountValidator.NO_ERROR;
						}
					}
				}
			}
		}
		return errorCode;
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
		// Replaces the base class's plain trim with StringUtils.fixEmail using "@livejournal.com".
		return StringUtils.fixEmail(username, "@livejournal.com");
	}

}
