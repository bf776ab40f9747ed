/*
 * Implements an XMPP client account on top of the socket account base class. It first finds the
 * server with a DNS SRV query, then connects and writes raw XML stanzas, while one reused SAX
 * parser feeds the server's stream to XmlStreamHandler, which is constructed with this account.
 * startSession learns the outcome of authentication, or a request to switch to TLS, through
 * exceptions thrown out of parse, and turns them into stream restarts or errors. Roster edits go
 * out as iq set requests whose ids are kept in actionMap, so the local contact list changes only
 * when readResult sees the matching server result.
 */
package ru.dorvonia.im.impl.jabber;

import biz.source_code.base64Coder.Base64Coder;

import com.sun.security.sasl.digest.DigestMd5;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import ru.dorvonia.dns.Header;
import ru.dorvonia.dns.Question;
import ru.dorvonia.dns.ResourceRecord;
import ru.dorvonia.dns.SrvRecord;
import ru.dorvonia.im.ImException;
import ru.dorvonia.im.PropertyProvider;
import ru.dorvonia.im.StringProvider;
import ru.dorvonia.im.impl.SocketAccount;
import ru.dorvonia.im.model.AuthMessage;
import ru.dorvonia.im.model.Status;
import ru.dorvonia.im.services.AccountLogger;
import ru.dorvonia.util.IoUtils;
import ru.dorvonia.util.NonCloseableStream;
import ru.dorvonia.util.SimpleIdGenerator;
import ru.dorvonia.util.StringUtils;

public class JabberAccount extends SocketAccount<JabberContact, JabberMessage, JabberGroup> {

	public static final String NS_JABBER_CLIENT = "jabber:client";
	public static final String NS_JABBER_IQ = "jabber:iq";
	public static final String NS_STREAM = "http://etherx.jabber.org/streams";

	public static final String NS_JABBER_IQ_ROSTER = "jabber:iq:roster";
	public static final String NS_JABBER_IQ_BROWSE = "jabber:iq:browse";
	public static final String NS_JABBER = "jabber";

	/**
	 * Inner, non-static class, so that every error message is looked up through the enclosing
	 * account's stringProvider by key; it can only be created from an account instance.
	 */
	public class JabberException extends ImException {

		private static final long serialVersionUID = 3831774118343766968L;

		public JabberException(String messageKey) {
			super(JabberAccount.this.stringProvider, messageKey);
		}

		public JabberException(Throwable cause, String messageKey) {
			super(cause, JabberAccount.this.stringProvider, messageKey);
		}

	}

	private static final char PATH_XMPP_SEPARATOR = '-';
	private static final char PATH_JABBER_SEPARATOR = ':';

	public static final String NS_XMPP = "urn:ietf:params:xml:ns:xmpp";

	/**
	 * Joined with '-', these give names such as "urn:ietf:params:xml:ns:xmpp-sasl", the form the
	 * stanzas written below put in xmlns.
	 */
	public static final String NS_XMPP_BIND = NS_XMPP + PATH_XMPP_SEPARATOR + "bind";
	public static final String NS_XMPP_SESSION = NS_XMPP + PATH_XMPP_SEPARATOR + "session";
	public static final String NS_XMPP_SASL = NS_XMPP + PATH_XMPP_SEPARATOR + "sasl";
	public static final String NS_XMPP_TLS = NS_XMPP + PATH_XMPP_SEPARATOR + "tls";
	/**
	 * Supplies the numeric part of iq ids, so every request written during the account's life gets
	 * a distinct "set_N" or "get_N" id.
	 */
	private final SimpleIdGenerator idGenerator = new SimpleIdGenerator();
	private final XmlStreamHandler xmlHandler;
	/**
	 * Status chosen by the caller of startSession, kept until writeInitialPresence announces it.
	 */
	private Status initial;
	private final SAXParser xmlParser;
	/**
	 * Pending roster requests keyed by their iq id; writeRosterAction adds entries and readResult
	 * removes them when the server answers.
	 */
	private Map<String, RosterAction> actionMap;

	public JabberAccount(PropertyProvider propertyProvider, StringProvider stringProvider, AccountLogger logger) {
		super(JabberContact.class, JabberMessage.class, JabberGroup.class, propertyProvider, stringProvider, logger);
		actionMap = new HashMap<>();
		xmlHandler = new XmlStreamHandler(this);
		try {
			// One parser is built here and reused for every stream restart. Failing to create it
			// fails construction, but failing to switch off external entity resolution is ignored.
			xmlParser = SAXParserFactory.newInstance().newSAXParser();
			try {
				xmlParser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlParser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// not every parser supports these features
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	@Override
	protected void startSession(Status initial) throws ImException {
		String login = getConfig().getLogin();
		String user = login.split("@")[0];
		String service = login.split("@")[1];

		// Must run before openSocket, because it sets socketAddress and uses the same socket
		// fields for its DNS exchange.
		resolveJabberServer(service);

		this.initial = initial;
		// The SASL user id depends on the domain: the full login for the first listed domain,
		// which also turns on the ga attributes in writeAuth; the lowercased user part for the
		// second; the plain user part otherwise.
		if ("gmail.com".equals(service)) {
			xmlHandler.setAuthUserId(login);
			xmlHandler.setGa(true);
		} else if ("chat.facebook.com".equals(service)) {
			xmlHandler.setAuthUserId(user.toLowerCase());
			xmlHandler.setGa(false);
		} else {
			xmlHandler.setAuthUserId(user);
			xmlHandler.setGa(false);
		}
		try {
			openSocket();
		} catch (IOException e) {
			error("Error connecting to " + socketAddress.toString());
			throw new JabberException(e, "error_on_connect");
		}
		is = new NonCloseableStream(is);
		// Each pass opens a new stream and parses until the handler throws. A TLS request upgrades
		// the socket and loops to a new stream; success moves the state to 2; any other failure
		// aborts the session.
		while (sessionState == 1) {
			try {
				writeStart(service);
				xmlParser.parse(is, xmlHandler);
			} catch (AuthFailedException e) {
				throw new JabberException(e, "error_auth_failed");
			} catch (AuthSuccessException e) {
				// authenticated - leave the loop and open a new stream
				onChangeSessionState(2);
			} catch (ProceedWithTlsException e) {
				startTls(service);
			} catch (Exception e) {
				throw new JabberException(e, "error_auth_error");
			}
		}

		// The stream opened after authentication is parsed for the rest of the session, so this
		// call returns only when the server's stream ends or parsing fails.
		try {
			writeStart(service);
			xmlParser.parse(is, xmlHandler);
		} catch (Exception e) {
			throw new JabberException(e, "error_in_session");
		}
	}

	@Override
	protected void sendStatus(Status status) throws ImException {
		// Every outgoing operation requires sessionState 3, otherwise it fails with
		// "error_not_online" before writing anything.
		if (sessionState != 3) {
			throw new JabberException("error_not_online");
		}
		try {
			String stanza = toPresenceStanza(status);
			write(stanza);

			// The local user's own entry, when the roster holds one, is updated locally, because
			// the server's echo of our presence is not relied on here.
			JabberContact c = getContactByUid(localUser.getUid());
			if (c != null) {
				setContactStatus(c, status);
			}
		} catch (XmlStreamException e) {
			throw new JabberException(e, "error_on_status");
		}
	}

	@Override
	protected void stopSession() throws ImException {
		try {
			// Unavailable presence goes first, so contacts see us go offline before the stream is
			// closed.
			write("<presence xmlns='jabber:client' type='unavailable' />");
			writeEnd();
		} catch (XmlStreamException e) {
			throw new JabberException(e, "error_on_disconnect");
		}
	}

	@Override
	protected void cleanup() {
		closeSocket();
	}

	protected void writeStart(String service) throws XmlStreamException {
		// The handler is reset before each new stream header, so nothing parsed from the previous
		// stream carries over into the next one.
		xmlHandler.reset();
		write("<?xml version='1.0'?>");
		// The service domain is escaped because it comes from the login and is placed in a
		// single-quoted attribute.
		write("<stream:stream xmlns='jabber:client' to='" + escapeAttribute(service)
				+ "' version='1.0' xmlns:stream='http://etherx.jabber.org/streams'>");
	}

	protected void writeStartTls() throws XmlStreamException {
		write("<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>");
	}

	protected void writeAuth(String userId, String authMechanism, boolean ga) throws XmlStreamException {
		String auth = "<auth xmlns='" + NS_XMPP_SASL + "' mechanism='" + authMechanism + "' ";
		if (ga) {
			auth += "xmlns:ga='http://www.google.com/talk/protocol/auth' ";
			auth += "ga:client-uses-full-bind-result='true' ";
		}
		auth += ">";
		if ("PLAIN".equals(authMechanism)) {
			auth += Base64Coder.encodeString(getConfig().getLogin() + "\0" + userId + "\0" + getConfig().getPassword());
		}
		auth += "</auth>";
		write(auth);
	}

	protected void writeResponse(Map<String, String> challenge, String username) throws XmlStreamException {
		String response;
		// A challenge carrying rspauth is the server's final verification step, which is answered
		// with an empty response. Otherwise a DIGEST-MD5 response is computed with nonce count 1
		// and digest-uri "xmpp/<domain>", the login's service domain, also used as realm. Only a
		// utf-8 charset is accepted.
		if (challenge.get("rspauth") == null) {
			String cs = challenge.get("charset");
			if ("utf-8".equals(cs)) {
				String encoding = "UTF-8";
				try {
					byte[] charset = cs.getBytes(encoding);
					byte[] nonce = challenge.get("nonce").getBytes(encoding);
					String domain = getConfig().getLogin().split("@")[1];
					byte[] resp = DigestMd5.generateClientResponse(charset, true, encoding, username, domain, nonce, 1,
							"xmpp/" + domain, "auth", getConfig().getPassword().toCharArray(), null, null);
					// The digest response bytes are turned back into a UTF-8 string and
					// Base64-encoded, because the response element carries text.
					response = Base64Coder.encodeString(new String(resp, encoding));
				} catch (Exception e) {
					throw new XmlStreamException("Error generating challenge response", e);
				}
			} else {
				throw new XmlStreamException("Unsupported challenge charset");
			}
		}

		else
			response = "";
		write("<response xmlns='" + NS_XMPP_SASL + "'>" + response + "</response>");
	}

	protected String writeBind() throws XmlStreamException {
		// The resource is the class name, "ru.dorvonia.im.impl.jabber.JabberAccount".
		return writeSet(
				"<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>" + JabberAccount.class.getName()
						+ "</resource></bind>");
	}

	protected String writeSession() throws XmlStreamException {
		return writeSet("<session xmlns='" + NS_XMPP_SESSION + "' />");
	}

	/**
	 * Wraps the payload in an iq of type set and returns the generated id, so callers such as
	 * writeRosterAction can match the server's result later.
	 */
	protected String writeSet(String string) throws XmlStreamException {
		String iqId = "set_" + idGenerator.getNextId();
		write("<iq type='set' id='" + iqId + "'>" + string + "</iq>");
		return iqId;
	}

	protected String writeGet(String string, String to) throws XmlStreamException {
		String iqId = "get_" + idGenerator.getNextId();
		// The from attribute is always our full JID; the to attribute is left out when to is null,
		// which writeGetQuery always passes.
		write("<iq type='get' id='" + iqId + "' from='" + escapeAttribute(localUser.getFullJid()) + "'" + (to == null ? "" : " to='" + escapeAttribute(to) + "'") + ">" + string + "</iq>");
		return iqId;
	}

	protected String writeGetQuery(String type, String body) throws XmlStreamException {
		return writeGet("<query xmlns='" + type + "'>" + (body == null ? "" : body) + "</query>", null);
	}

	protected String writeSetQuery(String type, String body) throws XmlStreamException {
		return writeSet("<query xmlns='" + type + "'>" + (body == null ? "" : body) + "</query>");
	}

	/**
	 * Sends the presence stored by startSession, then reports it as the local status.
	 */
	protected void writeInitialPresence() throws XmlStreamException {
		String stanza = toPresenceStanza(initial);
		write(stanza);
		onChangeLocalStatus(initial);
	}

	/**
	 * Answers a server iq by echoing its id in an empty result, with from and to swapped relative
	 * to the request.
	 */
	protected void pong(String iqNum, String from) throws XmlStreamException {
		write("<iq from='" + escapeAttribute(localUser.getFullJid()) + "' to='" + escapeAttribute(from) + "' id='" + escapeAttribute(iqNum) + "' type='result'/>");
	}

	protected void writeEnd() throws XmlStreamException {
		write("</stream:stream>");
	}

	/**
	 * The decoded challenge is split on commas into key=value pairs, and surrounding double quotes
	 * are stripped from values. For example 'nonce="abc",charset=utf-8' gives nonce to abc and
	 * charset to utf-8.
	 */
	protected Map<String, String> readChallenge(String value) {
		Map<String, String> challenge = new HashMap<>();
		String[] decodedChallenge = Base64Coder.decodeString(value).split(",");
		for (String pair : decodedChallenge) {
			// The limit of 2 keeps any '=' inside a value, such as Base64 padding, in the value.
			String[] parts = pair.split("=", 2);
			int lastIndex = parts[1].length() - 1;
			if (parts[1].charAt(0) == '\"' && parts[1].charAt(lastIndex) == '\"') {
				parts[1] = parts[1].substring(1, lastIndex);
			}
			challenge.put(parts[0], parts[1]);
		}
		return challenge;
	}

	protected void readLocalJid(String fullJid) {
		String[] parts = fullJid.split("/");

		localUser.setUid(parts[0]);
		localUser.addClient(parts[1]);
	}

	protected void readContact(String screenName, String jid, List<String> groupNames, String subscription) {
		JabberGroup g = null;
		// Only the first group name is used; a contact with no groups is added with a null group.
		if (groupNames != null && !groupNames.isEmpty()) {
			g = getGroupByName(groupNames.get(0), true);
		}
		// The flag passed is true unless the subscription is "subscribed" or "both"; "to", "from",
		// "none" or null all give true.
		onAddContact(screenName, jid, g, !"subscribed".equals(subscription) && !"both".equals(subscription), false);

	}

	protected void readPresence(String fullJid, String type, String status) {
		// "a@b/res" gives jid "a@b" and client "res"; a bare "a@b" gives a null client.
		String[] parts = fullJid.split("/");
		String jid = parts[0];
		String client;
		if (parts.length == 1) {
			client = null;
		} else {
			client = parts[1];
		}

		if ("subscribe".equals(type)) {
			onReceiveMessage(jid, stringProvider.getString("auth_request"), AuthMessage.Type.REQUEST, false);
		} else if ("subscribed".equals(type)) {
			onReceiveMessage(jid, stringProvider.getString("auth_granted"), AuthMessage.Type.REPLY, true);
		} else if ("unsubscribed".equals(type)) {
			onReceiveMessage(jid, stringProvider.getString("auth_declined"), AuthMessage.Type.REPLY, false);
		} else if ("unavailable".equals(type)) {
			JabberContact contact = getContactByUid(jid);
			if (contact != null) {
				if (client != null) {
					contact.removeClient(client);
				}
				if (!contact.hasClients()) {
					setContactStatus(contact, Status.OFFLINE);
				}
			}
		} else {
			JabberContact contact = getContactByUid(jid);
			if (contact != null) {
				if (client != null) {
					contact.addClient(client);
				}
				setContactStatus(contact, toStatus(status));
			}
		}
	}

	protected void readMessage(String fromFullJid, String toJid, String message) {
		// The sender's resource is dropped, so messages from any of a contact's clients are filed
		// under the bare JID.
		String fromJid = fromFullJid.split("/")[0];
		onReceiveMessage(fromJid, StringUtils.unescape(message));
	}

	protected void readError(String errorCondition) {
		warn("Received error from server (" + errorCondition + ")");
	}

	/**
	 * Matches an iq result to the roster request that caused it. The entry is removed, so a
	 * repeated result for the same id only logs a warning.
	 */
	protected void readResult(String iqId) throws XmlStreamException {
		RosterAction action = actionMap.get(iqId);
		if (action == null) {
			warn("No corresponding action for server response (request id = " + iqId + ")");
		} else {
			actionMap.remove(iqId);
			String jid = action.getJid();
			JabberGroup g = action.getGroup();
			if (RosterAction.Type.ADD.equals(action.getType())) {
				// After a successful add, the new contact's vCard is requested straight away from
				// that JID.
				onAddContact(action.getName(), jid, g, true, false);
				writeGet("<vCard xmlns=\"vcard-temp\" version=\"2.0\" prodid=\"-//HandGen//NONSGML vGen v1.0//EN\" />", jid);
			} else if (RosterAction.Type.UPDATE.equals(action.getType())) {
				onUpdateContact(action.getName(), jid, g);
			} else if (RosterAction.Type.REMOVE.equals(action.getType())) {
				onRemoveContact(jid);
			}
		}
	}

	/**
	 * Builds one roster item: the JID, an optional name, subscription 'add' or 'remove' for those
	 * types (none for UPDATE), and at most one group element. It then records the request under
	 * the returned iq id.
	 */
	private void writeRosterAction(String uid, String nick, JabberGroup group, RosterAction.Type type) throws XmlStreamException {
		String query = "";
		query += "<item jid='" + escapeAttribute(uid) + "'";
		if (nick != null) {
			query += " name='" + escapeAttribute(nick) + "'";
		}
		if (RosterAction.Type.ADD == type) {
			query += " subscription='add'";
		} else if (RosterAction.Type.REMOVE == type) {
			query += " subscription='remove'";
		}
		query += ">";
		if (group != null) {
			query += "<group>" + StringUtils.escape(group.getName()) + "</group>";
		}
		query += "</item>";
		String iqId = writeSetQuery("jabber:iq:roster", query);

		RosterAction action = new RosterAction();
		action.setGroup(group);
		action.setJid(uid);
		action.setName(nick);
		action.setType(type);
		actionMap.put(iqId, action);
	}

	/**
	 * Null becomes an empty string. The five XML special characters are replaced, e.g. "a'b<c"
	 * becomes "a&apos;b&lt;c", so values can sit inside quoted attributes.
	 */
	private static String escapeAttribute(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Every stanza is sent as UTF-8 bytes straight to the socket; an I/O failure surfaces as
	 * XmlStreamException for the caller to wrap.
	 */
	private void write(String string) throws XmlStreamException {
		try {
			os.write(string.getBytes("UTF-8"));
		} catch (IOException e) {
			throw new XmlStreamException(e);
		}
	}

	/**
	 * ONLINE maps to an empty show element. Statuses without a mapping are logged and sent as
	 * "chat".
	 */
	private String toPresenceStanza(Status status) {
		String show;
		if (Status.ONLINE.equals(status)) {
			show = "";
		} else if (Status.FREE_FOR_CHAT.equals(status)) {
			show = STATUS_CHAT;
		} else if (Status.AWAY.equals(status)) {
			show = STATUS_AWAY;
		} else if (Status.NOT_AVAILABLE.equals(status)) {
			show = STATUS_XA;
		} else if (Status.DO_NOT_DISTURB.equals(status)) {
			show = STATUS_DND;
		} else {
			warn("Unsupported status (" + status + ")");
			show = "chat";
		}
		return "<presence><show>" + show + "</show></presence>";
	}

	/**
	 * Inverse of toPresenceStanza: a missing show element and any unknown value both give ONLINE,
	 * the latter with a warning.
	 */
	private Status toStatus(String status) {
		Status result;
		if (status == null) {
			result = Status.ONLINE;
		} else if (STATUS_CHAT.equals(status)) {
			result = Status.FREE_FOR_CHAT;
		} else if (STATUS_AWAY.equals(status)) {
			result = Status.AWAY;
		} else if (STATUS_XA.equals(status)) {
			result = Status.NOT_AVAILABLE;
		} else if (STATUS_DND.equals(status)) {
			result = Status.DO_NOT_DISTURB;
		} else {
			warn("Unknown status string (" + status + ")");
			result = Status.ONLINE;
		}
		return result;
	}

	private static final String STATUS_XA = "xa";
	private static final String STATUS_DND = "dnd";
	private static final String STATUS_AWAY = "away";
	private static final String STATUS_CHAT = "chat";
	public static final String PREF_DNS_USE_SYSTEM = "jabber_dns_usesystem";
	public static final String PREF_DNS_SYSTEM = "dns_system";
	public static final String PREF_DNS_CUSTOM = "jabber_dns_custom";

	/**
	 * Looks up the SRV record for "_xmpp-client._tcp.<service>." and stores the chosen host and
	 * port in socketAddress. Without a usable answer the port stays 5222.
	 */
	private void resolveJabberServer(String service) {
		String bestHost = service;
		int bestPort = 5222;
		String dnsServer = null;

		// The system DNS server is used when the preference allows it (default true) and is set;
		// otherwise the custom one is used. Having neither stops the session with an exception
		// raised outside the catch below.
		boolean useSystemDnsServer = propertyProvider.getBooleanPref(PREF_DNS_USE_SYSTEM, true);
		if (useSystemDnsServer) {
			dnsServer = propertyProvider.getStringPref(PREF_DNS_SYSTEM, null);
		}

		if (dnsServer == null) {
			dnsServer = propertyProvider.getStringPref(PREF_DNS_CUSTOM, null);
		}

		if (dnsServer == null) {
			throw new RuntimeException("dnsServer is null");
		}
		try {
			ru.dorvonia.dns.Message dnsQuery = new ru.dorvonia.dns.Message();

			Header dnsHeader = new Header();
			dnsHeader.setId(123);
			dnsHeader.setQr(false);
			dnsHeader.setOpcode((byte) 0);
			dnsHeader.setTc(false);
			dnsHeader.setRd(true);
			dnsHeader.setQdcount(1);
			dnsQuery.setHeader(dnsHeader);

			Question dnsEntry = new Question();
			dnsEntry.setQname("_xmpp-client._tcp." + service + ".");
			// Query type 33 is SRV and class 1 is IN in the DNS standard.
			dnsEntry.setQtype(33);
			dnsEntry.setQclass(1);
			dnsQuery.setQuestion(new Question[] { dnsEntry });

			byte[] dnsOutData = dnsQuery.toByteArray();

			// DNS over TCP: the query is preceded by its length as two bytes, and the reply is
			// read the same way, length first and then exactly that many bytes.
			openSocket(dnsServer + ":53");
			byte[] rawLength = new byte[2];
			IoUtils.assembleShort(rawLength, 0, dnsOutData.length);
			os.write(rawLength);
			os.write(dnsOutData);

			int lenOfLen = IoUtils.readFully(is, rawLength);
			if (lenOfLen != rawLength.length)
				throw new IOException("Error reading DNS response length");

			int length = IoUtils.parseShort(rawLength, 0);
			ru.dorvonia.dns.Message dnsResponse = ru.dorvonia.dns.Message.read(is, length);

			// The DNS connection is closed before the caller opens the XMPP socket on the same
			// fields.
			closeSocket();

			short rcode = dnsResponse.getHeader().getRcode();
			if (rcode != 0)
				throw new IOException("DNS response code: " + rcode);

			int bestPriority = -1;
			int bestWeight = 0;

			ResourceRecord[] answer = dnsResponse.getAnswer();
			if (answer.length == 0)
				throw new RuntimeException("No answers from DNS server");

			for (ResourceRecord record : answer) {
				if (!(record instanceof SrvRecord))
					continue;
				SrvRecord srvRecord = (SrvRecord) record;

				int priority = srvRecord.getPriority();
				int weight = srvRecord.getWeight();
				int port = srvRecord.getPort();
				String host = srvRecord.getTarget();
				// Randomize according to weight
				weight = (int) (weight * (Math.random() * weight));

				// The lowest priority wins. Among equal priorities, the larger randomized weight
				// replaces the current choice. Records that are not SRV are skipped, so an answer
				// without any leaves the service domain itself as host.
				if ((bestPriority < 0) || (priority < bestPriority)) {
					bestPriority = priority;
					bestWeight = weight;
					bestHost = host;
					bestPort = port;
				} else if ((priority == bestPriority)
						&& (weight > bestWeight)) {
					bestWeight = weight;
					bestHost = host;
					bestPort = port;
				}
			}

			// Targets come back as absolute names ending in '.', which is removed before building
			// the socket address.
			if (bestHost.endsWith("."))
				bestHost = bestHost.substring(0, bestHost.length() - 1);
		} catch (Exception e) {
			error("Error resolving server for " + service, e);

			if ("gmail.com".equals(service)) {
				bestHost = "talk.google.com";
			} else if ("vk.com".equals(service)) {
				bestHost = "vkmessenger.com";
			} else if ("ya.ru".equals(service) || "yandex.ru".equals(service)) {
				bestHost = "xmpp.yandex.ru";
			} else if ("ralnerel.ru".equals(service)) {
				bestHost = "webim.ralnerel.ru";
			} else if ("livejournal.com".equals(service)) {
				bestHost = "xmpp.services.livejournal.com";
			}
		}
		socketAddress = new InetSocketAddress(bestHost, bestPort);

	}

	@Override
	public synchronized JabberMessage sendMessage(String uid, String body) throws ImException {
		if (sessionState != 3) {
			throw new JabberException("error_not_online");
		}
		try {
			write("<message to='" + escapeAttribute(uid) + "' type='chat'><body>" + StringUtils.escape(body) + "</body></message>");
		} catch (XmlStreamException e) {
			throw new JabberException(e, "error_on_message");
		}
		// The message is recorded locally, with the local uid as sender, only after the write
		// succeeds.
		JabberMessage msg = createMessage(localUser.getUid(), uid, body);
		onSendMessage(msg);
		return msg;
	}

	@Override
	public synchronized AuthMessage<JabberContact> sendAuthRequest(String uid) throws ImException {
		if (sessionState != 3) {
			throw new JabberException("error_not_online");
		}
		try {
			write("<presence to='" + escapeAttribute(uid) + "' type='subscribe'/>");

		} catch (XmlStreamException e) {
			throw new JabberException(e, "error_on_request");
		}
		// The local request record is created only after the subscribe presence has been written.
		AuthMessage<JabberContact> request = createAuthRequest(uid);
		onSendMessage(request);
		return request;
	}

	@Override
	public synchronized void sendAuthReply(String uid, boolean granted) throws ImException {
		if (sessionState != 3) {
			throw new JabberException("error_not_online");
		}
		try {
			write("<presence to='" + escapeAttribute(uid) + "' type='" + (granted ? "subscribed" : "unsubscribed") + "'/>");
		} catch (XmlStreamException e) {
			throw new JabberException(e, "error_on_reply");
		}

	}

	@Override
	public synchronized void addContact(String uid, String groupName) throws ImException {
		if (sessionState != 3) {
			throw new JabberException("error_not_online");
		}
		try {
			JabberGroup group = getGroupByName(groupName, false);
			// The contact is added locally when readResult sees the server's result, not here.
			writeRosterAction(uid, null, group, RosterAction.Type.ADD);
		} catch (XmlStreamException e) {
			throw new JabberException(e, "error_on_add_contact");
		}
	}

	@Override
	public synchronized void updateContact(String uid, String newNick) throws ImException {
		if (sessionState != 3) {
			throw new JabberException("error_not_online");
		}
		JabberContact contact = getContactByUid(uid);
		try {
			writeRosterAction(uid, newNick, contact.getGroup(), RosterAction.Type.UPDATE);
		} catch (XmlStreamException e) {
			throw new JabberException(e, "error_on_update_contact");
		}

	}

	@Override
	public synchronized void removeContact(String uid) throws ImException {
		if (sessionState != 3) {
			throw new JabberException("error_not_online");
		}
		JabberContact contact = getContactByUid(uid);

		// A contact not on the server's roster is only removed locally; otherwise the local
		// removal waits for the server's result.
		if (!contact.isInList()) {
			onRemoveContact(uid);
		} else {
			try {
				writeRosterAction(uid, null, null, RosterAction.Type.REMOVE);
			} catch (XmlStreamException e) {
				throw new JabberException(e, "error_on_remove_contact");
			}
		}
	}

	@Override
	public synchronized void addGroup(String groupName) throws ImException {
		if (sessionState != 3) {
			throw new JabberException("error_not_online");
		} else if (getGroupByName(groupName, false) != null) {
			throw new ImException(stringProvider, "error_on_add_group");
		} else {
			onAddGroup(getGroupByName(groupName, true));
		}
	}

	@Override
	public synchronized void updateGroup(String oldName, String newName) throws ImException {
		if (sessionState != 3) {
			throw new JabberException("error_not_online");
		}
		// The local rename comes first so that getContactsByGroup(newName) finds the moved
		// contacts. Each of them is then re-sent as a roster update carrying the new group name.
		onUpdateGroup(oldName, newName);
		try {
			Collection<JabberContact> groupContacts = getContactsByGroup(newName);
			for (JabberContact c : groupContacts) {
				writeRosterAction(c.getUid(), c.getScreenName(), c.getGroup(), RosterAction.Type.UPDATE);
			}
		} catch (XmlStreamException e) {
			throw new JabberException(e, "error_on_update_group");
		}

	}

	@Override
	public synchronized void removeGroup(String groupName) throws ImException {
		if (sessionState != 3) {
			throw new JabberException("error_not_online");
		} else if (!getContactsByGroup(groupName).isEmpty()) {
			throw new ImException(stringProvider, "error_on_remove_group");
		} else {
			onRemoveGroup(groupName);
		}
	}

	@Override
	public synchronized void moveToGroup(String uid, String groupName) throws ImException {
		if (sessionState != 3) {
			throw new JabberException("error_not_online");
		}
		try {
			JabberContact contact = getContactByUid(uid);
			JabberGroup group = getGroupByName(groupName, false);
			// The screen name is re-sent with the new group so that the update does not clear the
			// contact's name on the server.
			writeRosterAction(uid, contact.getScreenName(), group, RosterAction.Type.UPDATE);
		} catch (XmlStreamException e) {
			throw new JabberException(e, "error_on_update_contact");
		}

	}

	@Override
	public boolean equalUids(String uid1, String uid2) {
		// For the two listed domains, which are treated as one service, only the part before '@'
		// is compared, ignoring case: "Ann@" on one and "ann@" on the other are equal. All other
		// pairs go to the base comparison.
		if ((uid1.endsWith("@yandex.ru") || uid1.endsWith("@ya.ru")) && (uid2.endsWith("@yandex.ru") || uid2.endsWith("@ya.ru"))) {
			String login1 = uid1.substring(0, uid1.indexOf("@"));
			String login2 = uid2.substring(0, uid2.indexOf("@"));

			if (login1.equalsIgnoreCase(login2)) {
				return true;
			}
		}

		return super.equalUids(uid1, uid2);
	}

}
