/*
 * Tests VK and Facebook accounts that sign in on a local HTTPS web stub to get a token and a
 * display name, then chat on the prosody server that the setup script prepares. Before each test
 * the cookie files are deleted and a fresh web stub and Harness are built; after it the accounts
 * go offline and the stub stops. restart() imitates a new start of the program by passing the same
 * config object to a fresh InstantMessenger, so any token, password or name kept in it carries
 * over.
 */
package ru.ralnerel.im.fake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Date;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.ralnerel.im.AccountConfig;
import ru.ralnerel.im.impl.Harness;
import ru.ralnerel.im.impl.jabber.JabberAccount;
import ru.ralnerel.im.model.Status;
import ru.ralnerel.im.services.Account;
import stubs.WebServer;

/**
 * VK and Facebook accounts: the web login for a token (WebServer), then chat on prosody (VK's
 * vk.com host, Facebook's chat.facebook.com host with the X-FACEBOOK-PLATFORM check).
 */
@RunWith(RobolectricTestRunner.class)
public class FakeUserTest {
	/**
	 * The app's files folder, where files named with the _cookies_ prefix keep the web session.
	 */
	private static final File COOKIES = new File("/data/data/ru.ralnerel/files");
	private Harness h;
	private WebServer web;

	@BeforeClass
	public static void chatServer() throws Exception {
		// A trust store given on the command line is kept; otherwise the one under the prosody run
		// folder is used, and its path is passed to the setup script, which has to exit with 0.
		String store = System.getProperty("javax.net.ssl.trustStore");
		if (store == null)
			System.setProperty("javax.net.ssl.trustStore", store = "stubs/prosody/run/truststore.jks");
		assertEquals(0, new ProcessBuilder("stubs/prosody/setup.sh", store).inheritIO().start().waitFor());
	}

	@Before
	public void setUp() throws Exception {
		COOKIES.mkdirs();
		// Deleting the cookie files means that no web session from an earlier test or run is
		// reused.
		for (File f : COOKIES.listFiles())
			if (f.getName().startsWith("_cookies_"))
				f.delete();
		startWeb();
		startIm();
	}

	private void startIm() throws Exception {
		h = new Harness();
		// Both networks run on JabberAccount; Facebook also offers an away status.
		h.im.register("vkontakte", JabberAccount.class, new Status[] { Status.ONLINE, Status.OFFLINE }, "VK", "");
		h.im.register("facebook", JabberAccount.class, new Status[] { Status.ONLINE, Status.AWAY, Status.OFFLINE },
				"Facebook", "");
	}

	/** The account goes offline and its config, as kept, comes back in a new start of the program. */
	private Account<?, ?, ?> restart(Account<?, ?, ?> a) throws Exception {
		// The account goes offline first, and startIm() then replaces h with a fresh one.
		a.setStatus(Status.OFFLINE);
		startIm();
		return h.im.addAccount(a.getConfig());
	}

	private void startWeb() throws Exception {
		// Each call builds a new stub with the same four users, so a token issued by an earlier
		// stub is not one it issued.
		web = new WebServer(new File("stubs/prosody/run/facebook-tokens"));
		web.addUser("vk", "alice@vk.com", "secret", "1", "Alice", "Smith");
		web.addUser("vk", "bob@vk.com", "secret", "2", "Bob", "Jones");
		web.addUser("facebook", "ann@mail.test", "pw1", "1001", "Ann", "Lee");
		web.addUser("facebook", "ben@mail.test", "pw2", "1002", "Ben", "Fox");
		web.start();
		// HttpsURLConnection uses the stub's SSL context from now on.
		HttpsURLConnection.setDefaultSSLSocketFactory(web.getSslContext().getSocketFactory());
	}

	@After
	public void tearDown() {
		// Takes every account of the current harness offline before the stub stops.
		h.im.setStatus(Status.OFFLINE);
		web.stop();
	}

	private Account<?, ?, ?> add(String network, String login, String password) throws Exception {
		AccountConfig cfg = new AccountConfig();
		cfg.setProtocol(h.im.getProtocol(network));
		cfg.setLogin(login);
		cfg.setPassword(password);
		return h.im.addAccount(cfg);
	}

	private static void online(final Account<?, ?, ?> a) throws Exception {
		a.setStatus(Status.ONLINE);
		// Harness.await throws an AssertionError if state 3 is not reached within ten seconds.
		Harness.await(new Callable<Boolean>() {
			public Boolean call() {
				return a.getAccountState() == 3;
			}
		});
	}

	@Test
	public void firstLoginGetsTokenAndNameOnTheWebThenChatsAndWrongPasswordIsRefused() throws Exception {
		Account<?, ?, ?> vk = add("vkontakte", "alice@vk.com", "secret");
		online(vk);
		// The token is hexadecimal followed by "&id1", the page id of alice.
		assertTrue(vk.getConfig().getExtraToken().matches("[0-9a-f]+&id1"));
		assertEquals("Alice Smith", vk.getConfig().getDisplayedUsername());
		// on chat as the page id, the only user VK's chat server knows
		assertEquals("id1@vk.com", vk.getLocalUser().getUid());
		Account<?, ?, ?> fb = add("facebook", "ann@mail.test", "pw1");
		online(fb);
		assertEquals("Ann Lee", fb.getConfig().getDisplayedUsername());
		assertEquals("1001@chat.facebook.com", fb.getLocalUser().getUid());

		add("facebook", "ben@mail.test", "wrong").setStatus(Status.ONLINE);
		// A wrong password ends in an error event rather than an exception.
		h.awaitEvent("ben@mail.test error error_auth_failed");
		add("vkontakte", "bob@vk.com", "wrong").setStatus(Status.ONLINE);
		h.awaitEvent("bob@vk.com error error_auth_failed");
	}

	@Test
	public void storedTokenIsReusedAndAStaleOneReplacedByANewWebLogin() throws Exception {
		Account<?, ?, ?> fb = add("facebook", "ann@mail.test", "pw1");
		online(fb);
		String token = fb.getConfig().getExtraToken();
		fb = restart(fb);
		online(fb);
		// After a restart the kept token is used again, unchanged.
		assertEquals(token, fb.getConfig().getExtraToken());

		web.stop();
		startWeb();
		fb = restart(fb);
		online(fb);
		// The new stub does not take the old token, so a new web login replaces it.
		assertFalse(token.equals(fb.getConfig().getExtraToken()));
	}

	@Test
	public void cookiesKeepTheWebSessionAcrossARestartOfTheAccount() throws Exception {
		Account<?, ?, ?> fb = add("facebook", "ann@mail.test", "pw1");
		online(fb);
		// The password no longer matches and the token is stale, so the second login can only
		// succeed on the web session held in the cookie files.
		fb.getConfig().setPassword("forgotten");
		fb.getConfig().setExtraToken("stale");
		fb = restart(fb);
		online(fb);
		assertFalse("stale".equals(fb.getConfig().getExtraToken()));
	}

	@Test
	public void sessionCookiesOutliveClearingTheExpiredOnes() {
		AccountConfig cfg = new AccountConfig();
		cfg.setProtocol(h.im.getProtocol("facebook"));
		cfg.setLogin("ann@mail.test");
		QipCookieStore store = new QipCookieStore(cfg);
		// A cookie with no expiry date is a session cookie.
		store.addCookie(new BasicClientCookie("datr", "1"));
		store.clearExpired(new Date());
		// clearExpired keeps it, so the store still holds that one cookie.
		assertEquals(1, store.getCookies().size());
	}

	@Test
	public void onlineContactsPresenceAndMessagesGoBothWays() throws Exception {
		Account<?, ?, ?> ann = add("facebook", "ann@mail.test", "pw1");
		Account<?, ?, ?> ben = add("facebook", "ben@mail.test", "pw2");
		online(ann);
		online(ben);
		// On Facebook's chat a contact is the page id at chat.facebook.com: 1002 is ben and 1001
		// is ann.
		ann.addContact("1002@chat.facebook.com", "Friends");
		h.awaitEvent("ann@mail.test contact+ 1002@chat.facebook.com");
		ann.sendAuthRequest("1002@chat.facebook.com");
		// ben hears ann's request as a new contact before he grants it.
		h.awaitEvent("ben@mail.test contact+ 1001@chat.facebook.com");
		ben.sendAuthReply("1001@chat.facebook.com", true);
		// The grant lets ann see ben's presence, and then messages go both ways.
		h.awaitEvent("ann@mail.test status 1002@chat.facebook.com ONLINE");
		ann.sendMessage("1002@chat.facebook.com", "hi Ben");
		h.awaitEvent("ben@mail.test received 1001@chat.facebook.com hi Ben");
		ben.sendMessage("1001@chat.facebook.com", "hi Ann");
		h.awaitEvent("ann@mail.test received 1002@chat.facebook.com hi Ann");
	}
}
