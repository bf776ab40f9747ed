/*
 * Validates a Yandex account login. Any value matching JabberValidator's RFC 2822 pattern is
 * accepted at once. Otherwise a value with one @ needs a local part of at most 30 characters
 * matching login and a host matching email_second_part. A value without @ must itself be a login
 * of at most 30 characters. fixCommonUsernameErrors hands the username to StringUtils.fixEmail
 * with "@ya.ru".
 */
package ru.ralnerel.reborn.data.validation;

import android.text.InputType;

import java.util.regex.Pattern;

import ru.ralnerel.R;
import ru.ralnerel.reborn.util.StringUtils;

public class YandexValidator extends AccountValidator {
	/**
	 * Starts with letters, and each separator from _ . - must follow a letter or digit in the
	 * repeated group. So "ab.c" and "ab-" pass, while "a.b", "a..b" and "1ab" fail.
	 */
	public final static Pattern login = Pattern.compile("^[a-z]{1,}([a-z0-9]([_.-]{0,1})){0,}$", Pattern.CASE_INSENSITIVE);
	/**
	 * Needs at least two dot-separated labels of letters, digits and inner hyphens, so "ya.ru"
	 * passes while "localhost" and "-x.ru" fail.
	 */
	public final static Pattern email_second_part = Pattern.compile(
			"^(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$", Pattern.CASE_INSENSITIVE);

	@Override
	public int getUsernameErrorCode(String currentUserID) {
		// Starts as valid, and only the failing branches below overwrite it.
		int result = AccountValidator.NO_ERROR;
		if (!JabberValidator.REGEXP_RFC2822.matcher(currentUserID).matches()) {
			if (currentUserID.length() == 0)
				result = R.string.rb_error_empty_login;
			else if (currentUserID.length() < 3)
				result = R.string.rb_error_yandex_bad_id;
			else if (ValidationTools.isThereSpaceAndOthers(currentUserID))
				result = R.string.rb_error_yandex_bad_id;
			else {
				int dogs_count = ValidationTools.getDogsCount(currentUserID);
				if (dogs_count > 1)
					result = R.string.rb_error_yandex_bad_id;
				else if (dogs_count == 1) {
					// String.split drops trailing empty strings, so "user@" yields one part and
					// fails the length check. "@ya.ru" yields an empty first part that fails
					// login.
					String[] parts = currentUserID.split("@");
					if (parts.length != 2)
						result = R.string.rb_error_yandex_bad_id;
					else if (parts[0].length() > 30)
						result = R.string.rb_error_yandex_bad_id;
					else if (!login.matcher(parts[0]).matches())
						result = R.string.rb_error_yandex_bad_id;
					else if (!email_second_part.matcher(parts[1]).matches())
						result = R.string.rb_error_yandex_bad_id;
				} else {
					if (currentUserID.length() > 30)
						result = R.string.rb_error_yandex_bad_id;
					else if (!login.matcher(currentUserID).matches())
						result = R.string.rb_error_yandex_bad_id;
				}
			}
		}
		return result;
	}

	@Override
	public int getPreferedInputType() {
		return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
	}

	@Override
	public int getParameterErrorCode(String parameterId, String value) {
		return AccountValidator.NO_ERROR;
	}

	@Override
	public String fixCommonUsernameErrors(String username) {
		return StringUtils.fixEmail(username, "@ya.ru");
	}
}
