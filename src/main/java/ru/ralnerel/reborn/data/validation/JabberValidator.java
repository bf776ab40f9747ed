/*
 * Validates a Jabber ID against an RFC 2822-style address pattern and checks the "server" and
 * "port" settings. The pattern is shared with several other validators for their e-mail-form ids.
 * Parameter checks dispatch on the key, and only server and port have rules.
 */
package ru.ralnerel.reborn.data.validation;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

import android.text.InputType;

import ru.ralnerel.R;
import ru.ralnerel.reborn.util.StringUtils;

public class JabberValidator extends AccountValidator {

	protected static final Pattern REGEXP_RFC2822 = Pattern
			.compile("^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$", Pattern.CASE_INSENSITIVE);

	/**
	 * Setting keys seen by getParameterErrorCode; only SETTING_SERVER and SETTING_PORT are
	 * checked, so resource, ssl, compression and defaults always pass.
	 */
	public static final String SETTING_SERVER = "server";
	
	public static final String SETTING_PORT= "port";
	
	public static final String SETTING_RESOURCE = "resource";

	public static final String SETTING_SSL = "secure";

	public static final String SETTING_COMPRESSION = "compressed";

	public static final String SETTING_DEFAULTS = "use_defaults";

	@Override
	public int getUsernameErrorCode(String balidate_me) {
		// Emptiness is tested first so empty input reports the empty-login id rather than the
		// bad-JID id.
		return balidate_me.length() == 0 ? R.string.rb_error_empty_login : !REGEXP_RFC2822
				.matcher(balidate_me).matches() ? R.string.rb_error_jabber_bad_jid
				: AccountValidator.NO_ERROR;
	}
	
	@Override
	public int getParameterErrorCode(String key, String value) {
		int errcode = AccountValidator.NO_ERROR;
		if (key.equals(SETTING_SERVER))
			errcode = validateServer(value);
		else if (key.equals(SETTING_PORT))
			errcode = validatePort(value);
		return errcode;
	}
	
	private int validateServer(final String server) {
		int errcode = AccountValidator.NO_ERROR;
		// An empty server means no value and is treated as valid.
		if (server.length() != 0) {
			try {
				// The prefix lets URL accept a bare host; "host:5222" yields a port of 5222 and
				// gets the bad-server code.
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
				// "5222" passes; "70000" or "abc" get the bad-port code.
				int portnum = Integer.parseInt(port);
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
		return InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
	}

	@Override
	public String fixCommonUsernameErrors(String username) {
		// Replaces the base class's plain trim with StringUtils.fixEmail using the default suffix
		// "@jabber.ru".
		return StringUtils.fixEmail(username, "@jabber.ru");
	}

}
