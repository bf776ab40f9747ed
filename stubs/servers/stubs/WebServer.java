package stubs;

/*
 * Stands in for the web sites the web-login accounts (im/fake) talk to: VK at http://vkontakte.ru,
 * https://login.vk.com and https://api.vkontakte.ru, Facebook at www., m. and graph.facebook.com,
 * over http (port 80) and https (port 443, one self-signed certificate for all six names, made once
 * by keytool into target/). Each site keeps its own users. Its login form checks the password and
 * sets a persistent session cookie; the OAuth dialog asks each user once per application and then
 * issues a token for that user; getProfiles and graph "me" answer for a token, with an error for an
 * unknown one. Facebook tokens are also written, with the chat user they stand for, to a file that
 * the chat server's X-FACEBOOK-PLATFORM check reads (stubs/prosody/mod_auth_facebook.lua).
 */

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class WebServer {
	private static final String KEYSTORE = "target/web-stub.p12";
	private static final String STORE_PASS = "changeit";
	private static final String SAN = "dns:vkontakte.ru,dns:login.vk.com,dns:api.vkontakte.ru,dns:www.facebook.com,"
			+ "dns:m.facebook.com,dns:graph.facebook.com";

	private final File chatTokens;
	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, User> sessions = new HashMap<String, User>();
	private final Map<String, User> tokens = new HashMap<String, User>();
	private final Set<String> forms = new HashSet<String>();
	private final SecureRandom random = new SecureRandom();
	private ExecutorService pool;
	private HttpServer http;
	private HttpsServer https;
	private SSLContext sslContext;

	private static class User {
		String site, login, password, id, first, last;
		Set<String> apps = new HashSet<String>();
	}

	/** chatTokens: the file listing the Facebook tokens this server has issued, and their chat users. */
	public WebServer(File chatTokens) {
		this.chatTokens = chatTokens;
	}

	/** site: "vk" or "facebook"; login: the e-mail typed into the login form. */
	public void addUser(String site, String login, String password, String id, String first, String last) {
		User u = new User();
		u.site = site;
		u.login = login;
		u.password = password;
		u.id = id;
		u.first = first;
		u.last = last;
		users.put(site + " " + login, u);
		if (site.equals("vk"))
			users.put("page id" + id, u);
	}

	public SSLContext getSslContext() {
		return sslContext;
	}

	public void start() throws Exception {
		chatTokens.delete();
		sslContext = TwitterServer.loadSslContext(KEYSTORE, "www.facebook.com", SAN);
		pool = Executors.newCachedThreadPool();
		HttpHandler handler = new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				try {
					serve(x);
				} catch (JSONException e) {
					throw new IOException(e);
				} finally {
					x.close();
				}
			}
		};
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		for (HttpServer s : new HttpServer[] { http, https }) {
			s.setExecutor(pool);
			s.createContext("/", handler);
			s.start();
		}
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
		pool.shutdownNow();
	}

	private synchronized void serve(HttpExchange x) throws IOException, JSONException {
		String host = x.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
		String path = x.getRequestURI().getPath();
		Map<String, String> q = params(x.getRequestURI().getRawQuery());
		if ("POST".equals(x.getRequestMethod()))
			q.putAll(params(new String(x.getRequestBody().readAllBytes(), "UTF-8")));
		Map<String, String> cookies = new HashMap<String, String>();
		String header = x.getRequestHeaders().getFirst("Cookie");
		for (String c : header == null ? new String[0] : header.split(";\\s*")) {
			if (c.indexOf('=') > 0)
				cookies.put(c.substring(0, c.indexOf('=')), c.substring(c.indexOf('=') + 1));
		}
		if (host.endsWith("vkontakte.ru") || host.equals("login.vk.com"))
			serveVk(x, host + path, q, sessions.get(cookies.get("remixsid")));
		else
			serveFacebook(x, host + path, q, sessions.get(cookies.get("xs")), cookies.containsKey("datr"));
	}

	private void serveVk(HttpExchange x, String page, Map<String, String> q, User me) throws IOException, JSONException {
		if (page.equals("vkontakte.ru/") || page.startsWith("vkontakte.ru/id")) {
			if (me == null)
				page(x, "<a href=\"/login.php\">Log in</a>");
			else if (page.equals("vkontakte.ru/"))
				redirect(x, "http://vkontakte.ru/id" + me.id);
			else
				page(x, "<h1>" + me.first + " " + me.last + "</h1>");
		} else if (page.equals("vkontakte.ru/login.php") && "slogin".equals(q.get("act")) && sessions.containsKey(q.get("s"))) {
			// the one-time login ticket from login.vk.com becomes the session cookie of vkontakte.ru
			User u = sessions.remove(q.get("s"));
			String sid = newSession(u);
			x.getResponseHeaders().add("Set-Cookie", cookie("remixsid", sid, ".vkontakte.ru", true));
			redirect(x, "http://vkontakte.ru/id" + u.id);
		} else if (page.equals("vkontakte.ru/login.php")) {
			page(x, ("1".equals(q.get("m")) ? "<p>Wrong login or password</p>" : "")
					+ "<form id=\"login\" method=\"POST\" action=\"https://login.vk.com/?act=login\">"
					+ "<input type=\"hidden\" name=\"act\" value=\"login\"/><input type=\"hidden\" name=\"ip_h\" value=\""
					+ newForm() + "\"/><input type=\"text\" name=\"email\"/><input type=\"password\" name=\"pass\"/>"
					+ "<input type=\"checkbox\" name=\"expire\" value=\"1\"/></form>");
		} else if (page.equals("login.vk.com/") && "login".equals(q.get("act"))) {
			User u = users.get("vk " + q.get("email"));
			if (forms.remove(q.get("ip_h")) && u != null && u.password.equals(q.get("pass")))
				redirect(x, "http://vkontakte.ru/login.php?act=slogin&s=" + newSession(u));
			else
				redirect(x, "http://vkontakte.ru/login.php?m=1");
		} else if (page.equals("api.vkontakte.ru/oauth/authorize")) {
			if (me == null)
				redirect(x, "http://vkontakte.ru/login.php");
			else if (me.apps.contains(q.get("client_id")))
				redirect(x, q.get("redirect_uri") + "#access_token=" + newToken(me) + "&expires_in=0&user_id=" + me.id);
			else
				page(x, "<p>Allow the application access to your page?</p><form method=\"POST\" action=\"/oauth/grant_access\">"
						+ hidden("hash", newForm()) + hidden("client_id", q.get("client_id"))
						+ hidden("redirect_uri", q.get("redirect_uri")) + "<input type=\"submit\" value=\"Allow\"/></form>");
		} else if (page.equals("api.vkontakte.ru/oauth/grant_access") && me != null && forms.remove(q.get("hash"))) {
			me.apps.add(q.get("client_id"));
			redirect(x, q.get("redirect_uri") + "#access_token=" + newToken(me) + "&expires_in=0&user_id=" + me.id);
		} else if (page.equals("api.vkontakte.ru/method/getProfiles")) {
			User owner = tokens.get(q.get("access_token"));
			User u = users.get("page " + q.get("uids"));
			if (owner == null || !owner.site.equals("vk"))
				json(x, 200, new JSONObject().put("error", new JSONObject().put("error_code", 5)
						.put("error_msg", "User authorization failed: invalid access_token.")));
			else if (u == null)
				json(x, 200, new JSONObject().put("error", new JSONObject().put("error_code", 113)
						.put("error_msg", "Invalid user id")));
			else
				json(x, 200, new JSONObject().put("response", new JSONArray().put(new JSONObject()
						.put("uid", Long.parseLong(u.id)).put("first_name", u.first).put("last_name", u.last))));
		} else {
			send(x, 404, "text/html", "<p>Not found</p>");
		}
	}

	private void serveFacebook(HttpExchange x, String page, Map<String, String> q, User me, boolean browser)
			throws IOException, JSONException {
		if (page.equals("www.facebook.com/login.php") && "POST".equals(x.getRequestMethod())) {
			User u = users.get("facebook " + q.get("email"));
			if (browser && forms.remove(q.get("lsd")) && u != null && u.password.equals(q.get("pass"))) {
				boolean persistent = "1".equals(q.get("persistent"));
				x.getResponseHeaders().add("Set-Cookie", cookie("c_user", u.id, ".facebook.com", persistent));
				x.getResponseHeaders().add("Set-Cookie", cookie("xs", newSession(u), ".facebook.com", persistent));
				redirect(x, "https://www.facebook.com/home.php");
			} else {
				loginForm(x, browser ? "<p>The password you entered is incorrect.</p>" : "<p>Cookies are required.</p>");
			}
		} else if (page.equals("www.facebook.com/login.php")) {
			loginForm(x, "");
		} else if (page.equals("www.facebook.com/settings") || page.equals("www.facebook.com/home.php")) {
			if (me == null)
				redirect(x, "https://www.facebook.com/login.php");
			else
				page(x, "<h1>" + me.first + " " + me.last + "</h1>");
		} else if (page.equals("www.facebook.com/dialog/oauth")) {
			if (me == null)
				redirect(x, "https://www.facebook.com/login.php");
			else if (me.apps.contains(q.get("client_id")))
				redirect(x, q.get("redirect_uri") + "#access_token=" + newToken(me) + "&expires_in=0");
			else
				page(x, "<form id=\"uiserver_form\" method=\"post\" action=\"/connect/uiserver.php\">"
						+ hidden("fb_dtsg", newForm()) + hidden("app_id", q.get("client_id"))
						+ hidden("redirect_uri", q.get("redirect_uri")) + hidden("scope", q.get("scope"))
						+ "<input type=\"submit\" name=\"__CONFIRM__\" value=\"Allow\"/>"
						+ "<input type=\"submit\" name=\"cancel_clicked\" value=\"Cancel\"/></form>");
		} else if (page.equals("m.facebook.com/connect/uiserver.php") && me != null && forms.remove(q.get("fb_dtsg"))) {
			if (q.containsKey("cancel_clicked")) {
				redirect(x, q.get("redirect_uri") + "#error=access_denied");
			} else {
				me.apps.add(q.get("app_id"));
				redirect(x, q.get("redirect_uri") + "#access_token=" + newToken(me) + "&expires_in=0");
			}
		} else if (page.equals("graph.facebook.com/me")) {
			User u = tokens.get(q.get("access_token"));
			if (u == null || !u.site.equals("facebook"))
				json(x, 400, new JSONObject().put("error", new JSONObject().put("message", "Invalid OAuth access token.")
						.put("type", "OAuthException")));
			else
				json(x, 200, new JSONObject().put("id", u.id).put("name", u.first + " " + u.last));
		} else {
			send(x, 404, "text/html", "<p>Not found</p>");
		}
	}

	private void loginForm(HttpExchange x, String message) throws IOException {
		// a browser check: the form's post must bring back this cookie
		x.getResponseHeaders().add("Set-Cookie", cookie("datr", newForm(), ".facebook.com", false));
		page(x, message + "<form id=\"login_form\" method=\"post\" action=\"https://www.facebook.com/login.php?login_attempt=1\">"
				+ hidden("lsd", newForm()) + "<input type=\"text\" name=\"email\"/><input type=\"password\" name=\"pass\"/>"
				+ "<input type=\"checkbox\" name=\"persistent\" value=\"1\"/><input type=\"submit\" value=\"Log In\"/></form>");
	}

	private String newForm() {
		String v = new BigInteger(64, random).toString(16);
		forms.add(v);
		return v;
	}

	private String newSession(User u) {
		String v = new BigInteger(128, random).toString(16);
		sessions.put(v, u);
		return v;
	}

	private String newToken(User u) throws IOException {
		String t = new BigInteger(160, random).toString(16);
		tokens.put(t, u);
		if (u.site.equals("facebook")) {
			chatTokens.getAbsoluteFile().getParentFile().mkdirs();
			FileWriter w = new FileWriter(chatTokens, true);
			try {
				w.write(t + " " + u.id + "\n");
			} finally {
				w.close();
			}
		}
		return t;
	}

	private static String cookie(String name, String value, String domain, boolean persistent) {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return name + "=" + value + "; path=/; domain=" + domain
				+ (persistent ? "; expires=" + f.format(new Date(System.currentTimeMillis() + 365L * 86400000L)) : "");
	}

	private static String hidden(String name, String value) {
		return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + (value == null ? "" : value) + "\"/>";
	}

	private static void redirect(HttpExchange x, String location) throws IOException {
		x.getResponseHeaders().add("Location", location);
		send(x, 302, "text/html", "");
	}

	private static void page(HttpExchange x, String body) throws IOException {
		send(x, 200, "text/html; charset=utf-8", "<html><body>" + body + "</body></html>");
	}

	private static void json(HttpExchange x, int code, JSONObject o) throws IOException {
		send(x, code, "application/json", o.toString());
	}

	private static void send(HttpExchange x, int code, String type, String body) throws IOException {
		byte[] b = body.getBytes("UTF-8");
		x.getResponseHeaders().add("Content-Type", type);
		x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		OutputStream out = x.getResponseBody();
		out.write(b);
		out.close();
	}

	private static Map<String, String> params(String s) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		for (String p : s == null ? new String[0] : s.split("&")) {
			int i = p.indexOf('=');
			if (i > 0)
				m.put(URLDecoder.decode(p.substring(0, i), "UTF-8"), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
		}
		return m;
	}

}
