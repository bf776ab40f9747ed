package ru.ralnerel.im;

/**
 * What an account is made from: its network, login and password, and the token a web login
 * leaves (extraToken). Two configs are the same account when network and login match.
 */
public class AccountConfig {
	private Protocol protocol;
	private String login;
	private String password;
	private String extraToken;
	private String displayedUsername;

	public Protocol getProtocol() {
		return protocol;
	}

	public void setProtocol(Protocol protocol) {
		this.protocol = protocol;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getExtraToken() {
		return extraToken;
	}

	public void setExtraToken(String extraToken) {
		this.extraToken = extraToken;
	}

	/**
	 * The name the network gave the user, or the login while it gave none.
	 */
	public String getDisplayedUsername() {
		return displayedUsername != null ? displayedUsername : login;
	}

	public void setDisplayedUsername(String displayedUsername) {
		this.displayedUsername = displayedUsername;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AccountConfig))
			return false;
		AccountConfig other = (AccountConfig) o;
		return protocol != null && protocol.equals(other.protocol) && login != null && login.equals(other.login);
	}

	@Override
	public int hashCode() {
		return login == null ? 0 : login.hashCode();
	}

	@Override
	public String toString() {
		return login;
	}
}
