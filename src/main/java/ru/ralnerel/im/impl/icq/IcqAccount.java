/*
 * Connects an account to an ICQ (OSCAR) service, runs its session and maps protocol traffic onto
 * the generic account model. startSession logs in on the login server to get a cookie and server
 * address, then reconnects there, and loop reads units on that thread. loop steps internalState
 * through sending the cookie, requesting the contact list and going ready, then hands each session
 * unit to a read* handler. Every outgoing unit passes through writeSnac and write, which number
 * SNACs and FLAPs under the account lock and keep each sent SsiUnit in actionMap, so readSsiResult
 * can apply the server's confirmation of contact, group and privacy changes. A keep-alive timer
 * starts once the list is loaded, and cleanup cancels it and closes the socket.
 */
package ru.ralnerel.im.impl.icq;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import ru.ralnerel.im.ImException;
import ru.ralnerel.im.PropertyProvider;
import ru.ralnerel.im.StringProvider;
import ru.ralnerel.im.impl.EntityAccount;
import ru.ralnerel.im.impl.icq.oscar.ConnectUnit;
import ru.ralnerel.im.impl.icq.oscar.DeleteOfflineMsgUnit;
import ru.ralnerel.im.impl.icq.oscar.DisconnectUnit;
import ru.ralnerel.im.impl.icq.oscar.EndOfOfflineMsgsUnit;
import ru.ralnerel.im.impl.icq.oscar.FlapUnit;
import ru.ralnerel.im.impl.icq.oscar.IcbmUnit;
import ru.ralnerel.im.impl.icq.oscar.KeepAliveUnit;
import ru.ralnerel.im.impl.icq.oscar.MetaRequestUnit;
import ru.ralnerel.im.impl.icq.oscar.MetaResponseUnit;
import ru.ralnerel.im.impl.icq.oscar.OfflineMsgReqUnit;
import ru.ralnerel.im.impl.icq.oscar.OfflineMsgUnit;
import ru.ralnerel.im.impl.icq.oscar.SnacUnit;
import ru.ralnerel.im.impl.icq.oscar.SsiAuthUnit;
import ru.ralnerel.im.impl.icq.oscar.SsiItem;
import ru.ralnerel.im.impl.icq.oscar.SsiResultUnit;
import ru.ralnerel.im.impl.icq.oscar.SsiUnit;
import ru.ralnerel.im.impl.icq.oscar.Tlv;
import ru.ralnerel.im.impl.icq.oscar.UinRequestUnit;
import ru.ralnerel.im.impl.icq.oscar.UinResponseUnit;
import ru.ralnerel.im.impl.icq.oscar.UserInfoItem;
import ru.ralnerel.im.impl.icq.oscar.UserInfoUnit;
import ru.ralnerel.im.model.AuthMessage;
import ru.ralnerel.im.model.Status;
import ru.ralnerel.im.services.AccountLogger;
import ru.ralnerel.util.IoUtils;
import ru.ralnerel.util.SimpleIdGenerator;

public class IcqAccount extends EntityAccount<IcqContact, IcqMessage, IcqGroup> {

	/**
	 * Message keys given to IcqException; the localized text comes from the StringProvider.
	 */
	public static final String ERROR_ICQ_SERVER = "error_icq_srv_error";
	public static final String ERROR_RATE_LIMIT = "error_rate_limit";
	public static final String ERROR_SSI_BEGIN = "error_ssi_begin";
	public static final String ERROR_SSI_END = "error_ssi_end";

	/**
	 * Steps of internalState, which loop moves strictly forward: 0, then 1 after the cookie is
	 * sent, then 2 once the list is requested, then 3 once writeReady has run.
	 */
	private static final int ICQ_STATE_NEGOTIATION = 0;
	private static final int ICQ_STATE_COOKIE_SENT = 1;
	private static final int ICQ_STATE_CL_REQUESTED = 2;
	private static final int ICQ_STATE_SESSION = 3;

	/**
	 * Bit values of the 16-bit status word: sendStatusSnac writes one of them, and toStatus tests
	 * a received word against them in this order.
	 */
	private static final int STATUS_ONLINE = 0;
	private static final int STATUS_AWAY = 1;
	private static final int STATUS_DND = 2;
	private static final int STATUS_NA = 4;
	private static final int STATUS_OCCUPIED = 16;
	private static final int STATUS_FREE4CHAT = 32;
	private static final int STATUS_INVISIBLE = 256;
	private static final int STATUS_DCDISABLED = 256;

	/**
	 * FLAP sequence number: write increments it before each send, so the first unit goes out as 1,
	 * and 32767 is followed by 0.
	 */
	private int flapSeq;
	/**
	 * SNAC request id: it grows with every writeSnac, and it is the key for actionMap and for
	 * matching server results in readSsiResult.
	 */
	private long snacSeq;
	/**
	 * Item id of the privacy item. It is null until the contact list reports one or sendStatusSnac
	 * first adds one, and loop resets it for each new session.
	 */
	private Integer pdInfoId;
	/**
	 * Handshake step of the current connection, separate from the inherited sessionState.
	 */
	private int internalState;
	private Timer timer;

	private static final int KEEPALIVE_INTERVAL = 60 * 1000;
	private static final byte[] CLI_READY_DATA;

	static {
		// Family version entries sent with the client-ready SNAC
		byte[] data = new byte[88];
		// Only the nonzero bytes are assigned; every other byte of the 88 keeps Java's default
		// zero.
		data[1] = 0x22;
		data[3] = 0x01;
		data[4] = 0x01;
		data[5] = 0x10;
		data[6] = 0x16;
		data[7] = 0x4F;
		data[9] = 0x01;
		data[11] = 0x04;
		data[12] = 0x01;
		data[13] = 0x10;
		data[14] = 0x16;
		data[15] = 0x4F;
		data[17] = 0x13;
		data[19] = 0x04;
		data[20] = 0x01;
		data[21] = 0x10;
		data[22] = 0x16;
		data[23] = 0x4F;
		data[25] = 0x02;
		data[27] = 0x01;
		data[28] = 0x01;
		data[29] = 0x10;
		data[30] = 0x16;
		data[31] = 0x4F;
		data[33] = 0x03;
		data[35] = 0x01;
		data[36] = 0x01;
		data[37] = 0x10;
		data[38] = 0x16;
		data[39] = 0x4F;
		data[41] = 0x15;
		data[43] = 0x01;
		data[44] = 0x01;
		data[45] = 0x10;
		data[46] = 0x16;
		data[47] = 0x4F;
		data[49] = 0x04;
		data[51] = 0x01;
		data[52] = 0x01;
		data[53] = 0x10;
		data[54] = 0x16;
		data[55] = 0x4F;
		data[57] = 0x06;
		data[59] = 0x01;
		data[60] = 0x01;
		data[61] = 0x10;
		data[62] = 0x16;
		data[63] = 0x4F;
		data[65] = 0x09;
		data[67] = 0x01;
		data[68] = 0x01;
		data[69] = 0x10;
		data[70] = 0x16;
		data[71] = 0x4F;
		data[73] = 0x0A;
		data[75] = 0x01;
		data[76] = 0x01;
		data[77] = 0x10;
		data[78] = 0x16;
		data[79] = 0x4F;
		data[81] = 0x0B;
		data[83] = 0x01;
		data[84] = 0x01;
		data[85] = 0x10;
		data[86] = 0x16;
		data[87] = 0x4F;
		CLI_READY_DATA = data;
	}
	/**
	 * SsiUnits sent but not yet confirmed, keyed by SNAC request id. It is synchronized because
	 * writes come from caller threads while readSsiResult runs on the loop thread.
	 */
	private final Map<Long, SsiUnit> actionMap;
	/**
	 * Contacts whose group id was not yet known when they were read, keyed by that id. loop
	 * assigns them their groups once the whole list has arrived.
	 */
	private final Map<Integer, List<IcqContact>> groupContactsMap;
	private final SimpleIdGenerator reqIdGen = new SimpleIdGenerator();

	public IcqAccount(PropertyProvider propertyProvider, StringProvider stringProvider, AccountLogger logger) {
		super(IcqContact.class, IcqMessage.class, IcqGroup.class, propertyProvider, stringProvider, logger);
		actionMap = Collections.synchronizedMap(new HashMap<Long, SsiUnit>());
		groupContactsMap = new HashMap<Integer, List<IcqContact>>();
	}

	@Override
	public synchronized IcqMessage sendMessage(String uid, String body) throws ImException {

		if(sessionState != ICQ_STATE_SESSION) {
			throw new IcqException("error_not_online");
		}

		IcbmUnit icbmUnit = new IcbmUnit();
		// The text goes out as UTF-16BE on the plain channel, and the local copy is recorded only
		// after the write succeeds.
		icbmUnit.setCapabilities(new byte[1]);
		icbmUnit.setCharset(OscarUtils.CHARSET_UTF16_BE);
		icbmUnit.setMessage(body);
		icbmUnit.setMsgChannel(IcbmUnit.MSG_PLAIN);
		icbmUnit.setScreenName(uid);
		try {
			writeSnac(icbmUnit, SnacUnit.FAMILY_ICBM, SnacUnit.COMMAND_ICBM_SEND);
		} catch(IOException e) {
			throw new IcqException(e, "error_on_message");
		}

		IcqMessage msg = createMessage(localUser.getUid(), uid, body);
		onSendMessage(msg);

		return msg;
	}

	@Override
	public synchronized AuthMessage<IcqContact> sendAuthRequest(String uid) throws ImException {

		if(sessionState != ICQ_STATE_SESSION) {
			throw new IcqException("error_not_online");
		}

		AuthMessage<IcqContact> request = createAuthRequest(uid);
		// The request is built first so its body can serve as the reason text. onSendMessage is
		// reached only if the write did not throw.
		try {
			SsiAuthUnit authUnit = new SsiAuthUnit();
			authUnit.setUin(uid);
			authUnit.setReason(request.getBody());
			writeSnac(authUnit, SnacUnit.FAMILY_SSI, SnacUnit.COMMAND_SSI_SEND_AUTH_REQ);
		} catch(IOException e) {
			throw new IcqException(e, "error_on_request");
		}

		onSendMessage(request);

		return request;
	}

	@Override
	public synchronized void sendAuthReply(String uid, boolean granted) throws ImException {

		if(sessionState != ICQ_STATE_SESSION) {
			throw new IcqException("error_not_online");
		}

		// A grant sends three SNACs in order: a future-auth grant, the reply itself, and an auth
		// request back to the same user. A refusal sends only the reply. If any write fails, the
		// SNACs after it are not sent.
		if(granted) {
			try {
				SsiAuthUnit authUnit = new SsiAuthUnit();
				authUnit.setUin(uid);
				authUnit.setReason(stringProvider.getString("auth_granted"));
				writeSnac(authUnit, SnacUnit.FAMILY_SSI, SnacUnit.COMMAND_SSI_GRANT_FUTURE_AUTH);
			} catch(IOException e) {
				throw new IcqException(e, "error_on_reply");
			}
		}

		try {
			SsiAuthUnit authUnit = new SsiAuthUnit();
			authUnit.setUin(uid);
			authUnit.setReason(stringProvider.getString(granted ?  "auth_granted" : "auth_declined"));
			authUnit.setAuthorized(granted);
			writeSnac(authUnit, SnacUnit.FAMILY_SSI, SnacUnit.COMMAND_SSI_SEND_AUTH_REPLY);
		} catch(IOException e) {
			throw new IcqException(e, "error_on_reply");
		}

		if(granted) {
			try {
				SsiAuthUnit authUnit = new SsiAuthUnit();
				authUnit.setUin(uid);
				authUnit.setReason("You were added");
				writeSnac(authUnit, SnacUnit.FAMILY_SSI, SnacUnit.COMMAND_SSI_SEND_AUTH_REQ);
			} catch(IOException e) {
				throw new IcqException(e, "error_on_request");
			}
		}
	}

	@Override
	public void addContact(String uid, String groupName) throws ImException {
		addContact(uid, groupName, SnacUnit.COMMAND_SSI_ADD);
	}

	@Override
	public void updateContact(String uid, String newNick) throws ImException {
		updateContact(uid, newNick, SnacUnit.COMMAND_SSI_UPDATE);
	}

	@Override
	public void removeContact(String uid) throws ImException {
		removeContact(uid, SnacUnit.COMMAND_SSI_REMOVE);
	}

	@Override
	public void addGroup(String groupName) throws ImException {
		addGroup(groupName, SnacUnit.COMMAND_SSI_ADD);
	}

	@Override
	public void updateGroup(String oldName, String newName) throws ImException {
		updateGroup(oldName, newName, SnacUnit.COMMAND_SSI_UPDATE);
	}

	@Override
	public void removeGroup(String groupName) throws ImException {
		removeGroup(groupName, SnacUnit.COMMAND_SSI_REMOVE);
	}

	@Override
	public void moveToGroup(String uid, String groupName) throws ImException {

		// Both writes are flagged ACTION_MOVE, which sets setChangingGroups on each unit.
		// readSsiResult then skips the nick lookup on the add half, because the contact is already
		// known.
		IcqContact contact = getContactByUid(uid);
		IcqGroup oldGroup = contact.getGroup();
		IcqGroup newGroup = getGroupByName(groupName, false);

		beginClTransaction();

		try {
			// A contact in the dummy group has no server-side group item to remove, so only the
			// add is sent.
			if(!oldGroup.isDummy())
				writeContact(contact, oldGroup, SnacUnit.COMMAND_SSI_REMOVE, ACTION_MOVE);
			writeContact(contact, newGroup, SnacUnit.COMMAND_SSI_ADD, ACTION_MOVE);
		} catch(IOException e) {
			throw new ImException(e, stringProvider, "error_on_remove_contact");
		}

		endClTransaction();
	}

	@Override
	protected void startSession(Status status) throws ImException {

		DisconnectUnit srvCookie;

		try {
			srvCookie = authorize();
		} catch(IOException e) {
			throw new IcqException(e, "error_auth_error");
		}

		// A null error means the reply carries a cookie and server address. Codes 1, 4 and 5 map
		// to a login failure, 24 to the rate-limit key, and any other code is logged and reported
		// as a server error.
		Integer error = srvCookie.getError();
		if(error != null) {
			switch(error) {
			case 1:
			case 4:
			case 5:
				throw new IcqException("error_auth_failed");
			case 24:
				throw new IcqException(ERROR_RATE_LIMIT);
			default:
				error("Server error: " + error);
				throw new IcqException(ERROR_ICQ_SERVER);
			}
		}

		try {
			openSocket(srvCookie.getServer());
		} catch(IOException e) {
			throw new IcqException(e, "error_on_connect");
		}

		// Moving the session state away from 0 keeps loop's while condition true, and loop runs
		// until that state is back at 0 or a read throws.
		onChangeSessionState(ICQ_STATE_CL_REQUESTED);

		// Any failure during the session, including non-IO exceptions from the handlers, is
		// wrapped as error_in_session.
		try {
			loop(srvCookie, status);
		} catch(Exception e) {
			throw new IcqException(e, "error_in_session");
		}
	}

	@Override
	protected void sendStatus(Status status) throws ImException {
		try {
			sendStatusSnac(status);
		} catch(IOException e) {
			throw new IcqException(e, "error_on_status");
		}
	}

	@Override
	protected void stopSession() throws ImException {
		try {
			write(new DisconnectUnit());
		} catch(IOException e) {
			throw new IcqException(e, "error_on_disconnect");
		}
	}

	@Override
	protected void cleanup() {
		// The timer exists only after the contact list was loaded, so it can still be null here.
		closeSocket();
		if(timer != null) timer.cancel();
	}

	/**
	 * Contacts and groups take ids from the same random pool, and idExists checks both sets.
	 */
	@Override
	protected Long generateContactId() {
		return generateNewIdForSsiItem();
	}

	@Override
	protected Long generateGroupId() {
		return generateNewIdForSsiItem();
	}

	/**
	 * Contact items always carry TLV 0x131, which readSsiResult relies on when the server
	 * confirms. A null or dummy group is written as group id 0.
	 */
	@Override
	protected void writeContact(IcqContact contact, IcqGroup group, int command, int contactAction) throws IOException {

		// The item name is the uid, and the display name travels in TLV 0x131 using the platform
		// default charset, which readSsiResult decodes with the same default. TLV 0x66 marks a
		// contact still waiting for authorization; readSsiItems reads its mere presence back as
		// that flag.
		SsiUnit unit = new SsiUnit();

		Tlv tlv = new Tlv(0x131, contact.getScreenName().getBytes());
		List<Tlv> tlvs = new ArrayList<Tlv>();
		tlvs.add(tlv);

		if(contact.isWaitingForAuth()) tlvs.add(new Tlv(0x66, new byte[0]));

		// These three empty TLVs are only added for add and update, never for remove.
		if(command == SnacUnit.COMMAND_SSI_ADD || command == SnacUnit.COMMAND_SSI_UPDATE) {
			tlvs.add(new Tlv(0x13a, new byte[0]));
			tlvs.add(new Tlv(0x13c, new byte[0]));
			tlvs.add(new Tlv(0x137, new byte[0]));
		}

		SsiItem item = new SsiItem();
		if(group != null && !group.isDummy()) {
			item.setGroupId(group.getGroupId().intValue());
		} else {
			item.setGroupId(0);
		}

		item.setItemId(contact.getContactId().intValue());
		item.setName(contact.getUid());
		item.setTlvs(tlvs);
		item.setType(SsiItem.BUDDY);

		unit.setItems(new SsiItem[]{
			item
		});

		unit.setChangingGroups(contactAction == ACTION_MOVE);
		writeSnac(unit, SnacUnit.FAMILY_SSI, command);
	}

	@Override
	protected void writeGroup(IcqGroup group, int command, boolean remove) throws IOException {

		SsiUnit unit = new SsiUnit();
		SsiItem item = new SsiItem();
		item.setGroupId(group.getGroupId().intValue());
		// Item id 0 together with type GROUP makes this the group's own item; its contacts are
		// separate BUDDY items under the same group id.
		item.setItemId(0);
		item.setName(group.getName());
		item.setType(SsiItem.GROUP);

		unit.setItems(new SsiItem[]{
			item
		});

		writeSnac(unit, SnacUnit.FAMILY_SSI, command);
	}

	@Override
	protected void beginClTransaction() throws ImException {
		try {
			// Begin and end are empty SNACs that bracket a batch of list edits such as the two
			// halves of moveToGroup.
			SnacUnit ssiEditBegin = new SnacUnit();
			ssiEditBegin.setSnacData(new byte[0]);
			writeSnac(ssiEditBegin, SnacUnit.FAMILY_SSI, SnacUnit.COMMAND_SSI_EDIT_BEGIN);
		} catch(IOException e) {
			throw new IcqException(e, ERROR_SSI_BEGIN);
		}
	}

	@Override
	protected void endClTransaction() throws ImException {
		try {
			SnacUnit ssiEditEnd = new SnacUnit();
			ssiEditEnd.setSnacData(new byte[0]);
			writeSnac(ssiEditEnd, SnacUnit.FAMILY_SSI, SnacUnit.COMMAND_SSI_EDIT_END);
		} catch(IOException e) {
			throw new IcqException(e, ERROR_SSI_END);
		}
	}

	private DisconnectUnit authorize() throws IOException {

		DisconnectUnit srvCookie;

		// The login exchange uses its own short-lived connection: one ident unit out, then two
		// units back.
		openSocket("login.icq.com:5190");

		ConnectUnit cliIdent = new ConnectUnit();
		cliIdent.setBuild(0xCD1);
		cliIdent.setClientIdNum(0x010A);
		cliIdent.setClientIdString("ICQ Inc. - Product of ICQ (TM).2000b.4.65.1.3281.85");
		cliIdent.setCountry("us");
		cliIdent.setDistrib(0x55);
		cliIdent.setLang("en");
		cliIdent.setMajorVersion(0x01);
		cliIdent.setMinorVersion(0x04);
		cliIdent.setLesserVersion(0x41);
		cliIdent.setPassword(getConfig().getPassword());
		cliIdent.setUin(getConfig().getLogin());
		write(cliIdent);

		// The first unit read is discarded. The second is expected to be a DisconnectUnit carrying
		// either an error or the cookie and server address.
		FlapUnit.read(is);

		srvCookie = (DisconnectUnit)FlapUnit.read(is);

		// The login socket is closed before startSession opens the socket for the session server.
		closeSocket();
		return srvCookie;
	}

	private void loop(DisconnectUnit srvCookie, Status onlineStatus) throws IOException {

		// Per-connection state is reset so entries and ids from an earlier session cannot match
		// this one.
		actionMap.clear();
		internalState = ICQ_STATE_NEGOTIATION;
		groupContactsMap.clear();
		pdInfoId = null;

		FlapUnit flapUnit;

		while(sessionState != ICQ_STATE_NEGOTIATION) {

			flapUnit = FlapUnit.read(is);

			// Error SNACs are logged and skipped in every state, and they do not advance the
			// handshake.
			if(flapUnit instanceof SnacUnit && ((SnacUnit)flapUnit).getFamilyCommand() == SnacUnit.COMMAND_ERROR) {
				readError((SnacUnit)flapUnit);
				continue;
			}

			// The content of the first non-error unit is ignored; its arrival alone triggers the
			// cookie. The next unit triggers the contact list request in the same way.
			if(internalState == ICQ_STATE_NEGOTIATION) {
				writeCookie(srvCookie);
				continue;
			}

			if(internalState == ICQ_STATE_COOKIE_SENT) {
				writeContactListRequest();
				continue;
			}

			if(internalState == ICQ_STATE_CL_REQUESTED) {

				if(flapUnit instanceof SsiUnit) {

					SsiUnit ssiUnit = (SsiUnit)flapUnit;

					// Items are recorded from every part of the list, even before the check below
					// decides whether more parts follow.
					readSsiItems(ssiUnit);

					// A part with last-change 0 and flag bit 0 set is treated as not the last one.
					// Example: flags 1 with lastChange 0 keeps waiting, while flags 0 completes
					// the list.
					int lastChange = ssiUnit.getLastChange().intValue();
					if(lastChange == 0 && (ssiUnit.getFlags() & 1) == 1)
						continue;

					info("Loaded " + contacts.size() + " contact(s).");

					// Every group has been read by now, so each deferred contact can be given its
					// group.
					for(Map.Entry<Integer, List<IcqContact>> entry : groupContactsMap.entrySet()) {
						IcqGroup group = getGroupById(entry.getKey());
						for(IcqContact contact : entry.getValue()) contact.setGroup(group);
					}

					groupContactsMap.clear();

					// Order matters: writeReady sets the local uid, and writeRequestUnit needs it
					// as the sender of the offline message request.
					writeContactListAck();
					writeReady(onlineStatus);
					startKeepAlive();

					OfflineMsgReqUnit omru = new OfflineMsgReqUnit();
					writeRequestUnit(omru);
				}

				continue;
			}

			// Units of any other type are ignored in the session state.
			if(internalState == ICQ_STATE_SESSION) {

				if(flapUnit instanceof DisconnectUnit) readDisconnect((DisconnectUnit)flapUnit);

				else if(flapUnit instanceof UserInfoUnit) readUserStatus((UserInfoUnit)flapUnit);

				else if(flapUnit instanceof IcbmUnit) readMessage((IcbmUnit)flapUnit);

				else if(flapUnit instanceof SsiAuthUnit) readAuthMessage((SsiAuthUnit)flapUnit);

				else if(flapUnit instanceof SsiResultUnit) readSsiResult((SsiResultUnit)flapUnit);

				else if(flapUnit instanceof SsiUnit) readSsiItems((SsiUnit)flapUnit);

				else if(flapUnit instanceof MetaResponseUnit) readMeta((MetaResponseUnit)flapUnit);
			}
		}
	}

	private void readDisconnect(DisconnectUnit unit) throws IOException {
		throw new IOException("Received DisconnectUnit (code = " + unit.getError().toString()
				+ ", message = " + unit.getDescription() + ")");
	}

	/**
	 * Handles both the initial list replies and later pushes from the server. BUDDY items are
	 * added on ADD or REPLY, and on UPDATE they change the nick and the auth flag of a contact
	 * that is already known. Items of any other command or type are ignored.
	 */
	private void readSsiItems(SsiUnit resUnit) {

		int cmd = resUnit.getFamilyCommand();

		SsiItem[] items = resUnit.getItems();
		for(SsiItem item : items) {

			String itemName = item.getName();
			int itemId = item.getItemId();
			int groupId = item.getGroupId();

			switch(item.getType()) {
			case SsiItem.BUDDY:
				IcqContact contact = getContactByUid(itemName);

				if(cmd == SnacUnit.COMMAND_SSI_ADD || cmd == SnacUnit.COMMAND_SSI_REPLY) {

					byte[] nickRaw = item.get(0x131);

					String nick;
					// Without TLV 0x131 the uid itself serves as the nick.
					if(nickRaw == null) {
						nick = item.getName();
					} else {
						nick = IoUtils.parseString(nickRaw);
					}

					boolean awaitingAuth = item.get(0x66) != null;

					IcqGroup group = (groupId != 0) ? getGroupById(groupId) : null;

					contact = onAddContact(nick, item.getName(), group, awaitingAuth, false);

					// The group may not be loaded yet, so the contact is kept under its group id
					// until the list is complete. Group id 0 is no group: it keeps the dummy group.
					if(group == null && groupId != 0) {

						List<IcqContact> cList = groupContactsMap.get(groupId);
						if(cList == null) {
							cList = new ArrayList<IcqContact>();
							groupContactsMap.put(groupId, cList);
						}

						cList.add(contact);
					}

					// Set after onAddContact so the contact carries its server item id for later
					// updates and removes.
					contact.setContactId(new Long(itemId));

				} else if(cmd == SnacUnit.COMMAND_SSI_UPDATE && contact != null) {

					byte[] nickRaw = item.get(0x131);

					if(nickRaw != null) {
						String nick = IoUtils.parseString(nickRaw);
						contact.setScreenName(nick);
					}

					// When the flag drops from set to clear, an auth-granted reply is raised, and
					// setWaitingForAuth is not called in that branch. Every other combination
					// simply stores the new flag.
					boolean newWaitForAuth = item.get(0x66) != null;

					if(!newWaitForAuth && contact.isWaitingForAuth()) {
						onReceiveMessage(itemName, stringProvider.getString("auth_granted"), AuthMessage.Type.REPLY, true);
					} else {
						contact.setWaitingForAuth(newWaitForAuth);
					}
				}

				break;
			case SsiItem.GROUP:
				// Group id 0 is never added as a group, matching the use of 0 for a contact
				// without a group.
				if(groupId != 0 && (cmd == SnacUnit.COMMAND_SSI_ADD || cmd == SnacUnit.COMMAND_SSI_REPLY)) {
					IcqGroup group = getGroupByName(itemName, true);
					group.setGroupId(new Long(groupId));
					onAddGroup(group);
				}

				break;
			case SsiItem.PDINFO:
				// The privacy item, which sendStatusSnac updates from now on.
				pdInfoId = itemId;
				break;
			}
		}
	}

	/**
	 * Applies the server's confirmation of a change this account sent, by matching the SNAC
	 * request id to the unit kept in actionMap. Only a zero code is applied; any other code is
	 * logged and the entry stays in the map.
	 */
	private void readSsiResult(SsiResultUnit resUnit) throws IOException {

		long reqId = resUnit.getRequestId();
		int code = resUnit.getCode();

		if(code != 0) {
			error("Received SSI error: " + code);
			return;
		}

		SsiUnit ssiUnit = actionMap.get(reqId);
		if(ssiUnit == null) {
			warn("No corresponding action for server response (request id = " + reqId + ")");
			return;
		}

		actionMap.remove(reqId);

		for(SsiItem item : ssiUnit.getItems()) {

			String itemName = item.getName();
			int itemId = item.getItemId();
			int groupId = item.getGroupId();

			// Looked up for every item, buddies included, before the switch on type.
			IcqGroup group = getGroupById(groupId);

			switch(item.getType()) {
			case SsiItem.BUDDY:

				// TLV 0x131 is read without a null check; writeContact always adds it, so
				// confirmed contact items carry it.
				String nick = new String(item.get(0x131));

				switch(ssiUnit.getFamilyCommand()) {
				case SnacUnit.COMMAND_SSI_ADD:
					IcqContact contact = onAddContact(nick, itemName, group, item.get(0x66) != null, false);
					contact.setContactId(new Long(itemId));

					// For a fresh add, a user info request is sent, and readMeta uses the answer
					// to fill in the nick. Moves skip it.
					if(!ssiUnit.isChangingGroups()) {
						UinRequestUnit uru = new UinRequestUnit();
						uru.setUinToFind(itemName);
						writeRequestUnit(uru);
					}
					break;
				case SnacUnit.COMMAND_SSI_UPDATE:
					onUpdateContact(nick, itemName, group);
					break;
				case SnacUnit.COMMAND_SSI_REMOVE:
					onRemoveContact(itemName);
				}

				break;

			case SsiItem.GROUP:

				switch(ssiUnit.getFamilyCommand()) {
				case SnacUnit.COMMAND_SSI_ADD:
					// Kept since the add (EntityAccount.addGroup) under its id, maybe renamed since.
					if(group == null) group = getGroupByName(itemName, true);
					onAddGroup(group);
					group.setGroupId(new Long(groupId));
					break;
				case SnacUnit.COMMAND_SSI_UPDATE:
					onUpdateGroup(group.getName(), itemName);
					break;
				case SnacUnit.COMMAND_SSI_REMOVE:
					onRemoveGroup(group.getName());
				}
				break;
			}
		}
	}

	/**
	 * Only the receive-request and receive-reply commands set a type. Any other command passes a
	 * null type on to onReceiveMessage.
	 */
	private void readAuthMessage(SsiAuthUnit authUnit) {
		AuthMessage.Type type = null;
		int ssiCommand = authUnit.getFamilyCommand();
		switch(ssiCommand) {
		case SnacUnit.COMMAND_SSI_RECEIVE_AUTH_REQ:
			type = AuthMessage.Type.REQUEST;
			break;

		case SnacUnit.COMMAND_SSI_RECEIVE_AUTH_REPLY:
			type = AuthMessage.Type.REPLY;
			break;
		}
		onReceiveMessage(authUnit.getUin(), authUnit.getReason(), type, authUnit.isAuthorized());
	}

	private void readMessage(IcbmUnit icbm) {
		onReceiveMessage(icbm.getScreenName(), icbm.getMessage());
	}

	/**
	 * Only online and offline commands change a status. Items of any other command are logged and
	 * skipped one by one.
	 */
	private void readUserStatus(UserInfoUnit userInfoUnit) {

		int familyCommand = userInfoUnit.getFamilyCommand();

		List<UserInfoItem> items = userInfoUnit.getItems();
		for(UserInfoItem item : items) {

			String uin = item.getUin();
			IcqContact contact = getContactByUid(uin);

			Status s;

			if(familyCommand == SnacUnit.COMMAND_USER_ONLINE) {
				s = toStatus(item.getUserStatus());
			} else if(familyCommand == SnacUnit.COMMAND_USER_OFFLINE) {
				s = Status.OFFLINE;
			} else {
				warn("UserInfoUnit has unknown family command (" + familyCommand + ")");
				continue;
			}

			setContactStatus(contact, s);
		}
	}

	/**
	 * Logs the first two bytes of the error data as signed byte values.
	 */
	private void readError(SnacUnit snacUnit) {
		byte[] errData = snacUnit.getSnacData();
		error("Received error from server (" + errData[0] + ", " + errData[1] + ")");
	}

	private void readMeta(MetaResponseUnit metaUnit) throws IOException {

		if(metaUnit instanceof UinResponseUnit) {

			UinResponseUnit uru = (UinResponseUnit)metaUnit;
			IcqContact contact = getContactByUid(uru.getUin());
			if(contact == null) return;

			String nick = uru.getNick();
			// An empty nick is skipped, so nothing is sent for users without one. A non-empty nick
			// is stored and pushed to the server list as an update, whose confirmation then passes
			// through readSsiResult.
			if(nick.length() > 0) {
				contact.setScreenName(uru.getNick());
				writeContact(contact, contact.getGroup(), SnacUnit.COMMAND_SSI_UPDATE, ACTION_UPDATE);
			}

		} else if(metaUnit instanceof OfflineMsgUnit) {

			OfflineMsgUnit omu = (OfflineMsgUnit)metaUnit;

			// Offline auth messages become auth replies or requests; any other message type is
			// dropped.
			if(omu.getMsgType() == OfflineMsgUnit.MTYPE_PLAIN) {
				onReceiveMessage(omu.getFromUin(), omu.getBody());
			} else if(omu.getMsgType() == OfflineMsgUnit.MTYPE_AUTHDENY) {
				onReceiveMessage(omu.getFromUin(), omu.getBody(), AuthMessage.Type.REPLY, false);
			} else if(omu.getMsgType() == OfflineMsgUnit.MTYPE_AUTHOK) {
				onReceiveMessage(omu.getFromUin(), omu.getBody(), AuthMessage.Type.REPLY, true);
			} else if(omu.getMsgType() == OfflineMsgUnit.MTYPE_AUTHREQ) {
				onReceiveMessage(omu.getFromUin(), omu.getBody(), AuthMessage.Type.REQUEST, false);
			}

		} else if(metaUnit instanceof EndOfOfflineMsgsUnit) {

			DeleteOfflineMsgUnit domu = new DeleteOfflineMsgUnit();
			writeRequestUnit(domu);
		}
	}

	/**
	 * The status SNACs go out before the client-ready SNAC, and internalState becomes session only
	 * after both are written.
	 */
	private void writeReady(Status onlineStatus) throws IOException {
		sendStatusSnac(onlineStatus);
		onChangeLocalStatus(onlineStatus);

		localUser.setUid(getConfig().getLogin());

		SnacUnit cliReady = new SnacUnit();
		cliReady.setSnacData(CLI_READY_DATA);
		writeSnac(cliReady, SnacUnit.FAMILY_GENERAL, SnacUnit.COMMAND_CLI_READY);

		internalState = ICQ_STATE_SESSION;
	}

	private void writeContactListRequest() throws IOException {
		SnacUnit cliSsiRequest = new SnacUnit();
		cliSsiRequest.setSnacData(new byte[0]);
		writeSnac(cliSsiRequest, SnacUnit.FAMILY_SSI, SnacUnit.COMMAND_SSI_REQUEST);
		internalState = ICQ_STATE_CL_REQUESTED;
	}

	private void writeCookie(DisconnectUnit srvCookie) throws IOException {
		ConnectUnit cliCookie = new ConnectUnit();
		cliCookie.setCookie(srvCookie.getCookie());
		write(cliCookie);
		internalState = ICQ_STATE_COOKIE_SENT;
	}

	private void writeContactListAck() throws IOException {
		SnacUnit cliSsiActivate = new SnacUnit();
		cliSsiActivate.setSnacData(new byte[0]);
		writeSnac(cliSsiActivate, SnacUnit.FAMILY_SSI, SnacUnit.COMMAND_SSI_ACTIVATE);
	}

	/**
	 * The unit is put into actionMap before it is written, so a fast server reply on the loop
	 * thread already finds its entry.
	 */
	private synchronized void writeSnac(SnacUnit snacUnit, int familyId, int familyCmd) throws IOException {
		snacSeq++;
		snacUnit.setFamilyId(familyId);
		snacUnit.setFamilyCommand(familyCmd);
		snacUnit.setRequestId(snacSeq);
		if(snacUnit instanceof SsiUnit) actionMap.put(snacSeq, (SsiUnit)snacUnit);
		write(snacUnit);
	}

	/**
	 * Meta requests get their own request number from reqIdGen, apart from the SNAC request id
	 * that writeSnac assigns.
	 */
	private void writeRequestUnit(MetaRequestUnit mru) throws IOException {
		mru.setReqNo((int)reqIdGen.getNextId());
		mru.setSenderUin(localUser.getUid());
		writeSnac(mru, SnacUnit.FAMILY_META, SnacUnit.COMMAND_META_REQUEST);
	}

	/**
	 * Synchronized so that the reader, API callers and the keep-alive timer all share one sequence
	 * counter and never interleave writes on the stream.
	 */
	private synchronized void write(FlapUnit unit) throws IOException {
		flapSeq++;
		if(flapSeq == 32768) flapSeq = 0;
		unit.setSeqNumber(flapSeq);
		unit.write(os);
	}

	private void sendStatusSnac(Status status) throws IOException {

		List<Tlv> tlvs = new ArrayList<Tlv>();

		Tlv tlv = new Tlv();
		tlv.setType(0xCA);
		tlv.setValue(new byte[]{
			status.equals(Status.INVISIBLE) ? (byte)0x03 : (byte)0x04
		});
		tlvs.add(tlv);

		Tlv tlv1 = new Tlv();
		tlv1.setType(0xCB);
		tlv1.setValue(new byte[]{
			-1,
			-1
		});
		tlvs.add(tlv1);

		SsiItem pdinfo = new SsiItem();
		pdinfo.setGroupId(0);
		// Without a known privacy item, a new random id is used and then kept in pdInfoId by the
		// line after the write.
		pdinfo.setItemId(pdInfoId != null ? pdInfoId : generateNewIdForSsiItem().intValue());
		pdinfo.setName("");
		pdinfo.setTlvs(tlvs);
		pdinfo.setType(SsiItem.PDINFO);

		SsiUnit ssiUnit = new SsiUnit();
		ssiUnit.setChangingGroups(false);
		ssiUnit.setItems(new SsiItem[]{
			pdinfo
		});
		ssiUnit.setLastChange(-1l);
		// The privacy item is added once and updated after that: 0xCA = 3 shows the user only to
		// its visible list, 4 to all but its invisible list.
		writeSnac(ssiUnit, SnacUnit.FAMILY_SSI, pdInfoId != null ? SnacUnit.COMMAND_SSI_UPDATE : SnacUnit.COMMAND_SSI_ADD);
		pdInfoId = pdinfo.getItemId();

		// The first two bytes hold 0x100, and bytes 2 and 3 hold the status code, for example 1
		// for AWAY. A status with no mapping falls back to the online code with a warning.
		byte[] oscarStatus = new byte[4];

		IoUtils.assembleShort(oscarStatus, 0, 0x100);

		if(Status.ONLINE.equals(status)) IoUtils.assembleShort(oscarStatus, 2, STATUS_ONLINE);
		else if(Status.AWAY.equals(status)) IoUtils.assembleShort(oscarStatus, 2, STATUS_AWAY);
		else if(Status.DO_NOT_DISTURB.equals(status)) IoUtils.assembleShort(oscarStatus, 2, STATUS_DND);
		else if(Status.NOT_AVAILABLE.equals(status)) IoUtils.assembleShort(oscarStatus, 2, STATUS_NA);
		else if(Status.OCCUPIED.equals(status)) IoUtils.assembleShort(oscarStatus, 2, STATUS_OCCUPIED);
		else if(Status.FREE_FOR_CHAT.equals(status)) IoUtils.assembleShort(oscarStatus, 2, STATUS_FREE4CHAT);
		else if(Status.INVISIBLE.equals(status)) IoUtils.assembleShort(oscarStatus, 2, STATUS_INVISIBLE);
		else {
			warn("Unsupported status (" + status + ")");
			IoUtils.assembleShort(oscarStatus, 2, STATUS_ONLINE);
		}

		SnacUnit snacUnit = new SnacUnit();
		byte[] snacData = new Tlv(0x06, oscarStatus).assemble();
		snacUnit.setSnacData(snacData);
		writeSnac(snacUnit, SnacUnit.FAMILY_GENERAL, SnacUnit.COMMAND_SET_STATUS);
	}

	/**
	 * Online needs the whole low 16 bits to be 0, while the other tests check single bits of flags
	 * in a fixed order, so the first match wins. Example: 0x0005 has both the AWAY and NA bits and
	 * gives AWAY; 0x0008 matches no bit and gives ONLINE with a warning.
	 */
	private Status toStatus(long flags) {
		Status s;

		int status = (int)(0xffff & flags);

		if(status == STATUS_ONLINE) s = Status.ONLINE;
		else if((flags & STATUS_AWAY) == STATUS_AWAY) s = Status.AWAY;
		else if((flags & STATUS_DND) == STATUS_DND) s = Status.DO_NOT_DISTURB;
		else if((flags & STATUS_NA) == STATUS_NA) s = Status.NOT_AVAILABLE;
		else if((flags & STATUS_OCCUPIED) == STATUS_OCCUPIED) s = Status.OCCUPIED;
		else if((flags & STATUS_FREE4CHAT) == STATUS_FREE4CHAT) s = Status.FREE_FOR_CHAT;
		else if((flags & STATUS_INVISIBLE) == STATUS_INVISIBLE) s = Status.INVISIBLE;
		else {
			warn("Unknown status code (" + flags + ")");
			s = Status.ONLINE;
		}
		return s;
	}

	private void startKeepAlive() {
		// First run after 60 seconds, then every 60 seconds on the timer's own thread. write's
		// lock keeps these sends ordered with the session's other writes.
		timer = new Timer("KeepAlive (" + config.toString() + ")");

		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				try {
					write(new KeepAliveUnit());
				} catch(IOException e) {
					IcqAccount.this.error("Error sending KeepAliveUnit", e);
				}
			}
		}, KEEPALIVE_INTERVAL, KEEPALIVE_INTERVAL);
	}

	/**
	 * Draws ids until one is used by no contact or group. The value is 0x1000 plus the absolute
	 * random value mod 0x6FFF, so the range is 0x1000 to 0x7FFE. Example: 30000 mod 28671 = 1329,
	 * plus 4096 gives 5425.
	 */
	private Long generateNewIdForSsiItem() {

		int range = 0x6FFF;
		Random rand = new Random(System.currentTimeMillis());

		int randint;

		do {
			randint = rand.nextInt();
			if(randint < 0) randint *= -1;
			randint = 0x1000 + (randint % range);

		} while(idExists(randint));

		return new Long(randint);
	}

	/**
	 * Locks each collection only while iterating it, so an id free here can still be taken before
	 * the caller uses it.
	 */
	private boolean idExists(int id) {

		synchronized(contacts) {

			for(IcqContact contact : contacts) {

				Long contactId = contact.getContactId();
				if(contactId != null && id == contactId.intValue()) return true;
			}
		}

		synchronized(groups) {

			for(IcqGroup group : groups) {

				Long groupId = group.getGroupId();
				if(groupId != null && id == groupId.intValue()) return true;
			}
		}

		return false;
	}

	/**
	 * An inner class, not static, so every instance resolves its message key through the owning
	 * account's stringProvider.
	 */
	public class IcqException extends ImException {

		private static final long serialVersionUID = 802860712935582426L;

		public IcqException(String messageKey) {
			super(stringProvider, messageKey);
		}

		public IcqException(String messageKey, Object... params) {
			super(stringProvider, messageKey, params);
		}

		public IcqException(Throwable cause, String messageKey) {
			super(cause, stringProvider, messageKey);
		}

		public IcqException(Throwable cause, String messageKey, Object... params) {
			super(cause, stringProvider, messageKey, params);
		}
	}
}
