/*
 * Checks how SASL mechanisms build their auth elements and responses, and the DIGEST-MD5 client
 * response. PLAIN puts the credentials into its first auth element, while DIGEST-MD5 sends a bare
 * element and leaves the challenge to the account. The last test compares the digest generator
 * with the RFC 2831 example.
 */
package ru.ralnerel.im.impl.jabber.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.security.sasl.digest.DigestMd5;

import ru.ralnerel.im.AccountConfig;

@RunWith(RobolectricTestRunner.class)
public class AuthMechanismTest {
	@Test
	public void plainSendsTheSessionUserAndPasswordAtOnceAndDigestLeavesTheChallengeToTheAccount() {
		AccountConfig cfg = new AccountConfig();
		cfg.setLogin("alice@gmail.com");
		cfg.setPassword("secret");
		// the session's user id (VK's page id), not the login
		assertEquals("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>AGlkMQBzZWNyZXQ=</auth>",
				AuthMechanism.fromName("PLAIN", cfg).getAuthMarkup("id1"));
		AuthMechanism digest = AuthMechanism.fromName("DIGEST-MD5", cfg);
		// The argument plays no part in the markup.
		assertEquals("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='DIGEST-MD5'/>", digest.getAuthMarkup("alice"));
		// An empty challenge map yields null.
		assertNull(digest.getChallengeResponse(new HashMap<String, String>()));
	}

	/** The example of RFC 2831, 4. */
	@Test
	public void digestMd5ResponseMatchesTheRfcExample() throws Exception {
		String r = new String(DigestMd5.generateClientResponse("utf-8".getBytes(), true, "UTF-8", "chris",
				"elwood.innosoft.com", "OA6MG9tEQGm2hh".getBytes(), 1, "imap/elwood.innosoft.com", "auth",
				"secret".toCharArray(), "OA6MHXh6VqTrRk".getBytes(), null), "UTF-8");
		// Only the leading fields and the response with qop are checked, so whatever else follows
		// the response is not compared.
		assertTrue(r, r.startsWith("charset=utf-8,username=\"chris\",realm=\"elwood.innosoft.com\",nonce=\"OA6MG9tEQGm2hh\",nc=00000001,cnonce=\"OA6MHXh6VqTrRk\",digest-uri=\"imap/elwood.innosoft.com\""));
		assertTrue(r, r.contains(",response=d388dad90d4bbd760a152321f2143af7,qop=auth"));
	}
}
