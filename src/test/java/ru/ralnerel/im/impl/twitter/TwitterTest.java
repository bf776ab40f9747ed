/*
 * Drives the Twitter account type of the IM layer against a local TwitterServer stub over HTTPS.
 * Each test adds an account through a Harness and sets it online. The AuthCallback queues the
 * authorise URL, and authorize() plays the browser to get the verifier that onPinCode receives.
 * setUp registers three users and points the default HTTPS socket factory at the stub before any
 * account connects. Assertions wait on event strings the Harness records and on account state 3,
 * the state signIn waits for after the verifier.
 */
package ru.ralnerel.im.impl.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.net.Uri;

import ru.ralnerel.im.AccountConfig;
import ru.ralnerel.im.ImException;
import ru.ralnerel.im.impl.Harness;
import ru.ralnerel.im.impl.HttpAccount;
import ru.ralnerel.im.model.Status;
import ru.ralnerel.im.services.Account;
import ru.ralnerel.im.services.AuthCallback;
import stubs.TwitterServer;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
	/**
	 * Holds the users, follows, tweets and revocations that each test sets up, and signs with this
	 * key and secret.
	 */
	private final TwitterServer server = new TwitterServer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
	/**
	 * requestPin fills this queue and authorize() drains it, waiting up to ten seconds. It stays
	 * empty when an account signs in with stored tokens.
	 */
	private final BlockingQueue<String> authUrls = new LinkedBlockingQueue<String>();
	private final Harness h = messenger();

	/** A start of the IM layer, as QipService makes it, with MainActivity's part as the auth callback. */
	private Harness messenger() {
		Harness m = new Harness() {
			public String getString(String name) {
				// Follow request and reply strings get a format that names the resource, so events
				// read "ALICE follows you (twitter_follow_request)" and the two can be told apart.
				// Other names use the Harness text.
				return name.startsWith("twitter_follow_re") ? "%s follows you (" + name + ")" : super.getString(name);
			}
		};
		try {
			m.im.register("twitter", TwitterAccount.class, new Status[] { Status.ONLINE, Status.OFFLINE }, "Twitter", "");
		} catch (ImException e) {
			// A field initialiser of a class with only the default constructor cannot throw a
			// checked exception, so the ImException is wrapped.
			throw new RuntimeException(e);
		}
		// MainActivity opens the authorise URL in a browser, which comes back to qip://mainactivity/
		m.im.setAuthCallback(new AuthCallback() {
			public void requestPin(String authUrl) {
				authUrls.add(authUrl);
			}

			public String getCallbackUrl() {
				// authorize() asserts that the stub redirects to this exact prefix.
				return "qip://mainactivity/";
			}
		});
		return m;
	}

	@Before
	public void setUp() throws Exception {
		for (String user : new String[] { "alice", "bob", "carol" }) {
			// Each user gets the upper-cased login as screen name (bob shows as "BOB") and the
			// password "pw" that authorize() posts.
			server.addUser(user, user.toUpperCase(), "pw");
		}
		server.start();
		// Every HttpsURLConnection made afterwards uses the stub's SSL context, including the
		// accounts' own connections.
		HttpsURLConnection.setDefaultSSLSocketFactory(server.getSslContext().getSocketFactory());
	}

	@After
	public void tearDown() throws Exception {
		// Takes the main harness's accounts offline while the server is still up.
		h.im.setStatus(Status.OFFLINE);
		server.stop();
	}

	/**
	 * Builds a fresh config on each call, so the same login can be added to different harnesses.
	 */
	private static Account<?, ?, ?> add(Harness m, String login) throws ImException {
		AccountConfig cfg = new AccountConfig();
		cfg.setProtocol(m.im.getProtocol("twitter"));
		cfg.setLogin(login);
		return m.im.addAccount(cfg);
	}

	/** The browser: the user signs in on the authorise page, which redirects to the app's callback. */
	private String authorize(String user) throws Exception {
		String url = authUrls.poll(10, TimeUnit.SECONDS);
		assertTrue(url, url.startsWith("https://api.twitter.com/oauth/authorize?oauth_token="));
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		// Writing a body makes the request a POST. getHeaderField then sends it and reads the
		// response.
		c.getOutputStream().write(("screen_name=" + user + "&password=pw").getBytes("UTF-8"));
		String callback = c.getHeaderField("Location");
		assertTrue(callback, callback.startsWith("qip://mainactivity/?"));
		// The verifier is the query parameter that onPinCode needs to finish the sign-in.
		return Uri.parse(callback).getQueryParameter("oauth_verifier");
	}

	/**
	 * Runs the whole sign-in: add, go online, browser step, verifier, state 3, and then the stub
	 * confirms that the user's stream is open.
	 */
	private Account<?, ?, ?> signIn(String login) throws Exception {
		Account<?, ?, ?> a = add(h, login);
		a.setStatus(Status.ONLINE);
		a.onPinCode(authorize(login));
		awaitState(a, 3);
		assertTrue(server.waitStream(login));
		return a;
	}

	private static void awaitState(final Account<?, ?, ?> a, final int state) throws Exception {
		Harness.await(new Callable<Boolean>() {
			public Boolean call() {
				// Harness.await polls this condition until it holds.
				return a.getAccountState() == state;
			}
		});
	}

	@Test
	public void firstSignInTakesTheVerifierLaterOnesTheStoredTokensUntilRevoked() throws Exception {
		Account<?, ?, ?> a = add(h, "alice");
		a.setStatus(Status.ONLINE);
		String verifier = authorize("alice");
		// The verifier is held back until the harness records this event for the first session.
		h.awaitEvent("alice session 0");
		a.onPinCode(verifier);
		awaitState(a, 3);
		assertNotNull(h.prefs.get("twitter_user_token_alice"));
		assertNotNull(h.prefs.get("twitter_user_secret_alice"));
		a.setStatus(Status.OFFLINE);

		// A fresh harness with copied prefs stands for a later start that has the stored tokens.
		Harness later = messenger();
		later.prefs.putAll(h.prefs);
		Account<?, ?, ?> b = add(later, "alice");
		b.setStatus(Status.ONLINE);
		awaitState(b, 3);
		// No authorise URL was queued, so the sign-in used the tokens without the browser.
		assertTrue(authUrls.isEmpty());
		b.setStatus(Status.OFFLINE);

		server.revoke("alice");
		Harness revoked = messenger();
		revoked.prefs.putAll(h.prefs);
		add(revoked, "alice").setStatus(Status.ONLINE);
		// Once revoked, the stored tokens fail with an auth error, and both prefs entries are
		// removed.
		revoked.awaitEvent("alice error error_auth_failed");
		assertNull(revoked.prefs.get("twitter_user_token_alice"));
		assertNull(revoked.prefs.get("twitter_user_secret_alice"));
	}

	@Test
	public void friendsArriveAsContacts() throws Exception {
		server.follow("alice", "bob");
		server.follow("alice", "carol");
		Account<?, ?, ?> a = signIn("alice");
		assertTrue(h.events.containsAll(Arrays.asList("alice contact+ bob", "alice status bob ONLINE",
				"alice contact+ carol", "alice status carol ONLINE")));
		assertEquals(2, a.getContactList().size());
		assertEquals("BOB", a.getContactByUid("bob").getScreenName());
		// Friends arrive already authorised, and each one shows ONLINE.
		assertFalse(a.getContactByUid("carol").isWaitingForAuth());
	}

	@Test
	public void tweetsOfTheUserAndOfFriendsArriveThroughTheStream() throws Exception {
		server.follow("alice", "bob");
		Account<?, ?, ?> a = signIn("alice");
		server.tweet("alice", "my own");
		server.tweet("bob", "hello");
		h.awaitEvent("alice contact~ bob");
		// Stream traffic leaves the account signed in.
		assertEquals(3, a.getAccountState());
	}

	@Test
	public void directMessageGoesOverTheApiAndArrivesThroughTheStream() throws Exception {
		Account<?, ?, ?> a = signIn("alice");
		signIn("bob");
		char[] tooLong = new char[141];
		Arrays.fill(tooLong, 'x');
		try {
			a.sendMessage("bob", new String(tooLong));
			fail();
		} catch (ImException e) {
			// A 141-character text is refused with this constant as the exception message.
			assertEquals(TwitterAccount.ERROR_TEXT_TOO_LONG, e.getMessage());
		}
		// The ampersand must come through both the API request and the stream unchanged.
		a.sendMessage("bob", "hi bob & all");
		h.awaitEvent("bob received alice hi bob & all");
		assertTrue(h.events.contains("alice sent bob hi bob & all"));
		// The sender's own message coming back on its stream is not reported to it as received.
		assertFalse(h.events.contains("alice received alice hi bob & all"));
		a.sendMessage("nobody", "hi");
		// An unknown recipient is reported as an error event, not as an exception from
		// sendMessage.
		h.awaitEvent("alice error error_on_message");
		// each request's connection is closed when it is done; only the stream's stays open
		final Field open = HttpAccount.class.getDeclaredField("connectionList");
		open.setAccessible(true);
		final List<?> conns = (List<?>) open.get(a);
		Harness.await(new Callable<Boolean>() {
			public Boolean call() {
				return conns.size() == 1;
			}
		});
	}

	@Test
	public void followArrivesAsAuthRequestGrantingFollowsBackAndUnfollowRemoves() throws Exception {
		Account<?, ?, ?> a = signIn("alice");
		Account<?, ?, ?> b = signIn("bob");
		// Adding a contact follows bob. Bob receives the request as a message with the formatted
		// text, and alice stays outside his list until he grants it.
		a.addContact("bob", null);
		h.awaitEvent("alice contact+ bob");
		h.awaitEvent("bob received alice ALICE follows you (twitter_follow_request)");
		assertFalse(b.getContactByUid("alice").isInList());

		// Granting follows back: alice receives the reply text, and bob sees alice online and in
		// his list.
		b.sendAuthReply("alice", true);
		h.awaitEvent("alice received bob BOB follows you (twitter_follow_reply)");
		h.awaitEvent("bob status alice ONLINE");
		assertTrue(b.getContactByUid("alice").isInList());

		a.removeContact("bob");
		h.awaitEvent("alice contact- bob");
		assertNull(a.getContactByUid("bob"));
	}

	@Test
	public void removingTheAccountClearsItsTokens() throws Exception {
		Account<?, ?, ?> a = signIn("alice");
		// Removing the account drops it to state 0 and deletes both token prefs.
		h.im.removeAccount(a);
		assertEquals(0, a.getAccountState());
		assertNull(h.prefs.get("twitter_user_token_alice"));
		assertNull(h.prefs.get("twitter_user_secret_alice"));
	}
}
