package stubs;

/*
 * Stands in for Twitter as TwitterAccount uses it: the OAuth 1.0a endpoints and the REST API v1 at
 * https://api.twitter.com (127.0.0.1:443) and the user stream at
 * https://userstream.twitter.com/2/user.json (127.0.0.2:443, see stubs/hosts; one self-signed
 * certificate for both names, made with keytool into target/; the stream is sent without chunks and
 * ends when either side closes the connection). Every request must carry an HMAC-SHA1 signature of
 * the one consumer given to the constructor and, past the request token, of the user's token. Users,
 * follows, tokens and open streams are kept in memory; streams get direct messages, follow events and
 * tweets as they happen. Each JSON value goes out on one line.
 */

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class TwitterServer {

	private static final String KEYSTORE = "target/twitter-stub-tls.p12";
	private static final String STORE_PASS = "changeit";

	private final String consumerKey;
	private final String consumerSecret;
	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, Token> tokens = new HashMap<String, Token>();
	private final SecureRandom random = new SecureRandom();
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
	private ExecutorService pool;
	private HttpsServer api;
	private SSLServerSocket stream;
	private SSLContext sslContext;
	private long lastId;

	private static class User {
		String screenName, name, password;
		Date created = new Date();
		Set<User> following = new LinkedHashSet<User>();
		List<Socket> streams = new ArrayList<Socket>();
	}

	private static class Token {
		String key, secret, callback, verifier;
		User user;
		boolean access;
	}

	public TwitterServer(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	public synchronized void addUser(String screenName, String name, String password) {
		User u = new User();
		u.screenName = screenName;
		u.name = name;
		u.password = password;
		users.put(screenName.toLowerCase(), u);
	}

	public synchronized void follow(String who, String whom) {
		users.get(who.toLowerCase()).following.add(users.get(whom.toLowerCase()));
	}

	/** The user tweets: the status goes to his own stream and to those of his followers. */
	public synchronized void tweet(String screenName, String text) throws JSONException {
		User me = users.get(screenName.toLowerCase());
		JSONObject status = new JSONObject().put("id", ++lastId).put("text", text)
				.put("created_at", dateFormat.format(new Date())).put("user", userJson(me, null));
		for (User u : users.values()) {
			if (u == me || u.following.contains(me)) {
				push(status, u, u);
			}
		}
	}

	/** The user takes back the access of every token issued to him. */
	public synchronized void revoke(String screenName) {
		User u = users.get(screenName.toLowerCase());
		for (Token t : new ArrayList<Token>(tokens.values())) {
			if (t.user == u) {
				tokens.remove(t.key);
			}
		}
	}

	/** Waits up to 10 s until the user has an open stream. */
	public synchronized boolean waitStream(String screenName) throws InterruptedException {
		User u = users.get(screenName.toLowerCase());
		long end = System.currentTimeMillis() + 10000;
		while (u.streams.isEmpty() && System.currentTimeMillis() < end) {
			wait(100);
		}
		return !u.streams.isEmpty();
	}

	public SSLContext getSslContext() {
		return sslContext;
	}

	public void start() throws Exception {
		sslContext = loadSslContext(KEYSTORE, "api.twitter.com", "dns:api.twitter.com,dns:userstream.twitter.com");
		pool = Executors.newCachedThreadPool();
		api = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		api.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		api.setExecutor(pool);
		api.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				try {
					serveApi(x);
				} catch (JSONException e) {
					throw new IOException(e);
				} finally {
					x.close();
				}
			}
		});
		stream = (SSLServerSocket) sslContext.getServerSocketFactory().createServerSocket(443, 50,
				InetAddress.getByName("127.0.0.2"));
		pool.execute(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket s = stream.accept();
						pool.execute(new Runnable() {
							public void run() {
								serveStream(s);
							}
						});
					}
				} catch (IOException e) {
					// the server stops
				}
			}
		});
		api.start();
	}

	public synchronized void stop() throws IOException {
		api.stop(0);
		stream.close();
		for (User u : users.values()) {
			for (Socket s : u.streams) {
				s.close();
			}
		}
		pool.shutdownNow();
	}

	private void serveApi(HttpExchange x) throws IOException, JSONException {
		String path = x.getRequestURI().getPath();
		Map<String, String> params = params(x);
		String out;
		synchronized (this) {
			if (path.equals("/oauth/authorize")) {
				authorize(x, params);
				return;
			}
			String auth = x.getRequestHeaders().getFirst("Authorization");
			String key = checkSignature(x.getRequestMethod(), "https://" + x.getRequestHeaders().getFirst("Host"),
					path, auth, params);
			Token t = key == null ? null : tokens.get(key);
			if (path.equals("/oauth/request_token") && key != null) {
				Token rt = newToken(null, false);
				rt.callback = oauth(auth).get("oauth_callback");
				out = "oauth_token=" + rt.key + "&oauth_token_secret=" + rt.secret + "&oauth_callback_confirmed=true";
			} else if (path.equals("/oauth/access_token") && t != null && !t.access && t.user != null
					&& t.verifier.equals(oauth(auth).get("oauth_verifier"))) {
				tokens.remove(t.key);
				Token at = newToken(t.user, true);
				out = "oauth_token=" + at.key + "&oauth_token_secret=" + at.secret + "&screen_name=" + t.user.screenName;
			} else if (t == null || !t.access) {
				send(x, 401, "{\"error\":\"Could not authenticate you.\"}");
				return;
			} else {
				out = serveUser(t.user, x.getRequestMethod() + " " + path, params);
			}
		}
		if (out == null) {
			send(x, 404, "{\"error\":\"Not found\"}");
		} else {
			send(x, 200, out);
		}
	}

	private String serveUser(User me, String call, Map<String, String> params) throws JSONException {
		User other = params.get("screen_name") == null ? null : users.get(params.get("screen_name").toLowerCase());
		if (call.equals("GET /1/account/verify_credentials.json")) {
			return userJson(me, me).toString();
		} else if (call.equals("GET /1/statuses/friends.json")) {
			JSONArray a = new JSONArray();
			for (User u : me.following) {
				a.put(userJson(u, me));
			}
			return a.toString();
		} else if (other == null) {
			return null;
		} else if (call.equals("POST /1/direct_messages/new.json")) {
			JSONObject dm = new JSONObject().put("id", ++lastId).put("text", params.get("text"))
					.put("created_at", dateFormat.format(new Date()))
					.put("sender", userJson(me, other)).put("recipient", userJson(other, me));
			push(new JSONObject().put("direct_message", dm), me, other);
			return dm.toString();
		} else if (call.equals("POST /1/friendships/create.json")) {
			if (me.following.add(other)) {
				push(new JSONObject().put("event", "follow").put("created_at", dateFormat.format(new Date()))
						.put("source", userJson(me, null)).put("target", userJson(other, null)), me, other);
			}
			return userJson(other, me).toString();
		} else if (call.equals("POST /1/friendships/destroy.json")) {
			me.following.remove(other);
			return userJson(other, me).toString();
		}
		return null;
	}

	/** The browser's sign-in: a form, then with the user's name and password a redirect to the callback. */
	private void authorize(HttpExchange x, Map<String, String> params) throws IOException {
		Token rt = tokens.get(params.get("oauth_token"));
		if (rt == null || rt.access) {
			send(x, 401, "Invalid request token");
			return;
		}
		User u = params.get("screen_name") == null ? null : users.get(params.get("screen_name").toLowerCase());
		if (u != null && u.password.equals(params.get("password"))) {
			rt.user = u;
			rt.verifier = newKey();
			x.getResponseHeaders().set("Location", rt.callback + (rt.callback.contains("?") ? "&" : "?")
					+ "oauth_token=" + rt.key + "&oauth_verifier=" + rt.verifier);
			send(x, 302, "");
		} else {
			send(x, 200, "<html><body><form method=\"POST\" action=\"/oauth/authorize\">"
					+ "<input type=\"hidden\" name=\"oauth_token\" value=\"" + rt.key + "\">"
					+ "<input name=\"screen_name\"><input type=\"password\" name=\"password\">"
					+ "<input type=\"submit\" value=\"Authorize app\"></form></body></html>");
		}
	}

	/** A user stream: the request, then one line for each event until the connection closes. */
	private void serveStream(Socket s) {
		User me = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			String[] request = in.readLine().split(" ");
			Map<String, String> headers = new HashMap<String, String>();
			for (String h; (h = in.readLine()) != null && h.length() > 0;) {
				headers.put(h.substring(0, h.indexOf(':')).toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
			}
			URI uri = new URI(request[1]);
			OutputStream out = s.getOutputStream();
			synchronized (this) {
				Token t = tokens.get(checkSignature(request[0], "https://" + headers.get("host"), uri.getPath(),
						headers.get("authorization"), form(uri.getRawQuery())));
				if (!uri.getPath().equals("/2/user.json") || t == null || !t.access) {
					out.write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
							.getBytes("UTF-8"));
					return;
				}
				me = t.user;
				// After these headers only events are written: no friends list comes first, unlike
				// Twitter's user stream, which opens with a preamble listing the user's friends,
				// and no keep-alive blank lines follow while nothing happens.
				out.write("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nConnection: close\r\n\r\n"
						.getBytes("UTF-8"));
				out.flush();
				me.streams.add(s);
				notifyAll();
			}
			while (in.read() != -1) {
				// the client sends nothing more; this waits for it to close
			}
		} catch (Exception e) {
			// the connection is gone
		} finally {
			synchronized (this) {
				if (me != null) {
					me.streams.remove(s);
				}
			}
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** Writes the event to the open streams of both users; called under the server's lock. */
	private void push(JSONObject event, User a, User b) {
		Set<Socket> to = new LinkedHashSet<Socket>(a.streams);
		to.addAll(b.streams);
		for (Socket s : to) {
			try {
				s.getOutputStream().write((event.toString() + "\r\n").getBytes("UTF-8"));
				s.getOutputStream().flush();
			} catch (IOException e) {
				// its reader sees the close and drops it
			}
		}
	}

	private JSONObject userJson(User u, User viewer) throws JSONException {
		return new JSONObject().put("screen_name", u.screenName).put("name", u.name)
				.put("following", viewer != null && viewer.following.contains(u))
				.put("created_at", dateFormat.format(u.created));
	}

	/** Returns the key of the token the request is signed with ("" for none), or null if the signature fails. */
	private String checkSignature(String method, String origin, String path, String auth, Map<String, String> params) {
		Map<String, String> oauth = oauth(auth);
		String token = oauth.containsKey("oauth_token") ? oauth.get("oauth_token") : "";
		Token t = tokens.get(token);
		// Only the consumer key, the signature method, the token and the signature itself are
		// checked; oauth_timestamp and oauth_nonce are signed but never compared, unlike Twitter,
		// which rejects a request whose timestamp is too far from its clock.
		if (!consumerKey.equals(oauth.get("oauth_consumer_key"))
				|| !"HMAC-SHA1".equals(oauth.get("oauth_signature_method")) || (t == null && token.length() > 0)) {
			return null;
		}
		Map<String, String> signed = new HashMap<String, String>(params);
		signed.putAll(oauth);
		signed.remove("oauth_signature");
		signed.remove("realm");
		Map<String, String> sorted = new TreeMap<String, String>();
		for (Map.Entry<String, String> e : signed.entrySet()) {
			sorted.put(enc(e.getKey()), enc(e.getValue()));
		}
		StringBuilder norm = new StringBuilder();
		for (Map.Entry<String, String> e : sorted.entrySet()) {
			norm.append(norm.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
		}
		String base = method + "&" + enc(origin.toLowerCase().replaceFirst(":(80|443)$", "") + path) + "&"
				+ enc(norm.toString());
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((enc(consumerSecret) + "&" + enc(t == null ? "" : t.secret)).getBytes("UTF-8"),
					"HmacSHA1"));
			String sig = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8")));
			return sig.equals(oauth.get("oauth_signature")) ? token : null;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Map<String, String> oauth(String header) {
		Map<String, String> m = new HashMap<String, String>();
		if (header != null && header.startsWith("OAuth ")) {
			for (String part : header.substring(6).split(",")) {
				String[] kv = part.trim().split("=", 2);
				m.put(dec(kv[0]), dec(kv[1].replace("\"", "")));
			}
		}
		return m;
	}

	private static Map<String, String> params(HttpExchange x) throws IOException {
		String form = x.getRequestURI().getRawQuery();
		String type = x.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			Scanner s = new Scanner(x.getRequestBody(), "UTF-8").useDelimiter("\\A");
			form = (form == null ? "" : form + "&") + (s.hasNext() ? s.next() : "");
		}
		return form(form);
	}

	private static Map<String, String> form(String form) {
		Map<String, String> m = new HashMap<String, String>();
		if (form != null) {
			for (String pair : form.split("&")) {
				if (pair.length() > 0) {
					String[] kv = pair.split("=", 2);
					m.put(dec(kv[0]), kv.length > 1 ? dec(kv[1]) : "");
				}
			}
		}
		return m;
	}

	private Token newToken(User user, boolean access) {
		Token t = new Token();
		t.key = newKey();
		t.secret = newKey();
		t.user = user;
		t.access = access;
		tokens.put(t.key, t);
		return t;
	}

	private String newKey() {
		return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
	}

	private static void send(HttpExchange x, int code, String body) throws IOException {
		byte[] b = (body.length() == 0 ? "" : body + "\r\n").getBytes("UTF-8");
		x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		x.getResponseBody().write(b);
	}

	private static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** A server's key and self-signed certificate for the names given, made once by keytool into the keystore. */
	static SSLContext loadSslContext(String keystore, String cn, String san) throws Exception {
		File f = new File(keystore);
		if (!f.exists()) {
			f.getAbsoluteFile().getParentFile().mkdirs();
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=" + cn, "-ext", "SAN=" + san,
					"-storetype", "PKCS12", "-keystore", f.getPath(), "-storepass", STORE_PASS,
					"-keypass", STORE_PASS).inheritIO().start();
			p.waitFor();
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(f);
		try {
			ks.load(in, STORE_PASS.toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, STORE_PASS.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext c = SSLContext.getInstance("TLS");
		c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return c;
	}
}
