/*
 * Stand-in for Smack's ServerTrustManager, whose served versions are package-private with another
 * constructor. Written for this project with only what SocketAccount calls: it checks the
 * server's chain against the JVM's default trust store and that the certificate names the host.
 */
package org.jivesoftware.smack;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

public class ServerTrustManager implements X509TrustManager {
	private final String host;
	private final X509TrustManager platform;

	public ServerTrustManager(String host) {
		this.host = host;
		try {
			TrustManagerFactory f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			f.init((KeyStore) null);
			X509TrustManager found = null;
			for (TrustManager tm : f.getTrustManagers()) {
				if (tm instanceof X509TrustManager)
					found = (X509TrustManager) tm;
			}
			platform = found;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		platform.checkClientTrusted(chain, authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		platform.checkServerTrusted(chain, authType);
		if (!names(chain[0], host.toLowerCase()))
			throw new CertificateException("Certificate does not name " + host);
	}

	public X509Certificate[] getAcceptedIssuers() {
		return platform.getAcceptedIssuers();
	}

	private static boolean names(X509Certificate cert, String host) throws CertificateParsingException {
		Collection<List<?>> alt = cert.getSubjectAlternativeNames();
		if (alt != null) {
			for (List<?> entry : alt) {
				if (((Integer) entry.get(0)) == 2 && matches(((String) entry.get(1)).toLowerCase(), host))
					return true;
			}
		}
		for (String part : cert.getSubjectX500Principal().getName(X500Principal.RFC2253).split(",")) {
			if (part.startsWith("CN=") && matches(part.substring(3).toLowerCase(), host))
				return true;
		}
		return false;
	}

	private static boolean matches(String name, String host) {
		if (name.startsWith("*."))
			return host.endsWith(name.substring(1)) && host.indexOf('.') == host.length() - name.length() + 1;
		return name.equals(host);
	}
}
