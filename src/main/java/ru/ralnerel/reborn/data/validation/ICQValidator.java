/*
 * Checks an ICQ UIN as 5 to 10 digits and validates the optional "server" and "port" account
 * parameters. getParameterErrorCode dispatches by key to the private helpers; other keys,
 * including the defaults setting, always pass, and an empty value counts as valid.
 */
package ru.ralnerel.reborn.data.validation;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

import android.text.InputType;

import ru.ralnerel.R;

public class ICQValidator extends AccountValidator {

	protected static final Pattern REGEXP_NUMERIC = Pattern
			.compile("(\\d+)");
	
	private static final int MAX_UIN_LENGTH = 10;	

	private static final int MIN_UIN_LENGTH = 5;	
	
	public static final String SETTING_SERVER = "server";
	
	public static final String SETTING_PORT= "port";
	
	public static final String SETTING_DEFAULTS = "use_defaults";
	
	@Override
	public int getUsernameErrorCode(String balidate_me) {
		// matches() needs the whole string to be digits, so "12345" passes while "1234a" or a
		// 4-digit number get the bad-UIN code.
		return REGEXP_NUMERIC.matcher(balidate_me).matches()
				&& balidate_me.length() <= MAX_UIN_LENGTH && balidate_me.length() >= MIN_UIN_LENGTH ? AccountValidator.NO_ERROR
				: R.string.rb_error_icq_bad_uin;
	}
	
	@Override
	public int getParameterErrorCode(String key, String value) {
		int errcode = AccountValidator.NO_ERROR;
		// String.equals on the key, so a null key would throw here.
		if (key.equals(SETTING_SERVER))
			errcode = validateServer(value);
		else if (key.equals(SETTING_PORT))
			errcode = validatePort(value);
		return errcode;
	}
	
	private int validateServer(final String server) {
		int errcode = AccountValidator.NO_ERROR;
		if (server.length() != 0) {
			try {
				URL url = new URL("http://" + server);
				if (url.getPort() >= 0)
					throw new MalformedURLException("Port in address");
			} catch (final MalformedURLException e) {
				errcode = R.string.rb_error_jabber_bad_server;
			}
		}
		return errcode;
	}
	
	private int validatePort(final String port) {
		int errcode = AccountValidator.NO_ERROR;
		if (port.length() != 0) {
			try {
				int portnum = Integer.parseInt(port);
				// Accepts 0 to 65535 inclusive; an out-of-range number reuses
				// NumberFormatException so it shares the catch with unparseable text such as
				// "abc".
				if (portnum < 0 || portnum > 65535)
					throw new NumberFormatException("Bad port range");
			} catch (NumberFormatException e) {
				errcode = R.string.rb_error_jabber_bad_port;
			}
		}
		return errcode;
	}

	@Override
	public int getPreferedInputType() {
		return InputType.TYPE_CLASS_NUMBER;
	}
}
