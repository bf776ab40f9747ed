/*
 * Drives a first Twitter sign-in end to end against a local TwitterServer stub holding one user.
 * The account is added from the account dialog and set online, and the app is expected to open the
 * server's authorise page in a browser. The test then posts the user's credentials to that page
 * itself and reads the redirect, which it feeds to MainActivity as a new intent. It passes once
 * the account reaches state 3 and the user's token and secret are stored in the default
 * preferences.
 */
package ru.ralnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import ru.ralnerel.im.model.Status;
import ru.ralnerel.im.services.Account;
import ru.ralnerel.im.services.AccountManager;
import stubs.TwitterServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = { Start.RealParent.class, Start.RealActivityGroup.class,
		Start.RealTabActivity.class, Start.RealTabHost.class, Start.RealTabSpec.class, Start.NoSandbox.class, Start.RunningService.class })
public class TwitterSignInTest {

	@Test
	public void firstSignInOpensTheAuthorisePageAndTheCallbackBringsTheAccountOnline() throws Exception {
		TwitterServer server = new TwitterServer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
		server.addUser("alice", "ALICE", "pw");
		server.start();
		// Set before launch, so every HttpsURLConnection the app opens afterwards uses the stub
		// server's SSL context.
		HttpsURLConnection.setDefaultSSLSocketFactory(server.getSslContext().getSocketFactory());

		MainActivity main = Start.launch();
		AccountManager im = ((QipTabActivity) main.getCurrentActivity()).getIm();
		try {
			signIn(main, im);
		} finally {
			im.setStatus(Status.OFFLINE);
			server.stop();
		}
	}

	private static void signIn(MainActivity main, AccountManager im) throws Exception {
		// a Twitter account from the account dialog needs no password
		Start.enter(ShadowDialog.getLatestDialog(), "twitter", "alice", "");
		// The newly added account is the only one, hence index 0.
		Account<?, ?, ?> account = im.getAvailableAccounts(false)[0];
		account.setStatus(Status.ONLINE);

		// MainActivity opens the authorise page in the browser
		Intent view = null;
		// Polls up to 200 times at 50 ms, about 10 s, idling the main looper each pass so posted
		// work runs. If no start is recorded, view stays null and the next line fails.
		for (int i = 0; view == null && i < 200; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			view = shadowOf(main.getApplication()).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// the user signs in there, and the page redirects to the app's callback
		HttpURLConnection page = (HttpURLConnection) new URL(view.getData().toString()).openConnection();
		// The redirect must not be followed: its Location header is the callback URI the test
		// needs, not a page to fetch.
		page.setInstanceFollowRedirects(false);
		page.setDoOutput(true);
		page.getOutputStream().write("screen_name=alice&password=pw".getBytes("UTF-8"));
		String callback = page.getHeaderField("Location");
		assertTrue(callback, callback.startsWith("qip://mainactivity/?"));

		// which Android hands to the running singleTask MainActivity
		Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(callback));
		// Delivered through onNewIntent on the running activity rather than by starting a new one.
		ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(main, back);
		// Waits, up to about 10 s, for the state the account reaches after the callback completes
		// the sign-in.
		for (int i = 0; account.getAccountState() != 3 && i < 200; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(3, account.getAccountState());
		assertNotNull(PreferenceManager.getDefaultSharedPreferences(main).getString("twitter_user_token_alice", null));
		assertNotNull(PreferenceManager.getDefaultSharedPreferences(main).getString("twitter_user_secret_alice", null));
	}
}
