package ru.ralnerel.im.impl.jabber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ru.ralnerel.im.ImException;
import ru.ralnerel.im.impl.jabber.auth.AuthMechanism;

public class XmlStreamHandler extends DefaultHandler {

	/**
	 * Stream.
	 */
	private static final String STREAM = "stream";

	/**
	 * Auth success. This nodes appears after successful authentication.
	 */
	private static final String STREAM_SUCCESS = "stream/success";

	/**
	 * Auth failure. This nodes appears after authentication failure.
	 */
	private static final String STREAM_FAILURE = "stream/failure";

	/**
	 * Error node.
	 */
	private static final String STREAM_ERROR = "stream/error";

	/**
	 * Proceed auth. This node appears when a server supports SASL/TLS
	 * authentication and client can read its stream. Then TLS upgrading is
	 * carried out and stream is reopened.
	 */
	private static final String STREAM_PROCEED = "stream/proceed";

	/**
	 * Stream features node. After TLS and SASL backends stream will reopened,
	 * so the client receives this node in the beginning of stream.
	 */
	private static final String STREAM_FEATURES = "stream/features";

	private static final String STREAM_FEATURES_STARTTLS =
			"stream/features/starttls";

	private static final String STREAM_FEATURES_STARTTLS_REQUIRED =
			"stream/features/starttls/required";

	/**
	 * Authentication mechanisms.
	 */
	private static final String STREAM_FEATURES_MECHANISMS =
			"stream/features/mechanisms";

	/**
	 * Authentication mechanism.
	 */
	private static final String STREAM_FEATURES_MECHANISMS_MECHANISM =
			"stream/features/mechanisms/mechanism";

	/**
	 * Challenge.
	 */
	private static final String STREAM_CHALLENGE = "stream/challenge";

	/**
	 * Message node.
	 */
	private static final String STREAM_MESSAGE = "stream/message";

	/**
	 * Message body node.
	 */
	private static final String STREAM_MESSAGE_BODY = "stream/message/body";

	/**
	 * Presence.
	 */
	private static final String STREAM_PRESENCE = "stream/presence";

	/**
	 * Presence show state.
	 */
	private static final String STREAM_PRESENCE_SHOW = "stream/presence/show";

	private static final String STREAM_IQ = "stream/iq";

	/**
	 * Query node.
	 */
	private static final String STREAM_IQ_QUERY = "stream/iq/query";

	/**
	 * Roster node.
	 */
	private static final String STREAM_IQ_QUERY_ITEM = "stream/iq/query/item";

	/**
	 * Roster group node.
	 */
	private static final String STREAM_IQ_QUERY_ITEM_GROUP =
			"stream/iq/query/item/group";

	/**
	 * Finish authorization.
	 */
	private static final String STREAM_IQ_BIND = "stream/iq/bind";

	/**
	 * Jabber id node.
	 */
	private static final String STREAM_IQ_BIND_JID = "stream/iq/bind/jid";

	/**
	 * IQ error node.
	 */
	private static final String STREAM_IQ_ERROR = "stream/iq/error";

	/**
	 * Ping.
	 */
	private static final String STREAM_IQ_PING = "stream/iq/ping";

	/**
	 * Vcard.
	 */
	private static final String STREAM_IQ_VCARD = "stream/iq/vCard";

	/**
	 * vCard name.
	 */
	private static final String STREAM_IQ_VCARD_FN = "stream/iq/vCard/FN";

	/**
	 * vCard photo.
	 */
	private static final String STREAM_IQ_VCARD_PHOTO = "stream/iq/vCard/PHOTO";

	/**
	 * Jabber account used for callbacks.
	 */
	private final JabberAccount account;

	/**
	 * Constructor to inject account object.
	 * 
	 * @param account
	 *            Jabber account for callbacks.
	 */
	protected XmlStreamHandler(JabberAccount account) {
		this.account = account;
	}

	/* Constants. */

	/**
	 * Path separator.
	 */
	private static final char PATH_SEPARATOR = '/';

	/* Class variables. */

	/**
	 * String builder used in callbacks for collecting strings.
	 */
	private StringBuilder builder;

	/**
	 * Current path. Every element is separated by slashes. Each element contains
	 * a local node name. Example: stream/iq/vCard/N.
	 */
	private String path;

	/**
	 * List of groups.
	 */
	private List<String> groups = new ArrayList<String>();

	/**
	 * vCard name.
	 */
	private String vCardName;

	/**
	 * Usually used for presence.
	 */
	private String status;

	/**
	 * Stack containing neighboured attributes for each path element. Needed for
	 * getting attributes later--during element close callback.
	 */
	private Stack<Map<String, String>> attributeStack;

	/**
	 * User ID to authorize. Example: user@domain.
	 */
	private String confAuthUserId;

	/**
	 * Flag passed on when writing auth.
	 */
	private boolean confGa;

	/**
	 * Instant message.
	 */
	private String message;

	/**
	 * Error condition.
	 */
	private String errorCondition;

	/* Authentication. */

	/**
	 * Specifies whether TLS is to be negotiated before authentication or not.
	 */
	private boolean tlsRequired;

	/**
	 * Authentication mechanism. Used later after <challenge> node is received.
	 */
	private AuthMechanism authMechanism;

	/* Result callbacks. */

	/**
	 * IQ type.
	 */
	private String iqType;

	/**
	 * Specifies whether X-FACEBOOK-PLATFORM authentication mechanism is
	 * supported by the server.
	 */
	private boolean xFacebookPlatformSupported;

	/**
	 * Specifies whether server supports DIGEST-MD5 authentication or not.
	 */
	private boolean digestMd5Supported;

	/**
	 * Specifies whether server supports PLAIN authentication or not.
	 */
	private boolean plainSupported;

	/**
	 * ID of current iq stanza.
	 */
	private String iqId;

	/**
	 * Session IQ ID.
	 */
	private String sessionIqId;

	/**
	 * Flag saying than an error condition should be collected.
	 */
	private boolean collectingErrorCondition;

	/**
	 * Callback for document start. In this callback initialization routines are
	 * performed.
	 */
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		reset();
	}

	/**
	 * Characters appearance callback. Called each time when new characters are
	 * read by parser. Characters may appear in any element.
	 * 
	 * @param ch
	 *            Character array.
	 * @param start
	 *            Starting position in array.
	 * @param length
	 *            Length of area to add.
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// Do not collect vCard photo data.
		if (!path.equalsIgnoreCase(STREAM_IQ_VCARD_PHOTO)) {
			builder.append(ch, start, length);
		}
	}

	/**
	 * Element start.
	 * 
	 * @param uri
	 *            Element URI.
	 * @param localName
	 *            Element name.
	 * @param qName
	 *            Element fully qualified name.
	 * @param attributes
	 *            Element attributes.
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		// Push attributes to stack.
		Map<String, String> attribMap = new HashMap<String, String>();
		for (int i = 0; i < attributes.getLength(); i++) {
			attribMap.put(attributes.getLocalName(i), attributes.getValue(i));
		}
		attributeStack.push(attribMap);

		// Add element to path.
		if (path != null) {
			path += PATH_SEPARATOR + localName;
		} else {
			path = localName;
		}

		// Reset string builder for getting new value.
		builder.setLength(0);

		// Get iq id and result type.
		if (path.equalsIgnoreCase(STREAM_IQ)) {
			iqId = attribMap.get("id");
			iqType = attribMap.get("type");
		} else if (!path.startsWith(STREAM_IQ)) {
			iqId = null;
			iqType = null;
		}

		// If error element is opened then start characters collecting.
		if (path.equals(STREAM_ERROR) || path.equals(STREAM_IQ_ERROR)) {
			collectingErrorCondition = true;
		}
	}

	/**
	 * End element callback.
	 * 
	 * @param uri
	 *            Element URI.
	 * @param localName
	 *            Element name.
	 * @param qName
	 *            Element fully qualified name.
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);

		// Current string value.
		String value = builder.toString().trim();

		// Current node attributes.
		Map<String, String> attribMap = attributeStack.pop();

		int state = account.getAccountState();
		
		if (collectingErrorCondition) {
			errorCondition = localName;
			collectingErrorCondition = false;
		} else if (path.equals(STREAM_ERROR) || path.equals(STREAM_IQ_ERROR)) {
			account.readError(errorCondition);
		} else if (state == 1) {
			if (path.equalsIgnoreCase(STREAM_FEATURES_STARTTLS_REQUIRED)
					|| path.equalsIgnoreCase(STREAM_FEATURES_STARTTLS)) {
				// Upgrade to TLS whenever the server offers it.
				tlsRequired = true;
			} else if (path.equalsIgnoreCase(STREAM_FEATURES_MECHANISMS_MECHANISM)) {
				if (value.equals("X-FACEBOOK-PLATFORM")) {
					xFacebookPlatformSupported = true;
				} else if (value.equals("DIGEST-MD5")) {
					digestMd5Supported = true;
				} else if (value.equals("PLAIN")) {
					plainSupported = true;
				}
			} else if (path.equalsIgnoreCase(STREAM_FEATURES)) {
				if (tlsRequired) {
					account.writeStartTls();
				} else {
					// Choose the auth mechanism in order of preference.
					if (xFacebookPlatformSupported) {
						authMechanism = AuthMechanism.fromName(
								"X-FACEBOOK-PLATFORM",
								account.getConfig());
					} else if (digestMd5Supported) {
						authMechanism = AuthMechanism.fromName(
								"DIGEST-MD5", account.getConfig());
					} else if (plainSupported) {
						authMechanism = AuthMechanism.fromName(
								"PLAIN", account.getConfig());
					} else {
						// Auth mechanism is not supported by client.
						throw new SAXException("Unsupported auth mechanism");
					}
					account.writeAuth(confAuthUserId, authMechanism, confGa);
				}
			} else if (path.equalsIgnoreCase(STREAM_PROCEED)) {
				// TLS handshake is performed on lower level. This exception
				// causes TLS upgrading.
				if (tlsRequired) {
					throw new ProceedWithTlsException();
				}
			} else if (path.equalsIgnoreCase(STREAM_CHALLENGE)) {
				Map<String, String> values = account.readChallenge(value);
				account.writeResponse(authMechanism, values, confAuthUserId);
			} else if (path.equalsIgnoreCase(STREAM_FAILURE)) {
				throw new AuthFailedException();
			} else if (path.equalsIgnoreCase(STREAM_SUCCESS)) {
				throw new AuthSuccessException();
			}
		} else if (state == 2) {
			if (path.equalsIgnoreCase(STREAM_FEATURES)) {
				account.writeBind();
				sessionIqId = account.writeSession();
			} else if (path.equalsIgnoreCase(STREAM_IQ_BIND_JID)) {
				account.readLocalJid(value);
			} else if (path.equalsIgnoreCase(STREAM_IQ)) {
				if (iqId.equals(sessionIqId)) {
					account.writeGetQuery(JabberAccount.NS_JABBER_IQ_ROSTER, null);
					account.writeInitialPresence();
				}
			}
		} else if (state == 3) { // standard online mode
			if (path.startsWith(STREAM_IQ) && !"error".equals(iqType)) {
				String from = attributeStack.peek().get("from");
				if (path.equalsIgnoreCase(STREAM_IQ_PING)) {
					account.pong(iqId, from);
				} else if (path.equalsIgnoreCase(STREAM_IQ_VCARD_FN)) {
					vCardName = value;
				} else if (path.equalsIgnoreCase(STREAM_IQ_VCARD)) {
					try {
						account.updateContact(from, vCardName);
					} catch (ImException e) {
						throw new XmlStreamException("Error updating contact", e);
					}
					vCardName = null;
				} else if (path.equalsIgnoreCase(STREAM_IQ_QUERY_ITEM_GROUP)) {
					groups.add(value);
				} else if (path.equalsIgnoreCase(STREAM_IQ_QUERY_ITEM)) {
					if (JabberAccount.NS_JABBER_IQ_ROSTER.equals(uri)) {
						account.readContact(attribMap.get("name"),
								attribMap.get("jid"),
								groups,
								attribMap.get("subscription"));
						groups.clear();
					}
				} else if (path.equalsIgnoreCase(STREAM_IQ) && "result".equals(iqType)) {
					account.readResult(iqId);
				}
			} else if (path.equalsIgnoreCase(STREAM_PRESENCE_SHOW)) {
				status = value;
			} else if (path.equalsIgnoreCase(STREAM_PRESENCE)) {
				account.readPresence(attribMap.get("from"),
						attribMap.get("type"), status);
				status = null;
			} else if (path.equalsIgnoreCase(STREAM_MESSAGE_BODY)) {
				message = value;
			} else if (path.equalsIgnoreCase(STREAM_MESSAGE)) {
				// If message isn't null then consider this node is really
				// message with body.
				if (message != null) {
					account.readMessage(attribMap.get("from"),
							attribMap.get("to"), message);
				}
				message = null;
			}
		}
		
		// Start new value.
		builder.setLength(0);

		// Remove previous element and its attributes.
		int i = path.lastIndexOf(PATH_SEPARATOR);
		if (i == -1) {
			path = null;
		} else {
			path = path.substring(0, i);
		}
	}

	/**
	 * Resets handler object. This routine is needed when stream is reinitialized.
	 */
	protected void reset() {
		// Set up a new string builder.
		builder = new StringBuilder();

		// Stack with node attributes.
		attributeStack = new Stack<Map<String, String>>();

		// Clear path and nullify callback specific variables
		// (i.e. variables that are used only for this callback).
		path = null;
		message = null;
		status = null;
		
		// Clear authentication flag
		tlsRequired = false;

		// Stop authentication.
		authMechanism = null;

		// Clear auth mechanism support flags.
		digestMd5Supported = false;
		plainSupported = false;
		xFacebookPlatformSupported = false;

		// Clear iq id.
		iqId = null;

		// Clear collected groups.
		groups.clear();

		// Clear error condition buffer and flags.
		collectingErrorCondition = false;
		errorCondition = null;

		// Clear vCard name.
		vCardName = null;
		
		// Clear iq type.
		iqType = null;
	}

	/**
	 * Sets user ID.
	 * 
	 * @param userId
	 *            User ID, fullname, i.e. user@domain.
	 */
	protected void setAuthUserId(String userId) {
		confAuthUserId = userId;
	}

	/**
	 * Sets the flag passed on when writing auth.
	 * 
	 * @param ga
	 *            The new flag value.
	 */
	protected void setGa(boolean ga) {
		this.confGa = ga;
	}
}
