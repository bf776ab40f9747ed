/*
 * Runs an MRIM instant-messaging session. startSession looks up a server address, opens the socket
 * and performs the hello and login handshake. It then starts a keep-alive timer and blocks in a
 * receive loop that hands each incoming packet to a read method. Outgoing packets all go through
 * writePacket, which stamps sequence numbers shared with the keep-alive thread. Contact-list
 * changes are sent as ClActionPacket requests, remembered in actionMap by sequence number, and
 * applied locally only when the matching acknowledgement arrives.
 */
package ru.ralnerel.im.impl.mra;

import android.util.Log;

import biz.source_code.base64Coder.Base64Coder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import ru.ralnerel.im.ImException;
import ru.ralnerel.im.PropertyProvider;
import ru.ralnerel.im.StringProvider;
import ru.ralnerel.im.impl.EntityAccount;
import ru.ralnerel.im.impl.mra.protocol.AnketaInfoPacket;
import ru.ralnerel.im.impl.mra.protocol.AuthPacket;
import ru.ralnerel.im.impl.mra.protocol.ChangeStatusPacket;
import ru.ralnerel.im.impl.mra.protocol.ClAckPacket;
import ru.ralnerel.im.impl.mra.protocol.ClActionPacket;
import ru.ralnerel.im.impl.mra.protocol.ContactData;
import ru.ralnerel.im.impl.mra.protocol.ContactListPacket;
import ru.ralnerel.im.impl.mra.protocol.GroupData;
import ru.ralnerel.im.impl.mra.protocol.HelloAckPacket;
import ru.ralnerel.im.impl.mra.protocol.Login2Packet;
import ru.ralnerel.im.impl.mra.protocol.LoginAckPacket;
import ru.ralnerel.im.impl.mra.protocol.LoginRejPacket;
import ru.ralnerel.im.impl.mra.protocol.LogoutPacket;
import ru.ralnerel.im.impl.mra.protocol.MessagePacket;
import ru.ralnerel.im.impl.mra.protocol.MessageRcvPacket;
import ru.ralnerel.im.impl.mra.protocol.MraPacket;
import ru.ralnerel.im.impl.mra.protocol.OfflineMsgPacket;
import ru.ralnerel.im.impl.mra.protocol.UnknownPacket;
import ru.ralnerel.im.impl.mra.protocol.UserInfoPacket;
import ru.ralnerel.im.impl.mra.protocol.UserStatusPacket;
import ru.ralnerel.im.impl.mra.protocol.WpRequestPacket;
import ru.ralnerel.im.model.AuthMessage;
import ru.ralnerel.im.model.Status;
import ru.ralnerel.im.services.AccountLogger;
import ru.ralnerel.util.SimpleIdGenerator;

/**
 * Session class for Mail.Ru Agent.
 *
 */
public class MraAccount
		extends EntityAccount<MraContact, MraMessage, MraGroup> {

	/**
	 * Special-status URI that, together with MR_STATUS_USER_DEFINED, marks do-not-disturb in both
	 * directions.
	 */
	private static final String MR_SPEC_STATUS_DND = "status_dnd";

	private static final int MR_STATUS_OFFLINE = 0;
	private static final int MR_STATUS_ONLINE = 1;
	private static final int MR_STATUS_AWAY = 2;
	private static final int MR_STATUS_UNDETERMINATED = 3;
	/**
	 * High bit, added to the online value for invisible and tested as a mask on incoming statuses.
	 */
	private static final int MR_STATUS_FLAG_INVISIBLE = 0x80000000;
	private static final int MR_STATUS_USER_DEFINED = 4;

	/**
	 * Handshake phases, used only inside login to decide which reply is expected.
	 */
	private static final int MR_STATE_HELLO = 1;
	private static final int MR_STATE_AUTHORIZE = 2;

	/**
	 * Used both as the group limit in addGroup and as the first contact id, so contact ids start
	 * above any group id.
	 */
	private static final int MRIM_MAX_GROUPS = 20;

	/**
	 * Shared by writePacket, writeContact and writeGroup, so every outgoing packet draws from one
	 * sequence.
	 */
	private final SimpleIdGenerator seqGen = new SimpleIdGenerator();
	/**
	 * Pending contact-list requests keyed by sequence number. It is synchronized because
	 * writeContact puts entries under the account lock, while the receive loop reads and removes
	 * them without that lock.
	 */
	private final Map<Long, ClActionPacket> actionMap = Collections.synchronizedMap(new HashMap<Long, ClActionPacket>());

	private int internalState;
	/**
	 * Keep-alive period in milliseconds, taken from the hello acknowledgement; zero or less means
	 * no timer.
	 */
	private long pingInterval;
	private Timer timer;

	public MraAccount(PropertyProvider propertyProvider,
			StringProvider stringProvider,
			AccountLogger logger) {
		super(MraContact.class, MraMessage.class, MraGroup.class,
				propertyProvider, stringProvider,
				logger);
	}

	@Override
	public synchronized MraMessage sendMessage(String uid, String message)
			throws ImException {
		// Any sessionState other than 3 is rejected before a packet is built. onSendMessage runs
		// only after the write succeeds, so a failed send throws without being reported.
		if (sessionState != 3) {
			throw new MraException("error_not_online");
		}
		MraMessage m = createMessage(localUser.getUid(), uid, message);
		try {
			MessagePacket mp = new MessagePacket(MraPacket.MRIM_CS_MESSAGE);
			mp.setEmail(uid);
			mp.setFlags(0L);
			mp.setMessage(message);

			writePacket(mp);
		} catch (final IOException e) {
			throw new MraException(e, "error_on_message");
		}
		onSendMessage(m);
		return m;
	}

	@Override
	public synchronized AuthMessage<MraContact> sendAuthRequest(String uid)
			throws ImException {
		if (sessionState != 3) {
			throw new MraException("error_not_online");
		}
		AuthMessage<MraContact> authRequest = createAuthRequest(uid);
		try {
			MessagePacket mp = new MessagePacket(MraPacket.MRIM_CS_MESSAGE);
			mp.setEmail(uid);
			// The authorize flag turns this into an auth request, with the sender nick and the
			// request text carried in the same packet.
			mp.setFlags(
					MessagePacket.MESSAGE_FLAG_AUTHORIZE);
			mp.setAuthSenderNick(authRequest.getSender().getUid());
			mp.setAuthRequestText(authRequest.getBody());

			writePacket(mp);
		} catch (final IOException e) {
			throw new MraException(e, "error_on_request");
		}
		onSendMessage(authRequest);
		return authRequest;
	}

	@Override
	public synchronized void sendAuthReply(String uid, boolean granted)
			throws ImException {
		if (sessionState != 3) {
			throw new MraException("error_not_online");
		}
		// A denial sends nothing; only a grant produces an authorize packet.
		if (granted) {
			try {
				AuthPacket ap = new AuthPacket(MraPacket.MRIM_CS_AUTHORIZE);
				ap.setEmail(uid);

				writePacket(ap);
			} catch (final IOException e) {
				throw new MraException(e, "error_on_reply");
			}
		}
	}

	@Override
	public void addContact(String uid, String groupName) throws ImException {
		addContact(uid, groupName, MraPacket.MRIM_CS_ADD_CONTACT);
	}

	@Override
	public void updateContact(String uid, String newNick) throws ImException {
		updateContact(uid, newNick, MraPacket.MRIM_CS_MODIFY_CONTACT);
	}

	@Override
	public void removeContact(String uid) throws ImException {
		// Removal is sent as the modify command; writeContact and writeGroup add the removed flag
		// when asked to remove.
		removeContact(uid, MraPacket.MRIM_CS_MODIFY_CONTACT);
	}

	@Override
	public void addGroup(String groupName) throws ImException {
		synchronized (groups) {
			// Refuses before any request is sent once the local group list holds MRIM_MAX_GROUPS
			// entries.
			if (groups.size() == MRIM_MAX_GROUPS) {
				throw new MraException("Group limit reached");
			}
		}
		addGroup(groupName, MraPacket.MRIM_CS_ADD_CONTACT);
	}

	@Override
	public void updateGroup(String oldName, String newName) throws ImException {
		updateGroup(oldName, newName, MraPacket.MRIM_CS_MODIFY_CONTACT);
	}

	@Override
	public void removeGroup(String groupName) throws ImException {
		removeGroup(groupName, MraPacket.MRIM_CS_MODIFY_CONTACT);
	}

	@Override
	public void moveToGroup(String uid, String groupName) throws ImException {
		moveToGroup(uid, groupName, MraPacket.MRIM_CS_MODIFY_CONTACT);
	}

	@Override
	protected void startSession(Status status) throws ImException {
		String srv;
		try {
			// The address comes from a separate lookup connection, and the session socket is then
			// opened to it.
			srv = fetchServer();
		} catch (final IOException e) {
			throw new MraException(e, "error_on_connect");
		}
		try {
			openSocket(srv);
		} catch (final IOException e) {
			throw new MraException(e, "error_on_connect");
		}
		boolean loggedIn;
		try {
			// A rejected login becomes error_auth_failed, while an I/O failure during the
			// handshake becomes error_auth_error.
			loggedIn = login(status);
		} catch (final IOException e) {
			throw new MraException(e, "error_auth_error");
		}
		if (!loggedIn) {
			throw new MraException("error_auth_failed");
		}
		// Keep-alive starts only after login succeeds. loop never returns normally, so this method
		// always ends by throwing once the connection fails or is closed.
		startKeepAlive();
		try {
			loop();
		} catch (final IOException e) {
			throw new MraException(e, "error_in_session");
		}
	}

	@Override
	protected void sendStatus(Status status) throws ImException {
		try {
			ChangeStatusPacket csp = new ChangeStatusPacket();
			// Do-not-disturb is sent as the user-defined status plus the DND URI; every other
			// status sends an empty URI.
			csp.setSpecStatusUri(Status.DO_NOT_DISTURB ==
					status ? MR_SPEC_STATUS_DND : "");
			csp.setStatus(toMraStatus(status));
			csp.setxStatusTitle("");
			csp.setxStatusDesc("");

			writePacket(csp);
		} catch (final IOException e) {
			throw new MraException(e, "error_on_status");
		}
	}

	@Override
	protected void stopSession() throws ImException {
	}

	@Override
	protected void cleanup() {
		closeSocket();
		// timer stays null until startKeepAlive creates one, which it skips for a non-positive
		// ping period.
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	protected Long generateContactId() {
		synchronized (contacts) {
			// Contact ids are positions counted from MRIM_MAX_GROUPS, matching readContactList;
			// with 3 contacts held, the next id is 23.
			return new Long(contacts.size() + MRIM_MAX_GROUPS);
		}
	}

	@Override
	protected Long generateGroupId() {
		synchronized (groups) {
			// The server numbers its own groups; the dummy "no group" group is only kept here.
			long count = 0;
			for (MraGroup group : groups) {
				if (!group.isDummy()) {
					++count;
				}
			}
			// With the dummy group plus groups A and B held, the new group gets id 2.
			return new Long(count);
		}
	}

	@Override
	protected synchronized void writeContact(MraContact contact, MraGroup group, int command,
			int contactAction)
			throws IOException {

		ClActionPacket acp = new ClActionPacket();
		acp.setMsg(command);
		// Every contact request asks for Unicode names; the removed flag is added only for a
		// remove action.
		acp.setFlags((contactAction == ACTION_REMOVE ? ClActionPacket.CONTACT_FLAG_REMOVED : 0) | ClActionPacket.CONTACT_FLAG_UNICODE_NAME);
		// A missing group, or a group without an id, is sent as group 0.
		acp.setGroupId((group == null || group.getGroupId() == null) ? 0 : group.getGroupId().longValue());
		acp.setEmail(contact.getUid());
		acp.setName(contact.getScreenName());
		acp.setPhones("");
		acp.setAuthSenderNick(localUser.getUid());
		acp.setAuthRequestText(stringProvider.getString("auth_request"));
		acp.setActions(0L);
		acp.setContactId(contact.getContactId());
		// Marks a move, so the acknowledgement handler re-adds the contact under its new group
		// instead of updating it in place.
		acp.setChangingGroups(contactAction == ACTION_MOVE);

		// The sequence is set here rather than in writePacket so the request can be stored under
		// it before sending; readClActionResult finds it by the acknowledgement's seq.
		acp.setSeq(seqGen.getNextId());
		actionMap.put(acp.getSeq(), acp);
		writePacket(acp);
	}

	@Override
	protected synchronized void writeGroup(MraGroup group, int command, boolean remove)
			throws IOException {

		ClActionPacket acp = new ClActionPacket();
		// For a group, the group's own id travels in the contact-id field and the group-id field
		// is 0; the group must already have an id, or longValue throws.
		acp.setGroupId(0);
		acp.setMsg(command);
		acp.setContactId(group.getGroupId().longValue());
		acp.setFlags((remove ? ClActionPacket.CONTACT_FLAG_REMOVED : 0) |
				ClActionPacket.CONTACT_FLAG_GROUP | ClActionPacket.CONTACT_FLAG_UNICODE_NAME);

		acp.setName(group.getName());

		acp.setSeq(seqGen.getNextId());
		actionMap.put(acp.getSeq(), acp);
		writePacket(acp);
	}

	private synchronized String fetchServer() throws IOException {
		// Lookup connection: one line is read and trimmed as the address for openSocket, then this
		// socket is closed.
		socket = new Socket("mrim.mail.ru", 2042);
		is = socket.getInputStream();
		BufferedReader br = new BufferedReader(
				new InputStreamReader(is));
		String srv = br.readLine().trim();
		br.close();
		socket.close();
		return srv;
	}

	private boolean login(Status status) throws IOException {
		writeHello();
		MraPacket mrp = null;
		// Reads until the server accepts or rejects; any packet not expected in the current phase
		// is skipped.
		while (true) {
			mrp = MraPacket.read(is);
			if (mrp == null) {
				throw new IOException("Premature end of connection");
			}

			if (internalState == MR_STATE_HELLO) {
				if (mrp instanceof HelloAckPacket) {
					// The ping period arrives in seconds, so 30 becomes 30000 ms.
					pingInterval = ((HelloAckPacket) mrp)
							.getPingPeriod() * 1000L;
					// writeLogin switches to the authorize phase, so the next pass waits for the
					// login verdict.
					writeLogin(status);
				}
			} else if (internalState == MR_STATE_AUTHORIZE) {
				if (mrp instanceof LoginAckPacket) {
					// The local status is reported only after the server accepts the login.
					onChangeLocalStatus(status);
					return true;
				} else if (mrp instanceof LoginRejPacket) {
					return false;
				}
			}
		}
	}

	private void startKeepAlive() {
		if (pingInterval > 0) {
			timer = new Timer("KeepAlive (" + config.toString() +
					")");
			// The first ping fires one interval after login and then every interval; a failed
			// write is logged and the timer keeps running.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						writePacket(
								new UnknownPacket(MraPacket.MRIM_CS_PING,
										new byte[] {})
						);
						Log.d("QIP-MRA",
								"Sending keep-alive packet");
					} catch (IOException e) {
						error("Error sending KeepAliveUnit", e);
					}
				}
			}, pingInterval, pingInterval);
		}
	}

	private void loop() throws IOException {
		// Entries left from an earlier session would never be acknowledged, so pending actions
		// start empty.
		actionMap.clear();

		// Only returns by throwing; packet types not listed below are read and ignored.
		while (true) {
			MraPacket mrp = MraPacket.read(is);
			if (mrp == null) {
				throw new IOException("Premature end of connection");
			} else if (mrp instanceof LogoutPacket) {
				throw new IOException(
						"Your account is being used on another computer");
			} else if (mrp instanceof ContactListPacket) {
				readContactList((ContactListPacket) mrp);
			} else if (mrp instanceof UserInfoPacket) {
				readLocalUser((UserInfoPacket) mrp);
			} else if (mrp instanceof UserStatusPacket) {
				readStatus((UserStatusPacket) mrp);
			} else if (mrp instanceof ClAckPacket) {
				readClActionResult((ClAckPacket) mrp);
			} else if (mrp instanceof AuthPacket) {
				readAuth((AuthPacket) mrp);
			} else if (mrp instanceof MessagePacket) {
				readMessage((MessagePacket) mrp);
			} else if (mrp instanceof OfflineMsgPacket) {
				readOfflineMsg((OfflineMsgPacket) mrp);
			} else if (mrp instanceof AnketaInfoPacket) {
				readAnketaInfo((AnketaInfoPacket) mrp);
			}
		}
	}

	private void readAnketaInfo(AnketaInfoPacket aip) throws IOException {
		Map<String, String> fieldMap = aip.getFieldMap();
		String login = fieldMap.get("Username");
		String domain = fieldMap.get("Domain");
		String nick = fieldMap.get("Nickname");
		if (login == null ||
				domain == null ||
				nick == null) {
			warn("readAnketaInfo() - server returned incomplete information");
		} else {
			// Reply to the directory request sent after a contact add; the contact is found as
			// Username@Domain.
			MraContact contact = getContactByUid(login + "@" + domain);
			// An empty nickname leaves the contact unchanged; otherwise the new name is stored and
			// pushed to the server as a modify request.
			if (nick.length() > 0) {
				contact.setScreenName(nick);

				writeContact(contact,
						contact.getGroup(),
						MraPacket.MRIM_CS_MODIFY_CONTACT,
						ACTION_UPDATE);
			}
		}
	}

	private void readOfflineMsg(OfflineMsgPacket omp) throws IOException {
		Map<String[], String> contentMap = new HashMap<String[], String>();
		// extractContent fills contentMap and returns the From header. With no blank line ending
		// the headers, the map stays empty and processMessage returns false.
		String from = extractContent(contentMap, omp.getMessage());
		boolean processMessage = false;
		try {
			processMessage = processMessage(contentMap, from);
		} catch (final Exception e) {
			error("Message:\n" + omp.getMessage());
			throw new IOException("Error decoding message");
		}
		// Deletion is requested only when the message was delivered locally, echoing the two ids
		// the server sent.
		if (processMessage) {
			//  send DEL_OFFLINE packet
			OfflineMsgPacket dmp = new OfflineMsgPacket(MraPacket.MRIM_CS_DELETE_OFFLINE_MESSAGE);
			dmp.setFirstId(omp.getFirstId());
			dmp.setSecondId(omp.getSecondId());

			writePacket(dmp);
		} else {
			warn("Received unknown message format");
		}
	}

	/**
	 * Handles only the first content part of the message.
	 */
	private boolean processMessage(Map<String[], String> contentMap,
			String from)
			throws IOException {
		boolean result = false;
		// Parts are keyed by fresh arrays, so none replace each other; only one entry is taken
		// from the iterator.
		Iterator<Map.Entry<String[], String>> iterator = contentMap.entrySet().iterator();
		if (iterator.hasNext()) {
			Map.Entry<String[], String> e = iterator.next();
			String contentType = e.getKey()[0];
			String content = e.getValue();
			String charset = getSubheader(contentType,
					"charset");
			// Without a charset, text is assumed to be UTF-8.
			if (charset == null) {
				charset = "UTF-8";
			}
			String contentTransferEncoding = e.getKey()[1];
			if (contentTransferEncoding == null) {
				// With no transfer encoding given, auth requests are assumed to be base64 and
				// everything else 7bit.
				if ("application/x-mrim-auth-req".equals(contentType)) {
					contentTransferEncoding = "base64";
				} else {
					contentTransferEncoding = "7bit";
				}
			}
			byte[] msgData;
			if ("base64".equals(contentTransferEncoding)) {
				msgData = Base64Coder.decodeLines(content);
			} else if ("8bit".equals(contentTransferEncoding) ||
					"7bit".equals(contentTransferEncoding)) {
				// Seven- and eight-bit bodies are already text, so they are turned into bytes in
				// the declared charset and decoded again below.
				msgData = content.getBytes(charset);
			} else {
				warn("Unsupported content transfer encoding: " +
						contentTransferEncoding);
				return false;
			}
			if (contentType.startsWith("application/x-mrim-auth-req")) {
				int i = 0;
				// Skips a leading 4-byte field, then reads two length-prefixed UTF-16 strings.
				// Each step advances 4 bytes plus two per character, so a 2-character nick puts
				// the request text at offset 12.
				i += 4;
				String authSenderNick = MraUtils
						.parseUnicodeLps(msgData, i);
				i += 4 + authSenderNick.length() * 2;
				String authRequestText = MraUtils
						.parseUnicodeLps(msgData, i);
				i += 4 + authRequestText.length() * 2;

				// Offline auth requests are delivered as incoming requests that are not yet
				// granted.
				onReceiveMessage(from, authRequestText,
						AuthMessage.Type.REQUEST, false);
				result = true;
			} else if (contentType.startsWith("text/plain")) {
				String body = new String(msgData, 0,
						msgData.length, charset);
				onReceiveMessage(from, body);
				result = true;
			} else {
				warn("Unsupported content type: " + contentType);
				result = false;
			}
		}
		return result;
	}

	private static String extractContent(
			Map<String[], String> contentMap,
			String message) {

		Map<String, String> headers = getHeaders(message);
		if (headers == null) {
			return null;
		}
		String contentType = headers.get("Content-Type");
		String body = getBody(message);
		if (contentType == null || body == null) {
			return headers.get("From");
		}
		// Multipart bodies are split on each boundary line. parts[0] is the text before the first
		// boundary and is skipped; each remaining part is parsed recursively with its own headers.
		String boundary = getSubheader(contentType, "boundary");
		if (boundary != null) {
			String[] parts = body.split("\\-\\-" + boundary +
					"\r\n");
			for (int i = 1; i < parts.length; ++i) {
				extractContent(contentMap, parts[i]);
			}
		} else {
			String contentTransferEncoding = headers
					.get("Content-Transfer-Encoding");
			// Content type and transfer encoding, which may be null, form the key, and the raw
			// body is the value.
			contentMap.put(new String[] {contentType,
					contentTransferEncoding}, body);
		}
		// Returns the outer From header; From headers inside nested parts are ignored.
		return headers.get("From");
	}

	private static String getSubheader(String header, String subheader) {
		String val = null;
		if (header == null) {
			return null;
		}
		// Example: for text/plain; charset="UTF-8", the value runs from after charset= to the end,
		// is trimmed, and has its quotes stripped, giving UTF-8.
		int b = header.indexOf(subheader + "=");
		if (b != -1) {
			int j = header.indexOf(";", b);
			if (j == -1) {
				j = header.length();
			}
			val = header.substring(b + subheader.length() + 1, j)
					.trim();
			// The first and last characters are removed whenever the value starts with a quote.
			if (val.startsWith("\"") && val.length() > 1) {
				val = val.substring(1, val.length() - 1);
			}
		}
		return val;
	}

	private static String getBody(String message) {
		// The body is everything after the first blank line, or null when there is none.
		int i = message.indexOf("\r\n\r\n");
		String body;
		if (i == -1) {
			body = null;
		} else {
			body = message.substring(i + 4);
		}
		return body;
	}

	private static Map<String, String> getHeaders(String message) {

		Map<String, String> headers = new HashMap<String, String>();
		int i = message.indexOf("\r\n\r\n");
		if (i != -1) {
			String[] hdrs = message.substring(0, i).split("\r\n");
			for (String s : hdrs) {
				// Lines without a colon are skipped; the key is the text before the first colon,
				// and the value is the next colon-separated piece, trimmed.
				String[] l = s.split(":");
				if (l.length < 2) {
					continue;
				}
				String key = l[0].trim();
				String value = l[1].trim();
				headers.put(key, value);
			}
			return headers;
		}
		// Null, not an empty map, signals a message without a header terminator.
		return null;
	}

	private void readLocalUser(UserInfoPacket uip) throws IOException {
	}

	private void readAuth(AuthPacket mrp) {
		// An incoming authorize packet is shown as a granted reply with a localized text.
		onReceiveMessage(mrp.getEmail(),
				stringProvider.getString("auth_granted"),
				AuthMessage.Type.REPLY,
				true);
	}

	private void readClActionResult(ClAckPacket cap) throws IOException {
		// Failed operations are only logged; their entry stays in actionMap until the next loop
		// start clears it.
		if (cap.getStatus() != ClAckPacket.CONTACT_OPER_SUCCESS) {
			error("Unable to perform CL operation (msg = " +
					cap.getMsg() + ", status = " + cap.getStatus() +
					")");
		} else {
			ClActionPacket cp = actionMap.get(cap.getSeq());
			if (cp == null) {
				warn("No corresponding action for seq = " +
						cap.getSeq());
			} else {
				actionMap.remove(cap.getSeq());

				// Group requests carry the group id in the contact-id field, as writeGroup writes
				// it.
				if ((cp.getFlags() & ClActionPacket.CONTACT_FLAG_GROUP) == ClActionPacket.CONTACT_FLAG_GROUP) {
					String groupName = cp.getName();
					if (cp.getMsg() == MraPacket.MRIM_CS_ADD_CONTACT) {
						// Kept since the add (EntityAccount.addGroup) under its id, maybe renamed since.
						MraGroup group = getGroupById(cp.getContactId());
						if (group == null) {
							// Falls back to finding or creating the group by name when no group
							// holds that id.
							group = getGroupByName(groupName, true);
						}
						onAddGroup(group);
						group.setGroupId(cp.getContactId());
					} else if (cp.getMsg() == MraPacket.MRIM_CS_MODIFY_CONTACT) {
						if ((cp.getFlags() & ClActionPacket.CONTACT_FLAG_REMOVED) == ClActionPacket.CONTACT_FLAG_REMOVED) {
							onRemoveGroup(groupName);
						} else {
							onUpdateGroup(groupName, cp.getName());
						}
					} else {
						warn("Unknown action msg = " + cp.getMsg());
					}
				} else {
					// Contact requests resolve their target group from the group-id field.
					MraGroup group = getGroupById(cp.getGroupId());
					if (cp.getMsg() == MraPacket.MRIM_CS_ADD_CONTACT) {
						MraContact contact = onAddContact(cp.getName(),
								cp.getEmail(),
								group,
								true,
								false);
						contact.setContactId(cp.getContactId());
						//  send WP_REQUEST
						WpRequestPacket wrp = new WpRequestPacket();
						// Requests directory info for the new contact, and the reply arrives as
						// AnketaInfoPacket. The email must contain @, or indexing the domain part
						// fails.
						String[] emailParts = cp.getEmail().split("@");
						wrp.setLogin(emailParts[0]);
						wrp.setDomain(emailParts[1]);

						writePacket(wrp);
					} else if (cp.getMsg() == MraPacket.MRIM_CS_MODIFY_CONTACT) {
						if ((cp.getFlags() & ClActionPacket.CONTACT_FLAG_REMOVED) == ClActionPacket.CONTACT_FLAG_REMOVED) {
							onRemoveContact(cp.getEmail());
						} else {
							if (cp.isChangingGroups()) {
								onAddContact(cp.getName(),
										cp.getEmail(),
										group,
										true,
										false);
							} else {
								onUpdateContact(cp.getName(),
										cp.getEmail(),
										group);
							}
						}
					} else {
						warn("Unknown action msg = " + cp.getMsg());
					}
				}
			}
		}
	}

	private void readStatus(UserStatusPacket usp) {
		long status = usp.getStatus();
		MraContact c = getContactByUid(usp.getEmail());
		// The special-status URI is passed along so do-not-disturb can be told apart from other
		// user-defined statuses.
		Status newStatus = fromMraStatus(status,
				usp.getSpecStatusUri());
		setContactStatus(c, newStatus);
	}

	private void readContactList(ContactListPacket clp) throws IOException {
		// A contact list that is not OK ends the session.
		if (clp.getStatus() != ContactListPacket.GET_CONTACTS_OK) {
			throw new IOException("Contact list status: " +
					clp.getStatus());
		}

		// Group ids are list positions starting at 0, counting removed groups; the list A,
		// removed, B gives ids 0 and 2.
		long groupId = -1;
		for (GroupData gd : clp.getGroups()) {
			++groupId;
			if ((gd.getFlags() & ClActionPacket.CONTACT_FLAG_REMOVED) == ClActionPacket.CONTACT_FLAG_REMOVED) {
				//  such group has been removed
				continue;
			}
			String groupName = gd.getName();
			MraGroup group = getGroupByName(groupName, true);
			onAddGroup(group);
			group.setGroupId(groupId);
		}

		// Contact ids are positions starting at MRIM_MAX_GROUPS, counting removed entries, so the
		// first contact gets 20.
		long contactId = MRIM_MAX_GROUPS - 1;
		for (ContactData cd : clp.getContacts()) {
			++contactId;
			if ((cd.getFlags() & ClActionPacket.CONTACT_FLAG_REMOVED) == ClActionPacket.CONTACT_FLAG_REMOVED) {
				continue;
			}
			// Contacts the server marks as not authorized are added as waiting for authorization.
			boolean waitingForAuth = (cd.getSrvFlags() & ContactData.CONTACT_INTFLAG_NOT_AUTHORIZED) == ContactData.CONTACT_INTFLAG_NOT_AUTHORIZED;
			MraContact contact = onAddContact(cd.getNick(),
					cd.getEmail(),
					getGroupById(cd.getGroupId()),
					waitingForAuth, false);
			contact.setContactId(contactId);
			//  read status
			Status newStatus = fromMraStatus(cd.getStatus(),
					cd.getSpecStatusUri());
			setContactStatus(contact, newStatus);
		}
	}

	private void readMessage(MessagePacket messagePacket) throws IOException {
		// Notification messages are dropped entirely, with no delivery receipt.
		if ((messagePacket.getFlags() &
				MessagePacket.MESSAGE_FLAG_NOTIFY) !=
				MessagePacket.MESSAGE_FLAG_NOTIFY) {
			if ((messagePacket.getFlags() &
					MessagePacket.MESSAGE_FLAG_AUTHORIZE) ==
					MessagePacket.MESSAGE_FLAG_AUTHORIZE) {
				onReceiveMessage(messagePacket.getEmail(),
						messagePacket.getAuthRequestText(),
						AuthMessage.Type.REQUEST,
						false);
			} else {

				onReceiveMessage(messagePacket.getEmail(),
						messagePacket.getMessage());
			}
			// A receipt naming the message id is sent unless the sender set the no-receive flag.
			if ((messagePacket.getFlags() &
					MessagePacket.MESSAGE_FLAG_NORECV) !=
					MessagePacket.MESSAGE_FLAG_NORECV) {
				// send a response packet
				MessageRcvPacket mrp = new  MessageRcvPacket();
				mrp.setEmail(messagePacket.getEmail());
				mrp.setMsgId(messagePacket.getMsgId());

				writePacket(mrp);
			}
		}
	}

	/**
	 * Synchronized because the keep-alive timer thread and the session code write to the same
	 * stream. A preset sequence, as in writeContact, is kept.
	 */
	private synchronized void writePacket(MraPacket mrp) throws IOException {
		if (mrp.getSeq() == 0) {
			mrp.setSeq(seqGen.getNextId());
		}
		mrp.setFrom(0);
		mrp.setFromport(0);
		mrp.write(os);
	}

	private void writeHello() throws IOException {
		// The state is set before writing, so login treats the first reply as the hello
		// acknowledgement.
		internalState = MR_STATE_HELLO;
		byte[] hello = new byte[4];
		hello[0] = 0x78;
		writePacket(
				new UnknownPacket(MraPacket.MRIM_CS_HELLO, hello));
	}

	private void writeLogin(Status status) throws IOException {
		Login2Packet login2Packet = new Login2Packet();
		login2Packet.setLang("ru");
		login2Packet.setLogin(getConfig().getLogin());
		login2Packet.setPassword(getConfig().getPassword());
		login2Packet.setSpecStatusUri(Status.DO_NOT_DISTURB == status ? MR_SPEC_STATUS_DND : "");
		login2Packet.setStatus(toMraStatus(status));
		login2Packet.setUserAgent(
				"client=\"" + getClass().getName() +
						"\" version=\"1.1\" build=\"1100\"");
		login2Packet.setUserAgentDesc(getClass().getName());
		login2Packet.setxStatusTitle("");
		login2Packet.setxStatusDesc("");

		writePacket(login2Packet);
		// The phase switches only after the login packet is written; a failed write leaves it in
		// the hello phase.
		internalState = MR_STATE_AUTHORIZE;
	}

	private static long toMraStatus(Status status) {

		// Invisible is the invisible flag added to the online value. Do-not-disturb maps to the
		// user-defined value, and callers add the DND URI. Any other status becomes
		// undeterminated.
		return (status == Status.ONLINE) ? MR_STATUS_ONLINE :
				(status == Status.OFFLINE) ? MR_STATUS_OFFLINE :
						(status == Status.AWAY) ? MR_STATUS_AWAY :
								(status == Status.INVISIBLE) ? (MR_STATUS_FLAG_INVISIBLE +
										MR_STATUS_ONLINE) :
										(status == Status.DO_NOT_DISTURB) ? MR_STATUS_USER_DEFINED :
												MR_STATUS_UNDETERMINATED;
	}

	private static Status fromMraStatus(long s, String specStatus) {

		// Order matters: exact offline and away come first, then the invisible bit, then
		// user-defined with the DND URI. Anything else, including undeterminated, reads as online.
		return (s == MR_STATUS_OFFLINE) ? Status.OFFLINE :
				(s == MR_STATUS_AWAY) ? Status.AWAY :
						(s & MR_STATUS_FLAG_INVISIBLE) == MR_STATUS_FLAG_INVISIBLE ? Status.INVISIBLE :
								(s == MR_STATUS_USER_DEFINED && MR_SPEC_STATUS_DND
										.equals(specStatus)) ? Status.DO_NOT_DISTURB :
										Status.ONLINE;
	}

	/**
	 * An inner class, so message keys are resolved through the owning account's stringProvider;
	 * each instance needs an enclosing MraAccount.
	 */
	public class MraException
			extends ImException {

		private static final long serialVersionUID = -1529319666247561087L;

		public MraException(String messageKey) {
			super(stringProvider, messageKey);
		}

		public MraException(String messageKey, Object... params) {
			super(stringProvider, messageKey, params);
		}

		public MraException(Throwable cause, String messageKey) {
			super(cause, stringProvider, messageKey);
		}

		public MraException(Throwable cause, String messageKey,
				Object... params) {
			super(cause, stringProvider, messageKey,
					params);
		}
	}
}
