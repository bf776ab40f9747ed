/*
 * Connects an IM account to Twitter over OAuth-signed HTTP. Follows become contacts and direct
 * messages become chat messages. startSession loads tokens stored per login; without them it
 * starts the pin-based OAuth flow, which finishes in onPinCode. With tokens it verifies
 * credentials, loads the followed users as contacts and then reads the user stream, sending each
 * line to the message, event or update reader. Every request is signed in prepareConnection by the
 * shared consumer, so the user token must be set on it before any connection opens. Sending, auth
 * replies and adding or removing contacts first require sessionState 3.
 */
package ru.ralnerel.im.impl.twitter;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ralnerel.im.ImException;
import ru.ralnerel.im.PropertyProvider;
import ru.ralnerel.im.StringProvider;
import ru.ralnerel.im.impl.HttpAccount;
import ru.ralnerel.im.model.AuthMessage;
import ru.ralnerel.im.model.Status;
import ru.ralnerel.im.services.AccountLogger;

public class TwitterAccount extends
		HttpAccount<TwitterContact, TwitterMessage, TwitterGroup> {

	private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

	public static final String ERROR_TEXT_TOO_LONG = "error_tweet_too_long";
	public static final String ERROR_OAUTH_REQUEST_TOKEN_FAILURE = "error_oauth_request_token_failed";
	public static final String ERROR_OAUTH_ACCESS_TOKEN_FAILURE = "error_oauth_access_token_failed";
	public static final String KEY_FOLLOW_AS_REQUEST = "twitter_follow_request";
	public static final String KEY_FOLLOW_AS_REPLY = "twitter_follow_reply";

	private static final String USER_KEY = "twitter_user_token";
	private static final String USER_SECRET = "twitter_user_secret";

	private static final String URL_REQUEST_TOKEN = "https://api.twitter.com/oauth/request_token";
	private static final String URL_ACCESS_TOKEN = "https://api.twitter.com/oauth/access_token";
	private static final String URL_AUTHORIZE = "https://api.twitter.com/oauth/authorize";
	private static final String URL_USER_STREAM = "https://userstream.twitter.com/2/user.json";

	/**
	 * Locale.ENGLISH lets day and month names such as Mon or Jan parse whatever the device locale
	 * is, and ZZZZZ reads an offset such as +0000.
	 */
	private final SimpleDateFormat TWITTER_FORMAT = new SimpleDateFormat(
			"EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.ENGLISH);

	/**
	 * Holds the app key pair and, once startSession or onPinCode sets it, the user's token pair;
	 * prepareConnection signs every connection with it.
	 */
	private final OAuthConsumer consumer;
	private final OAuthProvider provider;

	private String userToken;
	private String userSecret;

	private HttpURLConnection streamConn;

	/**
	 * Status given to startSession, kept so onPinCode can apply it once authorization finishes.
	 */
	private Status initialStatus;

	public TwitterAccount(PropertyProvider propertyProvider,
			StringProvider stringProvider, AccountLogger accountLogger) {
		super(TwitterContact.class, TwitterMessage.class, TwitterGroup.class,
				propertyProvider, stringProvider, accountLogger);

		consumer = new DefaultOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		provider = new DefaultOAuthProvider(URL_REQUEST_TOKEN,
				URL_ACCESS_TOKEN, URL_AUTHORIZE);
	}

	@Override
	public synchronized TwitterMessage sendMessage(String uid, String body)
			throws ImException {
		// The length check counts Java chars, so a 140-character body passes and a 141-character
		// one throws ERROR_TEXT_TOO_LONG before any request is made.
		if (sessionState != 3) {
			throw new TwitterException("error_not_online");
		} else if (body.length() > 140) {
			throw new TwitterException(ERROR_TEXT_TOO_LONG);
		} else {

			// The message is built first but reported through onSendMessage only if request
			// returns without throwing.
			TwitterMessage m = createMessage(localUser.getUid(), uid, body);
			String url = "https://api.twitter.com/1/direct_messages/new.json?"
					+ "screen_name=" + URLEncoder.encode(uid) + "&text="
					+ URLEncoder.encode(body);

			request("POST", url, "error_on_message", null);

			onSendMessage(m);
			return m;
		}
	}

	@Override
	public synchronized AuthMessage<TwitterContact> sendAuthRequest(String uid)
			throws ImException {
		throw new TwitterException("error_unsupported");
	}

	@Override
	public synchronized void sendAuthReply(String uid, boolean granted)
			throws ImException {
		if (sessionState != 3) {
			throw new TwitterException("error_not_online");
		} else {
			// A grant follows the user through addContact, which checks the same session state; a
			// denial sends nothing at all.
			if (granted) {
				addContact(uid, null);
			}
		}
	}

	@Override
	public synchronized void addContact(String uid, String groupName)
			throws ImException {
		if (sessionState != 3) {
			throw new TwitterException("error_not_online");
		} else {
			String url = "https://api.twitter.com/1/friendships/create.json?"
					+ "screen_name=" + URLEncoder.encode(uid) + "&follow=true";
			// contactHandler turns the user object returned by the server into a contact.
			request("POST", url, "error_on_add_contact", contactHandler);
		}

	}

	@Override
	public synchronized void updateContact(String uid, String newNick)
			throws ImException {
		throw new TwitterException("error_unsupported");
	}

	@Override
	public synchronized void removeContact(String uid) throws ImException {
		if (sessionState != 3) {
			throw new TwitterException("error_not_online");
		} else {
			TwitterContact contact = getContactByUid(uid);
			// uid must name a known contact, since the lookup result is used directly; an unlisted
			// contact is only dropped locally, with no request.
			if (!contact.isInList()) {
				onRemoveContact(uid);
			} else {
				String url = "https://api.twitter.com/1/friendships/destroy.json?"
						+ "screen_name=" + URLEncoder.encode(uid);
				request("POST", url, "error_on_remove_contact",
						new ConnHandler() {
							public void process(String line) {
								JSONObject user = toJSONObject(line);
								try {
									// Removes by the screen_name echoed in the response rather
									// than by the uid argument.
									onRemoveContact(user
											.getString("screen_name"));
								} catch (JSONException e) {
									throw new RuntimeException(
											"Error removing contact", e);
								}
							}
						});
			}
		}
	}

	@Override
	public void addGroup(String groupName) throws ImException {
		throw new TwitterException("error_unsupported");
	}

	@Override
	public void updateGroup(String groupName, String newName)
			throws ImException {
		throw new TwitterException("error_unsupported");
	}

	@Override
	public void removeGroup(String groupName) throws ImException {
		throw new TwitterException("error_unsupported");
	}

	@Override
	public void moveToGroup(String uid, String groupName) throws ImException {
		throw new TwitterException("error_unsupported");
	}

	@Override
	public synchronized void onPinCode(String pinCode) throws ImException {
		try {
			// On success the consumer holds the access token pair, which the next lines read back.
			provider.retrieveAccessToken(consumer, pinCode);
		} catch (Exception e) {
			throw new TwitterException(e, ERROR_OAUTH_ACCESS_TOKEN_FAILURE);
		}

		userToken = consumer.getToken();
		userSecret = consumer.getTokenSecret();

		// Stored under per-login keys so the next startSession can reuse them without a new pin.
		propertyProvider.setStringPref(getUserKeyProp(), userToken);
		propertyProvider.setStringPref(getUserSecretProp(), userSecret);

		// Applies the status that the startSession which began authorization saved.
		setStatus(initialStatus);
	}

	@Override
	public synchronized void onRemoveAccount() {
		// Clearing both tokens makes the next session for this login fall back to authorize.
		propertyProvider.setStringPref(getUserKeyProp(), null);
		propertyProvider.setStringPref(getUserSecretProp(), null);
	}

	@Override
	protected void startSession(Status initialStatus) throws ImException {

		// authorize needs the callback both for its callback URL and to ask for the pin.
		if (authCallback == null) {
			throw new RuntimeException("Auth callback not registered");
		}

		this.initialStatus = initialStatus;
		userToken = propertyProvider.getStringPref(getUserKeyProp(), null);
		userSecret = propertyProvider.getStringPref(getUserSecretProp(), null);

		if (userToken != null && userSecret != null) {
			consumer.setTokenWithSecret(userToken, userSecret);
		} else {
			// With no stored tokens, a pin is requested and the session stops here at state 0; it
			// goes on only after onPinCode.
			authorize();
			onChangeSessionState(0);
			return;
		}

		onChangeSessionState(2);
		HttpURLConnection conn;
		try {
			conn = openConnection(
					"https://api.twitter.com/1/account/verify_credentials.json",
					"GET");
		} catch (Exception e) {
			throw new TwitterException(e, "error_in_session");
		}

		int responseCode;
		try {
			responseCode = conn.getResponseCode();
		} catch (IOException e) {
			throw new RuntimeException("Cannot retrieve response code");
		}

		// A 401 means the stored tokens were rejected, and clearing them sends the next start
		// through authorize.
		if (responseCode == 401) {
			propertyProvider.setStringPref(getUserKeyProp(), null);
			propertyProvider.setStringPref(getUserSecretProp(), null);
			throw new TwitterException("error_auth_failed");
		} else {
			try {
				// The credentials response names the local user; readMessage and readEvent later
				// compare senders and targets against this uid.
				handleConn(conn, new ConnHandler() {
					public void process(String line) {
						JSONObject user = toJSONObject(line);
						try {
							localUser.setUid(user
									.getString("screen_name"));
						} catch (JSONException e) {
							throw new RuntimeException(
									"Error reading local UID", e);
						}
					}
				});
			} catch (Exception e) {
				throw new RuntimeException(
						"Error processing local user info");
			}

			// Up to 5 attempts with a 1000 ms pause between them: after the fifth failure
			// tryCounts reaches 0 and the last error is rethrown, so there are at most 4 pauses.
			int tryCounts = 5;
			boolean success = false;
			while (!success && tryCounts > 0) {
				try {
					writeUserInfoRequest();
					success = true;
				} catch (Exception e) {
					tryCounts--;
					if (tryCounts <= 0) {
						throw new RuntimeException("Error requesting friends",
								e);
					} else {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException ie) {
						}
					}
				}
			}

			// Each stream line is one JSON object, sorted by key: direct_message, then event, then
			// text. Lines with none of these keys are ignored.
			ConnHandler streamHandler = new ConnHandler() {
				@Override
				public void process(String line) {
					JSONObject json = toJSONObject(line);
					try {
						if (json.has("direct_message")) {
							readMessage(json);
						} else if (json.has("event")) {
							readEvent(json);
						} else if (json.has("text")) {
							readUpdate(json);
						}
					} catch (JSONException e) {
						error("Failed processing session line: " + line);
						throw new RuntimeException("Error processing stream", e);
					}
				}
			};

			// The local status is announced only after the local uid and contacts are loaded, just
			// before the stream opens.
			onChangeLocalStatus(initialStatus);

			try {
				streamConn = openConnection(URL_USER_STREAM, "GET");
				handleConn(streamConn, streamHandler);
			} catch (Exception e) {
				throw new TwitterException(e, "error_in_session");
			}
		}
	}

	@Override
	protected void sendStatus(Status status) throws ImException {

	}

	@Override
	protected void prepareConnection(HttpURLConnection conn) throws IOException {
		try {
			// Adds the OAuth signature using whatever token the consumer holds at this moment.
			consumer.sign(conn);
		} catch (Exception e) {
			throw new IOException("Cannot sign connection", e);
		}
	}

	private String getUserSecretProp() {
		// For login x this gives twitter_user_secret_x, so each configured login keeps its own
		// secret.
		return USER_SECRET + "_" + getConfig().getLogin();
	}

	private String getUserKeyProp() {
		return USER_KEY + "_" + getConfig().getLogin();
	}

	private void authorize() throws TwitterException {
		String authUrl;
		try {
			// Gets a request token, builds the authorize URL with the callback URL, then passes it
			// to the callback to collect the pin.
			authUrl = provider.retrieveRequestToken(consumer,
					authCallback.getCallbackUrl());
		} catch (Exception e) {
			throw new TwitterException(e, ERROR_OAUTH_REQUEST_TOKEN_FAILURE);
		}
		authCallback.requestPin(authUrl);
	}

	private void readMessage(JSONObject json) throws JSONException {
		JSONObject msg = json.getJSONObject("direct_message");
		String senderId = msg.getJSONObject("sender").getString("screen_name");
		// Messages sent by the local user are skipped, so only incoming ones reach
		// onReceiveMessage.
		if (!senderId.equals(localUser.getUid())) {
			onReceiveMessage(senderId, msg.getString("text"));
		}
	}

	private void readEvent(JSONObject json) throws JSONException {
		String targetId = json.getJSONObject("target").getString("screen_name");
		// Only events aimed at the local user count, and of those only follow. A follower already
		// in the list yields a REPLY message; any other follower yields a REQUEST.
		if (targetId.equals(localUser.getUid())) {
			String event = json.getString("event");
			JSONObject source = json.getJSONObject("source");
			String sourceId = source.getString("screen_name");
			String sourceName = source.getString("name");
			if("follow".equals(event)) {
				TwitterContact contact = getContactByUid(sourceId);
				if (contact != null
						&& contact.isInList()) {
					onReceiveMessage(sourceId, String
							.format(stringProvider
									.getString(KEY_FOLLOW_AS_REPLY),
									sourceName), AuthMessage.Type.REPLY, true);
				// contact is not in list
				} else {

					onReceiveMessage(sourceId, String
							.format(stringProvider
									.getString(KEY_FOLLOW_AS_REQUEST),
									sourceName),
							AuthMessage.Type.REQUEST, false);
				}
			}
		}
	}

	private TwitterContact readContact(JSONObject user) throws JSONException {
		String uid = user.getString("screen_name");
		String name = user.getString("name");
		// The fourth argument is the negation of the user's following flag, taken as given from
		// the response.
		TwitterContact contact = onAddContact(name, uid, null, !user
				.getBoolean("following"), false);

		// A nested status gives the time of the user's latest tweet; without one, the user
		// object's own created_at is used.
		if (user.has("status")) {
			JSONObject status = user.getJSONObject("status");
			readLastModified(contact, status);
		} else {
			readLastModified(contact, user);
		}

		setContactStatus(contact, Status.ONLINE);
		return contact;
	}

	private void readLastModified(TwitterContact contact, JSONObject json)
			throws JSONException {
		String created_at = json.getString("created_at");
		Date lastUpdate;
		try {
			// A failed parse is rethrown as JSONException so callers handle bad dates and bad JSON
			// alike.
			lastUpdate = TWITTER_FORMAT.parse(created_at);
		} catch (ParseException e) {
			throw new JSONException("Unable to parse date: " + created_at);
		}
		contact.setLastModified(lastUpdate);
	}

	private void readUpdate(JSONObject json) throws JSONException {
		JSONObject user = json.getJSONObject("user");
		String uid = user.getString("screen_name");
		TwitterContact contact = getContactByUid(uid);
		// the local user's own tweets come too, and name no contact
		if (contact == null) {
			return;
		}

		// Refreshes the update time from the tweet itself, then the display name from its user
		// object.
		readLastModified(contact, json);

		onUpdateContact(user.getString("name"), uid, null);
	}

	private void writeUserInfoRequest() throws IOException, TwitterException,
			JSONException {
		ConnHandler handler = new ConnHandler() {
			@Override
			public void process(String line) {
				// Each response line is parsed as a JSON array of user objects, and each one is
				// read as a contact.
				JSONArray users = toJSONArray(line);
				try {
					for (int i = 0; i < users.length(); ++i) {
						readContact(users.getJSONObject(i));
					}
				} catch (JSONException e) {
					Log.e("Twitter", e.getLocalizedMessage());
					throw new RuntimeException(e);
				}
			}
		};

		HttpURLConnection connection = openConnection(
				"https://api.twitter.com/1/statuses/friends.json", "GET");

		handleConn(connection, handler);
	}

	private JSONObject toJSONObject(String line) {
		try {
			// Wraps the checked JSONException so process bodies can call this without declaring
			// it.
			return new JSONObject(line);
		} catch (JSONException e) {
			throw new RuntimeException("Error converting line '" + line
					+ "' to JSON object", e);
		}
	}

	private JSONArray toJSONArray(String line) {
		try {
			return new JSONArray(line);
		} catch (JSONException e) {
			throw new RuntimeException("Error converting line '" + line
					+ "' to JSON array", e);
		}
	}

	/**
	 * Inner (non-static) so every constructor can resolve message keys through the enclosing
	 * account's stringProvider.
	 */
	public class TwitterException extends ImException {

		private static final long serialVersionUID = -6199123836489990474L;

		public TwitterException(String messageKey) {
			super(stringProvider, messageKey);
		}

		public TwitterException(String messageKey, Object... params) {
			super(stringProvider, messageKey, params);
		}

		public TwitterException(Throwable cause, String messageKey) {
			super(cause, stringProvider, messageKey);
		}

		public TwitterException(Throwable cause, String messageKey, Object... params) {
			super(cause, stringProvider, messageKey, params);
		}
	}

	/**
	 * Shared by addContact; it expects one user object per line.
	 */
	private ConnHandler contactHandler = new ConnHandler() {
		@Override
		public void process(String line) {
			try {
				readContact(toJSONObject(line));
			} catch (JSONException e) {
				throw new RuntimeException("Error reading contact", e);
			}
		}
	};

}
