/*
 * Runs one XMPP client session over the account's socket: it picks a server address, opens the
 * stream, negotiates TLS and SASL, binds, and then keeps parsing server XML until the session
 * ends. A single namespace-aware SAX parser feeds XmlStreamHandler, which is given this account
 * and can call back into the protected read* and write* methods; the handler ends a parse by
 * throwing exceptions that steer the login loop in startSession. Every outgoing stanza goes
 * through the synchronized write. Roster changes sent as iq 'set' requests are remembered in
 * actionMap by iq id and applied locally only when readResult sees the matching reply. The public
 * send and roster methods require session state 3 and throw JabberException otherwise.
 */
package ru.ralnerel.im.impl.jabber;

import android.util.Log;

import biz.source_code.base64Coder.Base64Coder;

import com.sun.security.sasl.digest.DigestMd5;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import ru.ralnerel.dns.Header;
import ru.ralnerel.dns.Question;
import ru.ralnerel.dns.ResourceRecord;
import ru.ralnerel.dns.SrvRecord;
import ru.ralnerel.im.ImException;
import ru.ralnerel.im.PropertyProvider;
import ru.ralnerel.im.StringProvider;
import ru.ralnerel.im.fake.FacebookFakeUser;
import ru.ralnerel.im.fake.FakeBrowser;
import ru.ralnerel.im.fake.VKFakeUser;
import ru.ralnerel.im.impl.SocketAccount;
import ru.ralnerel.im.impl.jabber.auth.AuthMechanism;
import ru.ralnerel.im.model.AuthMessage;
import ru.ralnerel.im.model.Status;
import ru.ralnerel.im.services.AccountLogger;
import ru.ralnerel.util.IoUtils;
import ru.ralnerel.util.NonCloseableStream;
import ru.ralnerel.util.SimpleIdGenerator;
import ru.ralnerel.util.StringUtils;

public class JabberAccount extends SocketAccount<JabberContact,JabberMessage,JabberGroup> {
    private static final String JABBER_RESOURCE = "QipMobile";

    /**
     * Values of the XMPP presence show element; toPresenceStanza and toStatus map them to and from
     * Status.
     */
    private static final String STATUS_CHAT = "chat";
    private static final String STATUS_AWAY = "away";
    private static final String STATUS_XA = "xa";
    private static final String STATUS_DND = "dnd";

    private static final char PATH_JABBER_SEPARATOR = ':';
    private static final char PATH_XMPP_SEPARATOR = '-';

    /**
     * Delay before the first ping and the period between pings, in milliseconds (one minute).
     */
    private static final long KEEPALIVE_INTERVAL = 60000;

    public static final String PREF_DNS_SYSTEM = "dns_system";
    public static final String PREF_DNS_USE_SYSTEM = "jabber_dns_usesystem";
    public static final String PREF_DNS_CUSTOM = "jabber_dns_custom";

    public static final String NS_JABBER  = "jabber";
    public static final String NS_STREAM = "http://etherx.jabber.org/streams";
    public static final String NS_XMPP = "urn:ietf:params:xml:ns:xmpp";
    public static final String NS_JABBER_CLIENT = "jabber:client";
    public static final String NS_XMPP_TLS = "urn:ietf:params:xml:ns:xmpp-tls";
    public static final String NS_XMPP_SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    public static final String NS_XMPP_BIND = "urn:ietf:params:xml:ns:xmpp-bind";
    public static final String NS_XMPP_SESSION = "urn:ietf:params:xml:ns:xmpp-session";
    public static final String NS_JABBER_IQ = "jabber:iq";
    public static final String NS_JABBER_IQ_ROSTER = "jabber:iq:roster";
    public static final String NS_JABBER_IQ_BROWSE = "jabber:iq:browse";

    /**
     * Shared by writeSet and writeGet, so 'set_' and 'get_' ids both draw numbers from this one
     * generator.
     */
    private final SimpleIdGenerator idGenerator = new SimpleIdGenerator();
    /**
     * Built with this account, so parse events can reach the read* and write* methods below.
     */
    private final XmlStreamHandler xmlHandler = new XmlStreamHandler(this);

    private final SAXParser xmlParser;
    private Status initial;
    /**
     * Roster requests still waiting for a server reply, keyed by the iq id that writeRosterAction
     * got from writeSetQuery; readResult removes each entry when its reply arrives.
     */
    private Map<String, RosterAction> actionMap = new HashMap<String, RosterAction>();
    /**
     * Created only by startKeepAlive and cancelled in cleanup; stays null if keep-alive never
     * started.
     */
    private Timer timer;

    /**
     * Parser setup errors are unchecked here, so a missing SAX implementation makes construction
     * fail with RuntimeException.
     */
    public JabberAccount(PropertyProvider propertyProvider, StringProvider stringProvider, AccountLogger logger) {
        super(JabberContact.class, JabberMessage.class, JabberGroup.class, propertyProvider, stringProvider, logger);
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser report element namespace URIs, the form the NS_
            // constants hold.
            factory.setNamespaceAware(true);
            xmlParser = factory.newSAXParser();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void startSession(Status initial) throws ImException {
        String login = getConfig().getLogin();
        String user;
        String service;

        if (login.indexOf("@") > 0) {
            user = login.split("@")[0];
            service = login.split("@")[1];
        } else {
            user = login;
            service = "";
        }
        // Uses the domain from the login; the facebook and vkontakte branches below replace
        // service only afterwards, so that change affects the stream header and not the address
        // picked here.
        resolveJabberServer(service);

        // Kept for writeInitialPresence, which sends it once the session is up.
        this.initial = initial;

        if (getConfig().getProtocol().getNetworkId().equals("gtalk"))
        {
            // For "gtalk" the whole login, domain included, is the SASL user id.
            xmlHandler.setAuthUserId(login);
            xmlHandler.setGa(true);
        }
        else 
			if (getConfig().getProtocol().getNetworkId().equals("facebook"))
			{
                FakeBrowser browser = new FakeBrowser();
                FacebookFakeUser fbuser = new FacebookFakeUser(browser, getConfig());
                if (!fbuser.authorize())
                    throw new JabberException("error_auth_failed");
		        // Here the local part of the login is lower-cased before it is used as the user
		        // id.
		        xmlHandler.setAuthUserId(user.toLowerCase());
		        xmlHandler.setGa(false);
                service = "chat.facebook.com"; 
			}
			else
				if (getConfig().getProtocol().getNetworkId().equals("vkontakte"))
				{
					FakeBrowser browser = new FakeBrowser();
			        VKFakeUser vkuser = new VKFakeUser(browser, getConfig());
			        // authorize is attempted only when no chat user name is known yet; if the name
			        // is still empty after a successful authorize, the empty name is used.
			        if (vkuser.getChatUsername().length() == 0 && !vkuser.authorize())
			            throw new JabberException("error_auth_failed");
			        xmlHandler.setAuthUserId(vkuser.getChatUsername());
			        xmlHandler.setGa(false);
					service = "vk.com"; 
				}
				else
				{		
			        xmlHandler.setAuthUserId(user);
			        xmlHandler.setGa(false);
				}
        try {
            // Connects to the socketAddress set by resolveJabberServer.
            openSocket();
        } catch (IOException e) {
            error("Error connecting to "+ socketAddress.toString());
            throw new JabberException(e, "error_on_connect");
        }

        is = new NonCloseableStream(is);

        // 1 = authenticating, 2 = authenticated, 3 = online
        while (sessionState == 1) {
            try {
                writeStart(service);
                xmlParser.parse(is, xmlHandler);
            } catch (AuthFailedException e) {
                throw new JabberException(e, "error_auth_failed");
            } catch (AuthSuccessException e) {
                onChangeSessionState(2);
            } catch (ProceedWithTlsException e) {
                // After the TLS switch, is is wrapped again just as after openSocket, and the loop
                // reopens the stream on the new layer.
                startTls(service);
                is = new NonCloseableStream(is);
            } catch (Exception e) {
                throw new JabberException(e, "error_auth_error");
            }
        }
        try {
            // After authentication XMPP needs a new stream header; this final parse then runs for
            // the rest of the session and returns or fails only when the stream ends.
            writeStart(service);

            // Started before the blocking parse, because that call does not return while the
            // session lasts.
            startKeepAlive();

            xmlParser.parse(is, xmlHandler);
        } catch (Exception e) {
            throw new JabberException(e, "error_in_session");
        }
    }

    private void startKeepAlive() {
        // Only starts pinging when the account state is 2 at this point; otherwise no timer is
        // created.
        if (getAccountState() == 2) {
            timer = new Timer("KeepAlive (" + config.toString() + ")");
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // A ping sent as an iq get with no 'to', so the server itself answers.
                        writeGet("<ping xmlns=\"urn:xmpp:ping\"/>", null);
                    } catch (XmlStreamException e) {
                        // A failed ping is only logged; the timer keeps running until cleanup
                        // cancels it.
                        error("Error sending KeepAliveUnit", e);
                    }
                }
            }, KEEPALIVE_INTERVAL, KEEPALIVE_INTERVAL);
        }
    }

    @Override
    protected void sendStatus(Status status) throws ImException {
        if (sessionState != 3) {
            throw new JabberException("error_not_online");
        }
        try {
            String stanza = toPresenceStanza(status);
            write(stanza);
            // The local user's own roster entry, if the roster has one, shows the new status at
            // once, without waiting for the server to echo the presence.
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
            // Unavailable presence is sent before the stream is closed, so contacts see this user
            // go offline.
            write("<presence xmlns='jabber:client' type='unavailable' />");
            writeEnd();
        } catch (XmlStreamException e) {
            throw new JabberException(e, "error_on_disconnect");
        }
    }

    @Override
    protected void cleanup() {
        closeSocket();

        // Null when the keep-alive was never started.
        if (timer != null) {
            timer.cancel();
        }
    }

    protected void writeStart(String service) throws XmlStreamException {
        // The handler is reset before every new stream header, so state from the previous stream
        // (before TLS or auth) does not carry over.
        xmlHandler.reset();
        write("<?xml version='1.0'?>");
        // The 'to' value is written without escaping and may be empty when the login had no
        // domain.
        write("<stream:stream xmlns='jabber:client' to='"+service+"' version='1.0' xmlns:stream='http://etherx.jabber.org/streams'>");
    }

    protected void writeStartTls() throws XmlStreamException {
        write("<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>");
    }

    /**
     * The ga flag is not used here; the markup comes only from the mechanism.
     */
    protected void writeAuth(String userId, AuthMechanism authMechanism, boolean ga) throws XmlStreamException {
        String auth = authMechanism.getAuthMarkup(userId);
        write(auth);
    }

    /**
     * Three cases: the mechanism answers the challenge itself; the challenge has no rspauth, so a
     * DIGEST-MD5 response is built here; or it is the server's final rspauth, which gets an empty
     * response as acknowledgement.
     */
    protected void writeResponse(AuthMechanism mechanism, Map<String, String> challengeMap, String username) throws XmlStreamException {
        String response = mechanism.getChallengeResponse(challengeMap);
        if (response != null) {
            write(response);
        } else if (challengeMap.get("rspauth") == null) {
            String cs = challengeMap.get("charset");
            // A missing charset fails this check too, so only a challenge that states charset
            // exactly "utf-8" is answered.
            if (!"utf-8".equals(cs)) {
                throw new XmlStreamException("Unsupported challenge charset");
            }
            try {
                byte[] charset = cs.getBytes("UTF-8");
                // A challenge without nonce fails with an exception inside the try and is reported
                // as a response-generation error.
                byte[] nonce = challengeMap.get("nonce").getBytes("UTF-8");
                String host = socketAddress.getHostName();
                // The realm host and the digest-uri "xmpp/<host>" come from the resolved server
                // address, not from the login domain.
                byte[] resp = DigestMd5.generateClientResponse(charset, true, "UTF-8", username, host, nonce, 1, "xmpp/"+host,
                        "auth", getConfig().getPassword().toCharArray(), null, null);
                response = Base64Coder.encodeString(new String(resp, "UTF-8"));
            } catch (Exception e) {
                throw new XmlStreamException("Error generating challenge response", e);
            }

            write(new StringBuilder("<response xmlns='").append(NS_XMPP_SASL).append("'>").append(response).append("</response>").toString());
        } else {
            write(new StringBuilder("<response xmlns='").append(NS_XMPP_SASL).append("'>").append("</response>").toString());
        }
    }

    /**
     * Asks the server to bind the fixed resource name and returns the iq id so the caller can
     * match the reply.
     */
    protected String writeBind() throws XmlStreamException {
        return writeSet("<bind xmlns='"+NS_XMPP_BIND+"'>"+
                "<resource>"+JABBER_RESOURCE+"</resource>"+
                "</bind>");
    }

    protected String writeSession() throws XmlStreamException {
        return writeSet("<session xmlns='"+NS_XMPP_SESSION+"' />");
    }

    /**
     * Ids look like "set_5"; the caller gets the id back to match the server's result.
     */
    protected String writeSet(String body) throws XmlStreamException {
        String iqId = new StringBuilder("set_").append(idGenerator.getNextId()).toString();
        write(new StringBuilder("<iq type='set' id='").append(iqId).append("'>").append(body).append("</iq>").toString());
        return iqId;
    }

    protected String writeGet(String body, String to) throws XmlStreamException {
        String iqId = new StringBuilder("get_").append(idGenerator.getNextId()).toString();
        // The 'from' is the local full JID, so it must be known (after bind) before this is
        // called.
        write(new StringBuilder("<iq type='get' id='").append(iqId).append("' from='").append(escapeAttr(localUser.getFullJid())).append("'").
                append(to == null ? "" :  " to='"+escapeAttr(to)+"'").append(">").append(body).append("</iq>").toString());
        return iqId;
    }

    protected String writeGetQuery(String type, String body) throws XmlStreamException {
        return writeGet(new StringBuilder("<query xmlns='").append(type).append("'>").
                append(body == null ? "" : body).append("</query>").toString(),
                null);
    }

    protected String writeSetQuery(String type, String body) throws XmlStreamException {
        return writeSet(new StringBuilder("<query xmlns='").append(type).append("'>").
                append(body == null ? "" : body).append("</query>").toString());
    }

    /**
     * Needs the status saved by startSession; it is written to the server and then reported as the
     * local status.
     */
    protected void writeInitialPresence() throws XmlStreamException {
        String stanza = toPresenceStanza(initial);
        write(stanza);
        onChangeLocalStatus(initial);
    }

    /**
     * Replies to a server or contact ping by echoing its iq id in an empty result.
     */
    protected void pong(String iqNum, String from) throws XmlStreamException {
        write("<iq from='"+escapeAttr(localUser.getFullJid())+"' to='"+escapeAttr(from)+"' id='"+escapeAttr(iqNum)+"' type='result'/>");
    }

    protected void writeEnd() throws XmlStreamException {
        write("</stream:stream>");
    }

    /**
     * Splits a base64 SASL challenge into a map: parts are separated by ',' (by '&' for the
     * "facebook" network) and each part is split at its first '='. For example
     * realm="example.org",nonce="abc" gives realm→example.org and nonce→abc.
     */
    protected Map<String,String> readChallenge(String value) {
        Map<String,String> challengeMap = new HashMap<String,String>();
        String decoded = Base64Coder.decodeString(value);
        String[] decodedChallenge = decoded.split(",");
        if (getConfig().getProtocol().getNetworkId().equals("facebook")) 
        {
            decodedChallenge = decoded.split("&");
        }
        for (String p : decodedChallenge) {
            // Every part must hold an '='; otherwise pair[1] does not exist.
            String[] pair = p.split("=", 2);
            int lastIndex = pair[1].length() - 1;
            // Quotes are stripped only when the value has at least two characters and starts and
            // ends with '"'; a lone '"' is kept as it is.
            if (lastIndex > 0 && pair[1].charAt(0) == '"' && pair[1].charAt(lastIndex) == '"') {
                pair[1] = pair[1].substring(1, lastIndex);
            }
            challengeMap.put(pair[0], pair[1]);
        }
        return challengeMap;
    }

    protected void readLocalJid(String fullJid) {
        String[] parts = fullJid.split("/");
        localUser.setUid(parts[0]);
        localUser.addClient(parts[1]);
    }

    protected void readContact(String screenName, String jid, List<String> groupNames, String subscription) {
        // A removal, also by another client of this user; the app's own removal is then done
        // here or in readResult, whichever comes first, and ignored by the other.
        if ("remove".equals(subscription)) {
            onRemoveContact(jid);
            return;
        }
        // Only the first group name is used; it is looked up with the flag true, the same call
        // addGroup uses to obtain a group that does not exist yet.
        JabberGroup g = null;
        if (groupNames != null && !groupNames.isEmpty()) {
            g = getGroupByName(groupNames.get(0), true);
        }
        // The fourth argument is true unless the subscription is "subscribed" or "both", that is,
        // for "none", "to", "from" or a missing value.
        onAddContact(screenName, jid, g, !"subscribed".equals(subscription) && !"both".equals(subscription), false);
    }

    /**
     * Presence types subscribe, subscribed and unsubscribed turn into auth messages; unavailable
     * and all other types, including none, update the status of a known contact. Presence from a
     * JID that is not a contact is ignored in those two cases.
     */
    protected void readPresence(String fullJid, String type, String status) {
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
                // A contact is only shown offline when its last client leaves: with clients "a"
                // and "b", unavailable from "a" leaves "b" and keeps the status.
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

                // A missing show value means plain online, as toStatus maps null to ONLINE.
                setContactStatus(contact, toStatus(status));
            }
        }
    }

    protected void readMessage(String fromFullJid, String toJid, String message) {
        // The sender's resource is dropped, so messages from every client of a contact go to the
        // same bare JID.
        String fromJid = fromFullJid.split("/")[0];
        onReceiveMessage(fromJid, message);
    }

    protected void readError(String errorCondition) {
        warn("Received error from server ("+errorCondition+")");
    }

    /**
     * Synchronized with the roster methods that add entries to actionMap. Removing the entry first
     * means a repeated result for the same id only logs a warning.
     */
    protected synchronized void readResult(String iqId) throws XmlStreamException {
        RosterAction action = actionMap.get(iqId);
        if (action == null) {
            warn("No corresponding action for server response (request id = "+iqId+")");
        } else {
            actionMap.remove(iqId);
            String jid = action.getJid();
            JabberGroup g = action.getGroup();
            if (RosterAction.Type.ADD.equals(action.getType())) {
                onAddContact(action.getName(), jid, g, true, false);
                // A newly added contact gets a vCard request addressed to its JID right after it
                // is added locally.
                writeGet("<vCard xmlns=\"vcard-temp\" version=\"2.0\" prodid=\"-//HandGen//NONSGML vGen v1.0//EN\" />", jid);

            } else if (RosterAction.Type.UPDATE.equals(action.getType())) {
                onUpdateContact(action.getName(), jid, g);
            } else if (RosterAction.Type.REMOVE.equals(action.getType())) {
                onRemoveContact(jid);
            }
        }
    }

    /**
     * Builds one roster item and sends it as an iq set. ADD adds subscription='add' and REMOVE
     * adds subscription='remove'; UPDATE has no subscription attribute. For example uid "a@b", no
     * nick, group "Friends" and ADD give <item jid='a@b'
     * subscription='add'><group>Friends</group></item>.
     */
    private void writeRosterAction(String uid, String nick, JabberGroup group, RosterAction.Type type) throws XmlStreamException {
        String query = "";
        query += new StringBuilder("<item jid='").append(escapeAttr(uid)).append("'").toString();
        if (nick != null) {
            query += new StringBuilder(" name='").append(escapeAttr(nick)).append("'").toString();
        }
        if (RosterAction.Type.ADD == type) {
            query += " subscription='add'";
        } else if (RosterAction.Type.REMOVE == type) {
            query += " subscription='remove'";
        }
        query += ">";
        if (group != null) {
            query += new StringBuilder("<group>").append(StringUtils.escape(group.getName())).append("</group>").toString();
        }
        query += "</item>";


        // The request is recorded only after writing succeeds; if the write throws, no action is
        // left pending.
        String iqId = writeSetQuery(NS_JABBER_IQ_ROSTER, query);
        RosterAction action = new RosterAction();
        action.setGroup(group);
        action.setJid(uid);
        action.setName(nick);
        action.setType(type);

        actionMap.put(iqId, action);
    }

    /**
     * Escapes the five XML special characters for single- or double-quoted attributes, so "O'Neil"
     * becomes "O&apos;Neil"; null passes through as null.
     */
    private static String escapeAttr(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '\'': sb.append("&apos;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Synchronized so the keep-alive timer thread and the caller's thread cannot interleave bytes
     * of two stanzas. Bytes use the platform default charset.
     */
    private synchronized void write(String xml) throws XmlStreamException {
        try {
            os.write(xml.getBytes());
        } catch (IOException e) {
            throw new XmlStreamException(e);
        }
    }

    /**
     * ONLINE gives "<presence></presence>", AWAY gives "<presence><show>away</show></presence>";
     * any other status is logged and sent as chat.
     */
    private String toPresenceStanza(Status status) {
        final String show;
        if (Status.ONLINE.equals(status)) {
            show = "";
        } else if (Status.FREE_FOR_CHAT.equals(status)) {
            show = STATUS_CHAT;
        } else if (Status.AWAY.equals(status)) {
            show = STATUS_AWAY;
        } else if (Status.NOT_AVAILABLE.equals(status)) {
            show = STATUS_XA;
        }  else if (Status.DO_NOT_DISTURB.equals(status)) {
            show = STATUS_DND;
        } else {
            warn("Unsupported status ("+status+")");
            show = STATUS_CHAT;
        }
        return "<presence>"+(show.length() == 0 ? "" : "<show>"+show+"</show>")+"</presence>";
    }
    
    /**
     * Inverse of toPresenceStanza: no show value, or an unknown one after a warning, means ONLINE.
     */
    private Status toStatus(String status) {
        final Status result;
        if (status == null) {
            result = Status.ONLINE;
        } else if (STATUS_CHAT.equals(status)) {
            result = Status.FREE_FOR_CHAT;
        } else if (STATUS_AWAY.equals(status)) {
            result = Status.AWAY;
        } else if (STATUS_DND.equals(status)) {
            result = Status.DO_NOT_DISTURB;
        } else if (STATUS_XA.equals(status)) {
            result = Status.NOT_AVAILABLE;
        } else {
            warn("Unknown status string ("+status+")");
            result = Status.ONLINE;
        }
        return result;
    }

    /**
     * Sets socketAddress for the login domain. Some network ids map to fixed hosts on port 5222;
     * the rest ask a DNS server for the _xmpp-client._tcp SRV record of the domain, falling back
     * to a known host or the domain itself when that fails.
     */
    private void resolveJabberServer(String service) {
        String bestHost = service;
        int bestPort = 5222;
        if (getConfig().getProtocol().getNetworkId().equals("livejournal")) {
            Log.w("resolveJabberServer","Using workaround for livejournal account...");
            // Here the login domain itself is used as host, with no lookup.
            socketAddress = new InetSocketAddress(bestHost, bestPort);
        } else
        if (getConfig().getProtocol().getNetworkId().equals("gtalk")) {
            socketAddress = new InetSocketAddress("talk.google.com", bestPort);
        } else
            if (getConfig().getProtocol().getNetworkId().equals("yandex")) {
                socketAddress = new InetSocketAddress("xmpp.yandex.ru", bestPort);
            } else
                if (getConfig().getProtocol().getNetworkId().equals("vkontakte")) {
                    socketAddress = new InetSocketAddress("vkmessenger.com", bestPort);
                } else
                    if (getConfig().getProtocol().getNetworkId().equals("qip")) {
                        socketAddress = new InetSocketAddress("webim.ralnerel.ru", bestPort);
                    } else
                        if (getConfig().getProtocol().getNetworkId().equals("facebook")) {
                    		socketAddress = new InetSocketAddress("chat.facebook.com",
                                    bestPort
                                    );
                    	} 
                    else
			            {
			                String dnsServer = null;
			
			                // The system DNS server is used when that option is on (the default)
			                // and a value is stored; otherwise the custom server is used, and with
			                // neither the session fails outside the try below, with no fallback.
			                if (propertyProvider.getBooleanPref(PREF_DNS_USE_SYSTEM, true)){
			                    dnsServer = propertyProvider.getStringPref(PREF_DNS_SYSTEM, null);
			                }
			                if (dnsServer == null) {
			                    dnsServer = propertyProvider.getStringPref(PREF_DNS_CUSTOM, null);
			                }
			                if (dnsServer == null) {
			                    throw new RuntimeException("dnsServer is null");
			                }
			
			
			                try {
			                    ru.ralnerel.dns.Message dnsQuery = new ru.ralnerel.dns.Message();
			                    Header dnsHeader = new Header();
			                    dnsHeader.setId(123);
			                    dnsHeader.setQr(false);
			                    dnsHeader.setOpcode(Header.OPCODE_QUERY);
			                    dnsHeader.setTc(false);
			                    dnsHeader.setRd(true);
			                    dnsHeader.setQdcount(1);
			                    dnsQuery.setHeader(dnsHeader);
			
			
			                    // SRV record (33), Internet class (1)
			                    Question dnsEntry = new Question();
			                    dnsEntry.setQname("_xmpp-client._tcp."+service+".");
			                    dnsEntry.setQtype(ResourceRecord.TYPE_SRV);
			                    dnsEntry.setQclass(ResourceRecord.CLASS_IN);
			                    dnsQuery.setQuestion(new Question[]{dnsEntry});
			
			                    byte[] dnsOutData = dnsQuery.toByteArray();
			
			
			                    // The lookup uses DNS over TCP on port 53 through the account's
			                    // own socket, which is closed again before the XMPP connection is
			                    // opened.
			                    openSocket(dnsServer + ":53");
			                    byte[] rawLength = new byte[2];
			                    // TCP DNS messages carry a two-byte length prefix, written first
			                    // and read back the same way for the reply.
			                    IoUtils.assembleShort(rawLength, 0, dnsOutData.length);
			                    os.write(rawLength);
			                    os.write(dnsOutData);
			
			
			                    int lenOfLen = IoUtils.readFully(is, rawLength);
			                    if (lenOfLen != 2) {
			                        throw new IOException("Error reading DNS response length");
			                    }
			                    int length = IoUtils.parseShort(rawLength, 0);
			                    ru.ralnerel.dns.Message dnsResponse = ru.ralnerel.dns.Message.read(is, length);
			                    closeSocket();
			
			
			                    short rcode = dnsResponse.getHeader().getRcode();
			                    if (rcode != Header.RCODE_NO_ERROR) {
			                    	throw new IOException("DNS response code: "+rcode);
			                    }
			                    // bestPriority -1 marks that no SRV record has been taken yet, so
			                    // the first one always wins.
			                    int bestPriority = -1;
			                    int bestWeight = 0;
			
			
			                    ResourceRecord[] answer = dnsResponse.getAnswer();
			
			                    if (answer.length == 0) {
			                        throw new RuntimeException("No answers from DNS server");
			                    }
			
			                    // Answer records that are not SRV are skipped; if none are SRV,
			                    // bestHost stays the domain and bestPort stays 5222.
			                    for (ResourceRecord record : answer) {
			                        if (record instanceof SrvRecord) {
			                            SrvRecord srvRecord = ((SrvRecord) record);
			                            int priority = srvRecord.getPriority();
			                            int weight = srvRecord.getWeight();
			                            int port = srvRecord.getPort();
			                            String host = srvRecord.getTarget();
			
			                            // Randomizes ties: the weight becomes weight × random[0,1)
			                            // × weight, so weight 10 lands in [0,100) and weight 5 in
			                            // [0,25), making heavier records likelier to win.
			                            weight = (int)(weight * (Math.random() * weight));
			
			                            // A lower priority number always wins; among equal
			                            // priorities the larger randomized weight wins.
			                            if (bestPriority < 0 || priority < bestPriority) {
			                                bestPriority = priority;
			                                bestWeight = weight;
			                                bestHost = host;
			                                bestPort = port;
			                            } else if (priority == bestPriority && weight > bestWeight){
			                                bestWeight = weight;
			                                bestHost = host;
			                                bestPort = port;
			                            }
			                        }
			                    }
			
			                    // SRV targets are absolute names ending in '.', e.g.
			                    // "xmpp.example.org." becomes "xmpp.example.org".
			                    if (bestHost.endsWith(".")) {
			                        bestHost = bestHost.substring(0, bestHost.length()-1);
			                    }
			                } catch (Exception ex) {
			                    // Any failure, from the socket to an empty answer or an error
			                    // code, ends up here; bestPort keeps whatever it had when the
			                    // failure happened.
			                    error("Error resolving server for "+service, ex);
			
			                    // Fall back to well-known hosts
			                    if ("gmail.com".equals(service) || getConfig().getProtocol().getNetworkId().equals("gtalk")) {
			                        bestHost = "talk.google.com";
			                    } else if ("vk.com".equals(service)) {
			                        bestHost = "vkmessenger.com";
			                    } else if ("ya.ru".equals(service) || "yandex.ru".equals(service)) {
			                        bestHost = "xmpp.yandex.ru";
			                    } else  if ("ralnerel.ru".equals(service)) {
			                        bestHost = "webim.ralnerel.ru";
			                    } else if ("livejournal.com".equals(service)) {
			                        bestHost = "www.livejournal.com";
			                    } else {
			                        bestHost = service;
			                    }
			                }
			
			
			                socketAddress = new InetSocketAddress(bestHost, bestPort);
			            }
    }

    @Override
    public synchronized JabberMessage sendMessage(String uid, String body) throws ImException {
        // Synchronized like the other roster and send methods, which shares the lock with
        // readResult and write.
        if (sessionState != 3) {
            throw new JabberException("error_not_online");
        }

        try {
            // The body is escaped as element text and the JID as an attribute.
            write("<message to='"+escapeAttr(uid)+"' type='chat'>"+
                    "<body>"+ StringUtils.escape(body)+"</body>"+
                    "</message>");
        } catch (XmlStreamException e) {
            throw new JabberException(e, "error_on_message");
        }
        // The message is recorded locally only after it was written to the stream.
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
            write("<presence to='"+escapeAttr(uid)+"' type='subscribe'/>");
        } catch (XmlStreamException e) {
            throw new JabberException(e, "error_on_request");
        }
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
            write(new StringBuilder("<presence to='").append(escapeAttr(uid)).append("' type='").append(granted ? "subscribed" : "unsubscribed").append("'/>").toString());
        } catch (XmlStreamException e) {
            throw new JabberException(e, "error_on_reply");
        }
        // Granting also sends this user's own subscribe request, so the subscription runs both
        // ways.
        if (granted) {
            sendAuthRequest(uid);
        }
    }

    @Override
    public synchronized void addContact(String uid, String groupName) throws ImException {
        if (sessionState != 3) {
            throw new JabberException("error_not_online");
        }
        try {
            // The group is looked up with the flag false; when this gives null the item is sent
            // without a group element.
            JabberGroup group = getGroupByName(groupName, false);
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
            // The contact must exist locally; its current group is sent again so renaming does not
            // drop it from that group.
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

        // A contact that is not in the server roster is removed only locally; otherwise removal
        // waits for the server's reply or roster push.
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
        }
        // Adding a name that already exists is refused; on success no stanza is written, the group
        // is only added locally.
        if (getGroupByName(groupName, false) != null) {
            throw new ImException(stringProvider,"error_on_add_group");
        }
        onAddGroup(getGroupByName(groupName, true));
    }

    @Override
    public synchronized void updateGroup(String oldName, String newName) throws ImException {
        if (sessionState != 3) {
            throw new JabberException("error_not_online");
        }
        // Renames locally first, because the contacts are then fetched by the new name; each one's
        // item is sent again so the server copies carry the new group name.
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
    public synchronized  void  removeGroup(String groupName) throws ImException {
        if (sessionState != 3) {
            throw new JabberException("error_not_online");
        }
        // Only empty groups can be removed; nothing is sent to the server for this.
        if (!getContactsByGroup(groupName).isEmpty()) {
            throw new ImException(stringProvider, "error_on_remove_group");
        }
        onRemoveGroup(groupName);
    }

    @Override
    public synchronized void moveToGroup(String uid, String groupName) throws ImException {
        if (sessionState != 3) {
            throw new JabberException("error_not_online");
        }
        try {
            JabberContact contact = getContactByUid(uid);
            JabberGroup group = getGroupByName(groupName, false);
            // Keeps the contact's screen name; a group that does not exist yet is not created
            // here, and the item then goes out without a group.
            writeRosterAction(uid, contact.getScreenName(), group, RosterAction.Type.UPDATE);
        } catch (XmlStreamException e) {
            throw new JabberException(e, "error_on_update_contact");
        }
    }

    @Override
    public boolean equalUids(String uid1, String uid2) {
        if ((uid1.endsWith("@yandex.ru") || uid1.endsWith("@ya.ru")) &&
            (uid2.endsWith("@yandex.ru") || uid2.endsWith("@ya.ru"))) {
            String login1 = uid1.substring(0, uid1.indexOf("@"));
            String login2 = uid2.substring(0, uid2.indexOf("@"));
            if (login1.equalsIgnoreCase(login2)) {
                return true;
            }
        }
        return super.equalUids(uid1, uid2);
    }

    /**
     * An inner class, so each exception resolves its message key with the owning account's string
     * provider.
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
}
