/*
 * Runs one instant-messaging account over a binary packet protocol. startSession reads a server
 * address from a fixed host, connects, and performs a hello/login handshake. It then starts a
 * keep-alive timer and blocks in loop, which hands each incoming packet to a read method. Every
 * outgoing packet passes through writePacket, which stamps it with a fresh sequence number.
 * Contact-list edits are not applied when sent: writeContact and writeGroup park the packet in
 * actionMap under that sequence number, and readClActionResult applies the change only when the
 * server acknowledges it. Group and contact ids are positions in the server's lists, with groups
 * counted from 0 and contacts from MRIM_MAX_GROUPS.
 */
package ru.dorvonia.im.impl.mra;

import biz.source_code.base64Coder.Base64Coder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import ru.dorvonia.im.ImException;
import ru.dorvonia.im.PropertyProvider;
import ru.dorvonia.im.StringProvider;
import ru.dorvonia.im.impl.EntityAccount;
import ru.dorvonia.im.impl.mra.protocol.AnketaInfoPacket;
import ru.dorvonia.im.impl.mra.protocol.AuthPacket;
import ru.dorvonia.im.impl.mra.protocol.ChangeStatusPacket;
import ru.dorvonia.im.impl.mra.protocol.ClAckPacket;
import ru.dorvonia.im.impl.mra.protocol.ClActionPacket;
import ru.dorvonia.im.impl.mra.protocol.ContactData;
import ru.dorvonia.im.impl.mra.protocol.ContactListPacket;
import ru.dorvonia.im.impl.mra.protocol.GroupData;
import ru.dorvonia.im.impl.mra.protocol.HelloAckPacket;
import ru.dorvonia.im.impl.mra.protocol.Login2Packet;
import ru.dorvonia.im.impl.mra.protocol.LoginAckPacket;
import ru.dorvonia.im.impl.mra.protocol.LoginRejPacket;
import ru.dorvonia.im.impl.mra.protocol.LogoutPacket;
import ru.dorvonia.im.impl.mra.protocol.MessagePacket;
import ru.dorvonia.im.impl.mra.protocol.MraPacket;
import ru.dorvonia.im.impl.mra.protocol.OfflineMsgPacket;
import ru.dorvonia.im.impl.mra.protocol.UnknownPacket;
import ru.dorvonia.im.impl.mra.protocol.UserInfoPacket;
import ru.dorvonia.im.impl.mra.protocol.UserStatusPacket;
import ru.dorvonia.im.impl.mra.protocol.WpRequestPacket;
import ru.dorvonia.im.model.AuthMessage;
import ru.dorvonia.im.model.Status;
import ru.dorvonia.im.services.AccountLogger;
import ru.dorvonia.util.SimpleIdGenerator;

public class MraAccount extends EntityAccount<MraContact, MraMessage, MraGroup> {
    /**
     * Caps the group count in addGroup and is also the first contact id, so group ids and contact
     * ids are counted in separate ranges.
     */
    private static final int MRIM_MAX_GROUPS = 20;

    /**
     * Handshake phases kept in internalState; login acts on a packet only if it fits the current
     * phase.
     */
    private static final int MR_STATE_HELLO = 1;
    private static final int MR_STATE_AUTHORIZE = 2;

    private static final int MR_STATUS_OFFLINE = 0x00000000;
    private static final int MR_STATUS_ONLINE = 0x00000001;
    private static final int MR_STATUS_AWAY = 0x00000002;
    private static final int MR_STATUS_UNDETERMINATED = 0x00000003;
    /**
     * An int with bit 31 set; widening it to long sign-extends it, which is why fromMraStatus
     * masks it with 0xFFFFFFFFL.
     */
    private static final int MR_STATUS_FLAG_INVISIBLE = 0x80000000;
    private static final int MR_STATUS_USER_DEFINED = 0x00000004;

    /**
     * Sent as the special status URI together with MR_STATUS_USER_DEFINED; fromMraStatus needs
     * both to report DO_NOT_DISTURB.
     */
    private static final String MR_SPEC_STATUS_DND = "status_dnd";

    /**
     * Supplies each outgoing packet's sequence number, which the server echoes in ClAckPacket so
     * replies can be matched to requests.
     */
    private final SimpleIdGenerator seqGen = new SimpleIdGenerator();
    /**
     * Contact-list packets waiting for acknowledgement, keyed by sequence number; entries are
     * removed when a successful ack arrives, and the map is cleared when loop starts.
     */
    private final Map<Long, ClActionPacket> actionMap = new HashMap<Long, ClActionPacket>();

    /**
     * The server appends a new contact after every entry of its list, skipped ones included, so
     * the next id is one past the last position readContactList counted.
     */
    private long nextContactId = MRIM_MAX_GROUPS;
    /**
     * Keep-alive period in milliseconds, taken from the HelloAckPacket; 0 leaves the timer
     * unstarted.
     */
    private long pingInterval;
    private Timer timer;
    /**
     * Holds MR_STATE_HELLO or MR_STATE_AUTHORIZE during login; writeHello and writeLogin set it
     * just before or after sending.
     */
    private int internalState;

    /**
     * Inner class, so its message keys resolve through the owning account's stringProvider.
     */
    public class MraException extends ImException {
        private static final long serialVersionUID = -1529319666247561087L;

        public MraException(String messageKey) {
            super(MraAccount.this.stringProvider, messageKey);
        }

        public MraException(String messageKey, Object... params) {
            super(MraAccount.this.stringProvider, messageKey, params);
        }

        public MraException(Throwable cause, String messageKey) {
            super(cause, MraAccount.this.stringProvider, messageKey);
        }

        public MraException(Throwable cause, String messageKey, Object... params) {
            super(cause, MraAccount.this.stringProvider, messageKey, params);
        }
    }

    public MraAccount(PropertyProvider configProvider, StringProvider stringProvider, AccountLogger logger) {
        super(MraContact.class, MraMessage.class, MraGroup.class, configProvider, stringProvider, logger);
    }

	@Override
	public synchronized MraMessage sendMessage(String uid, String message) throws ImException {
        // Only sessionState 3 allows sending; any other state throws error_not_online before a
        // message object is created.
        if (sessionState != 3) {
            throw new MraException("error_not_online");
        }

        MraMessage m = createMessage(localUser.getUid(), uid, message);

        try {
            MessagePacket mp = new MessagePacket(4104L);
            mp.setEmail(uid);
            mp.setFlags(0L);
            mp.setMessage(message);
            writePacket(mp);
        } catch (IOException e) {
            throw new MraException(e, "error_on_message");
        }

        // Reached only after the packet was written, so a failed write never records the message
        // as sent.
        onSendMessage(m);
        return m;
    }

	@Override
	public synchronized AuthMessage<MraContact> sendAuthRequest(String uid) throws ImException {
        if (sessionState != 3) {
            throw new MraException("error_not_online");
        }

        AuthMessage<MraContact> authRequest = createAuthRequest(uid);

        try {
            MessagePacket mp = new MessagePacket(4104L);
            mp.setEmail(uid);
            // The authorize flag makes the peer read the nick and request text fields instead of
            // the plain message body.
            mp.setFlags(MessagePacket.MESSAGE_FLAG_AUTHORIZE);
            mp.setAuthSenderNick(authRequest.getSender().getUid());
            mp.setAuthRequestText(authRequest.getBody());
            writePacket(mp);
        } catch (IOException e) {
            throw new MraException(e, "error_on_request");
        }

        onSendMessage(authRequest);
        return authRequest;
    }

	@Override
	public synchronized void sendAuthReply(String uid, boolean granted) throws ImException {
        if (sessionState != 3) {
            throw new MraException("error_not_online");
        }

        // A refusal sends nothing; only a grant produces an AuthPacket.
        if (granted) {
            try {
                AuthPacket ap = new AuthPacket(4128L);
                ap.setEmail(uid);
                writePacket(ap);
            } catch (IOException e) {
                throw new MraException(e, "error_on_reply");
            }
        }
    }

	/**
	 * Additions use command 4121, and updates, removals and moves use 4123; readClActionResult
	 * tells add from change by the same two values.
	 */
	@Override
	public void addContact(String uid, String groupName) throws ImException {
        addContact(uid, groupName, 4121);
    }

	@Override
	public void updateContact(String uid, String newNick) throws ImException {
        updateContact(uid, newNick, 4123);
    }

	@Override
	public void removeContact(String uid) throws ImException {
        removeContact(uid, 4123);
    }

	@Override
	public void addGroup(String groupName) throws ImException {
        synchronized (groups) {
            // With 20 groups present the call fails here, before any packet is written.
            if (groups.size() == MRIM_MAX_GROUPS) {
                throw new MraException("Group limit reached");
            }
        }
        addGroup(groupName, 4121);
    }

	@Override
	public void updateGroup(String oldName, String newName) throws ImException {
        updateGroup(oldName, newName, 4123);
    }

	@Override
	public void removeGroup(String groupName) throws ImException {
        removeGroup(groupName, 4123);
    }

	@Override
	public void moveToGroup(String uid, String groupName) throws ImException {
        moveToGroup(uid, groupName, 4123);
    }

	@Override
	protected void startSession(Status status) throws ImException {
        try {
            String srv = fetchServer();
            openSocket(srv);
        } catch (IOException e) {
            throw new MraException(e, "error_on_connect");
        }

        boolean loggedIn;

        try {
            loggedIn = login(status);
        } catch (IOException e) {
            throw new MraException(e, "error_auth_error");
        }

        if (!loggedIn) {
            throw new MraException("error_auth_failed");
        }

        // Started only after a successful login, since pingInterval is set by the HelloAckPacket
        // received during the handshake.
        startKeepAlive();

        try {
            loop();
        } catch (IOException e) {
            throw new MraException(e, "error_in_session");
        }
    }

	@Override
	protected void sendStatus(Status status) throws ImException {
        try {
            ChangeStatusPacket csp = new ChangeStatusPacket();
            // Only DO_NOT_DISTURB gets a special URI; every other status sends an empty one.
            csp.setSpecStatusUri(Status.DO_NOT_DISTURB == status ? MR_SPEC_STATUS_DND : "");
            csp.setStatus(toMraStatus(status));
            csp.setxStatusTitle("");
            csp.setxStatusDesc("");
            writePacket(csp);
        } catch (IOException e) {
            throw new MraException(e, "error_on_status");
        }
    }

	@Override
	protected void stopSession() throws ImException {
	}

	@Override
	protected void cleanup() {
        closeSocket();

        if (timer != null) {
            timer.cancel();
        }
    }

	@Override
	protected Long generateContactId() {
        synchronized (contacts) {
            return new Long(nextContactId++);
        }
    }

	@Override
	protected Long generateGroupId() {
        synchronized (groups) {
            long id = 0;
            while (getGroupById(id) != null) {
                ++id;
            }
            return new Long(id);
        }
    }

	@Override
	protected void writeContact(MraContact contact, MraGroup group, int command, int contactAction) throws IOException {
        ClActionPacket acp = new ClActionPacket();
        acp.setMsg(command);
        // bit 1 marks a removal
        acp.setFlags(0x200 | ((contactAction == ACTION_REMOVE) ? 1 : 0));
        // A contact without a group is filed under group id 0.
        acp.setGroupId((group == null) ? 0L : group.getGroupId().longValue());
        acp.setEmail(contact.getUid());
        acp.setName(contact.getScreenName());
        acp.setPhones("");
        acp.setAuthSenderNick(localUser.getUid());
        acp.setAuthRequestText(stringProvider.getString("auth_request"));
        acp.setActions(0L);
        acp.setContactId(contact.getContactId());
        // Lets the ack handler re-add the contact to its new group instead of only updating its
        // name.
        acp.setChangingGroups(contactAction == ACTION_MOVE);

        writePacket(acp);
        // Stored after writePacket because the sequence number is assigned there; storing it
        // earlier would key it by an unset seq.
        actionMap.put(acp.getSeq(), acp);
    }

	@Override
	protected void writeGroup(MraGroup group, int command, boolean remove) throws IOException {
        ClActionPacket acp = new ClActionPacket();
        acp.setGroupId(0L);
        acp.setMsg(command);
        // The group id travels in the contact-id field; on an add ack readClActionResult copies it
        // back from there into the group.
        acp.setContactId(group.getGroupId());
        // Bit value 2 marks the action as a group action, which readClActionResult checks before
        // looking at the command.
        acp.setFlags(0x202 | (remove ? 1 : 0));
        acp.setName(group.getName());

        writePacket(acp);
        actionMap.put(acp.getSeq(), acp);
    }

    private String fetchServer() throws UnknownHostException, IOException {
        // Uses a fixed host on port 80 only to learn the real server: the first line of the reply,
        // trimmed, goes to openSocket.
        socket = new Socket("mrim.mail.ru", 80);
        is = socket.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String srv = br.readLine().trim();
        br.close();
        socket.close();
        return srv;
    }

    private boolean login(Status status) throws IOException {
        // Packets that do not fit the current phase are ignored. A closed stream throws, and the
        // method returns only on a LoginAckPacket (true) or a LoginRejPacket (false).
        writeHello();

        while (true) {
            MraPacket mrp = MraPacket.read(is);
            if (mrp == null) {
                throw new IOException("Premature end of connection");
            }

            if (internalState == MR_STATE_HELLO) {
                if (mrp instanceof HelloAckPacket) {
                    HelloAckPacket hap = (HelloAckPacket) mrp;
                    // The period arrives in seconds; a value of 30 becomes 30000 ms.
                    pingInterval = hap.getPingPeriod() * 1000L;
                    // writeLogin moves the state to MR_STATE_AUTHORIZE, so later HelloAckPackets
                    // are ignored.
                    writeLogin(status);
                }
            } else
            if (internalState == MR_STATE_AUTHORIZE) {
                if (mrp instanceof LoginAckPacket) {
                    // The local status is applied only once the server has accepted the login.
                    onChangeLocalStatus(status);
                    return true;
                }

                if (mrp instanceof LoginRejPacket) {
                    return false;
                }
            }
        }
    }

    private void startKeepAlive() {
        // A ping period of 0 means no keep-alive packets are sent.
        if (pingInterval > 0) {
            timer = new Timer("KeepAlive (" + config.toString() + ")");
            timer.schedule(new TimerTask() {
                public void run() {
                    try {
                        // Sends an empty 4102 packet, first after one interval and then every
                        // interval. A failed write is logged rather than thrown, so the timer
                        // keeps running.
                        writePacket(new UnknownPacket(4102L, new byte[0]));
                    } catch (IOException e) {
                        error("Error sending KeepAliveUnit", e);
                    }
                }
            }, pingInterval, pingInterval);
        }
    }

    private void loop() throws IOException {
        // Acks left over from an earlier session must not match actions in this one, since
        // sequence numbers are compared only as keys.
        actionMap.clear();

        while (true) {
            MraPacket mrp = MraPacket.read(is);
            if (mrp == null) {
                throw new IOException("Premature end of connection");
            }
            // A logout from the server ends the session as an I/O error, which startSession
            // reports under error_in_session.
            if (mrp instanceof LogoutPacket) {
                throw new IOException("Your account is being used on another computer");
            }

            // Packet types not listed here are read and dropped.
            if (mrp instanceof ContactListPacket) {
                readContactList((ContactListPacket) mrp);
            } else
            if (mrp instanceof UserInfoPacket) {
                readLocalUser((UserInfoPacket) mrp);
            } else
            if (mrp instanceof UserStatusPacket) {
                readStatus((UserStatusPacket) mrp);
            } else
            if (mrp instanceof ClAckPacket) {
                readClActionResult((ClAckPacket) mrp);
            } else
            if (mrp instanceof AuthPacket) {
                readAuth((AuthPacket) mrp);
            } else
            if (mrp instanceof MessagePacket) {
                readMessage((MessagePacket) mrp);
            } else
            if (mrp instanceof OfflineMsgPacket) {
                readOfflineMsg((OfflineMsgPacket) mrp);
            } else
            if (mrp instanceof AnketaInfoPacket) {
                readAnketaInfo((AnketaInfoPacket) mrp);
            }
        }
    }

    private void readAnketaInfo(AnketaInfoPacket aip) throws IOException {
        // Handles the reply to the WpRequestPacket sent after a contact was added, so the contact
        // is found by rebuilding its uid from the login and domain fields.
        Map<String, String> fieldMap = aip.getFieldMap();
        String login = fieldMap.get("Username");
        String domain = fieldMap.get("Domain");
        String nick = fieldMap.get("Nickname");

        if (login == null || domain == null || nick == null) {
            warn("readAnketaInfo() - server returned incomplete information");
            return;
        }

        MraContact contact = getContactByUid(login + "@" + domain);
        // An empty nickname leaves the contact as it is; otherwise the new screen name is written
        // back to the server with an update action.
        if (nick.length() > 0) {
            contact.setScreenName(nick);
            writeContact(contact, contact.getGroup(), 4123, ACTION_UPDATE);
        }
    }

    private void readOfflineMsg(OfflineMsgPacket omp) throws IOException {
        // Parses a MIME-like text in two passes. First, header lines are collected and each part
        // body is stored under its content type. Then each stored body is Base64-decoded and
        // delivered.
        String from = null;
        Map<String, String> contentMap = new HashMap<String, String>();
        String currentType = null;
        String boundary = null;
        String[] ss = omp.getMessage().split("\n");
        for (int i = 0; i < ss.length; i++) {
            // Headers split on ':', so "From: a@b" gives kv[1] " a@b", trimmed to "a@b".
            String[] kv = ss[i].split(":");
            // A boundary line closes the current part, so the lines after it are read as headers
            // again.
            if (boundary != null && kv[0].equals("--" + boundary)) {
                currentType = null;
                continue;
            }
            // Header mode stays on inside a multipart container, so nested part headers are still
            // read.
            if (currentType == null || currentType.startsWith("multipart/")) {
                if (kv[0].startsWith("Content-Type") && kv.length > 1) {
                    currentType = kv[1].trim();
                    if (currentType.startsWith("multipart/")) {
                        // The boundary is everything after the first '='; "multipart/alternative;
                        // boundary=XYZ" gives "XYZ", matched later as the line "--XYZ".
                        boundary = currentType.substring(currentType.indexOf('=') + 1);
                    }
                } else
                if (kv[0].startsWith("From") && kv.length > 1) {
                    from = kv[1].trim();
                }
                continue;
            }
            // the part body follows the first empty line
            int j = i;
            // Lines were split on \n only, so a CRLF blank line shows up as "\r".
            while (j < ss.length && !ss[j].equals("\r")) {
                j++;
            }
            if (j + 1 >= ss.length) {
                warn("readOfflineMsg() - message part has no body");
                break;
            }
            // Only the single line after the blank line is taken as the body.
            String content = ss[j + 1];
            if (content.endsWith("\r")) {
                content = content.substring(0, content.length() - 1);
            }
            // Keyed by content type, so a later part of the same type replaces an earlier one.
            // Resetting currentType sends the following lines back through header handling.
            contentMap.put(currentType, content);
            currentType = null;
        }

        boolean processed = false;
        for (Map.Entry<String, String> e : contentMap.entrySet()) {
            String contentType = e.getKey();
            try {
                // Bad Base64 or a truncated auth payload from MraUtils raises
                // IllegalArgumentException; that part is skipped with a warning and the rest are
                // still tried.
                byte[] msgData = Base64Coder.decode(e.getValue());

                if (contentType.startsWith("application/x-mrim-auth-req")) {
                    int i = 0;
                    i += 4;
                    // Skips a leading 4-byte field and the first UTF-16LE string. Its char count
                    // times 2 is its byte length, plus 4 for the length prefix: a 3-char string
                    // advances 10 bytes.
                    i += MraUtils.parseUnicodeLps(msgData, i).length() * 2 + 4;

                    String authRequestText = MraUtils.parseUnicodeLps(msgData, i);
                    i += authRequestText.length() * 2 + 4;

                    onReceiveMessage(from, authRequestText, AuthMessage.Type.REQUEST, false);
                    processed = true;
                    continue;
                }

                if (contentType.startsWith("text/plain")) {
                    // The charset is the text after '='; "text/plain; charset=UTF-8" decodes the
                    // body as UTF-8.
                    String charset = contentType.substring(contentType.indexOf('=') + 1);
                    String body = new String(msgData, 0, msgData.length, charset);
                    onReceiveMessage(from, body);
                    processed = true;
                }
            } catch (IllegalArgumentException ex) {
                warn("readOfflineMsg() - malformed message part: " + contentType);
            }
        }

        // The reply carrying both message ids is sent only if at least one part was delivered.
        if (processed) {
            OfflineMsgPacket dmp = new OfflineMsgPacket(4126L);
            dmp.setFirstId(omp.getFirstId());
            dmp.setSecondId(omp.getSecondId());
            writePacket(dmp);
        }
    }

    private void readLocalUser(UserInfoPacket uip) throws IOException {
    }

    private void readAuth(AuthPacket mrp) {
        // A received AuthPacket is turned into an authorization reply marked as granted, with
        // localized text.
        onReceiveMessage(mrp.getEmail(), stringProvider.getString("auth_granted"), AuthMessage.Type.REPLY, true);
    }

    private void readClActionResult(ClAckPacket cap) throws IOException {
        // On a nonzero status the error is only logged and the pending action is left in
        // actionMap.
        if (cap.getStatus() != 0) {
            error("Unable to perform CL operation (msg = " + cap.getMsg() + ", status = " + cap.getStatus() + ")");
        } else {
            // Matches the ack to the request by sequence number.
            ClActionPacket cp = actionMap.get(cap.getSeq());
            if (cp == null) {
                warn("No corresponding action for seq = " + cap.getSeq());
            } else {
                actionMap.remove(cap.getSeq());

                // Group actions carry bit value 2 in their flags (0x202 from writeGroup); contact
                // actions lack it (0x200 from writeContact).
                if ((cp.getFlags() & 2L) == 2L) {
                    String groupName = cp.getName();
                    if (cp.getMsg() == 4121L) {
                        MraGroup group = getGroupByName(groupName, true);
                        onAddGroup(group);
                        // The id is set after onAddGroup, from the contact-id field where
                        // writeGroup stored it.
                        group.setGroupId(cp.getContactId());
                    } else if (cp.getMsg() == 4123L) {
                        // The low flag bit set by writeGroup for a removal.
                        if ((cp.getFlags() & 1) == 1) {
                            onRemoveGroup(groupName);
                        } else {
                            onUpdateGroup(groupName, cp.getName());
                        }
                    } else {
                        warn("Unknown action msg = " + cp.getMsg());
                    }
                } else {
                    // The group id written by writeContact; 0 was used when the contact had no
                    // group.
                    MraGroup group = getGroupById(cp.getGroupId());
                    if (cp.getMsg() == 4121L) {
                        // The contact becomes local only now, and it gets the id that writeContact
                        // sent.
                        MraContact contact = onAddContact(cp.getName(), cp.getEmail(), group, true, false);
                        contact.setContactId(cp.getContactId());

                        WpRequestPacket wrp = new WpRequestPacket();
                        // Asks for the new contact's details by login and domain; the
                        // AnketaInfoPacket reply is handled in readAnketaInfo, which may rename
                        // the contact.
                        String[] emailParts = cp.getEmail().split("@");

                        wrp.setLogin(emailParts[0]);
                        wrp.setDomain(emailParts[1]);
                        writePacket(wrp);
                    } else if (cp.getMsg() == 4123L) {
                        if ((cp.getFlags() & 1) == 1) {
                            onRemoveContact(cp.getEmail());
                        } else {
                            // A move re-adds the contact under its new group; a plain update only
                            // refreshes its name and group.
                            if (cp.isChangingGroups()) {
                                onAddContact(cp.getName(), cp.getEmail(), group, true, false);
                            } else {
                                onUpdateContact(cp.getName(), cp.getEmail(), group);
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
        // The special status URI is needed to tell DO_NOT_DISTURB from other user-defined
        // statuses.
        Status newStatus = fromMraStatus(status, usp.getSpecStatusUri());
        setContactStatus(c, newStatus);
    }

    /**
     * Ids are positions in the server lists and count entries skipped by flag bit 0, so the
     * numbering stays aligned: groups [A, skipped, B] give A=0 and B=2. Contacts count on from 20
     * the same way, and a contact added later takes the position after the last one.
     */
    private void readContactList(ContactListPacket clp) throws IOException {
        // A nonzero status aborts the session through startSession's error_in_session path.
        if (clp.getStatus() != 0L) {
            throw new IOException("Contact list status: " + clp.getStatus());
        }

        // Starts at -1 so the first group, skipped or not, gets id 0.
        long groupId = -1;
        for (GroupData gd: clp.getGroups()) {
            ++groupId;
            if ((gd.getFlags() & 1) != 1) {
                String groupName = gd.getName();
                MraGroup group = getGroupByName(groupName, true);
                onAddGroup(group);
                group.setGroupId(groupId);
            }
        }

        // Starts one below MRIM_MAX_GROUPS so the first contact gets 20; with an empty list
        // nextContactId becomes 20.
        long contactId = MRIM_MAX_GROUPS - 1;
        for (ContactData cd: clp.getContacts()) {
            ++contactId;

            if ((cd.getFlags() & 1) != 1) {
                // Bit value 1 of the server flags is passed as mayAwaitAuth.
                boolean mayAwaitAuth = (cd.getSrvFlags() & 1) == 1;
                MraContact contact = onAddContact(
                        cd.getNick(),
                        cd.getEmail(),
                        getGroupById(cd.getGroupId()),
                        mayAwaitAuth,
                        false
                );
                contact.setContactId(contactId);
                Status newStatus = fromMraStatus(cd.getStatus(), cd.getSpecStatusUri());
                setContactStatus(contact, newStatus);
            }
        }
        // With 5 contacts the last id is 24, so the next added contact gets 25.
        nextContactId = contactId + 1;
    }

    private void readMessage(MessagePacket mrp) {
        // Messages carrying the notify flag are dropped. Of the rest, the authorize flag selects
        // between an auth request and a plain message.
        if ((mrp.getFlags() & MessagePacket.MESSAGE_FLAG_NOTIFY) != MessagePacket.MESSAGE_FLAG_NOTIFY) {
            if ((mrp.getFlags() & MessagePacket.MESSAGE_FLAG_AUTHORIZE) == MessagePacket.MESSAGE_FLAG_AUTHORIZE) {
                onReceiveMessage(mrp.getEmail(), mrp.getAuthRequestText(), AuthMessage.Type.REQUEST, false);
            } else {
                onReceiveMessage(mrp.getEmail(), mrp.getMessage());
            }
        }
    }

    private void writePacket(MraPacket mrp) throws IOException {
        // Every packet, keep-alives included, takes a new sequence number here. That number is
        // what actionMap and the ack handler rely on.
        mrp.setSeq(seqGen.getNextId());
        mrp.setFrom(0L);
        mrp.setFromport(0L);
        mrp.write(os);
    }

    private void writeHello() throws IOException {
        // Set before writing, so the HelloAckPacket is read in the right phase.
        internalState = MR_STATE_HELLO;
        writePacket(new UnknownPacket(4097L, new byte[0]));
    }

    private void writeLogin(Status status) throws IOException {
        Login2Packet login2Packet = new Login2Packet();
        login2Packet.setLang("ru");
        login2Packet.setLogin(getConfig().getLogin());
        login2Packet.setPassword(getConfig().getPassword());
        login2Packet.setSpecStatusUri("");
        login2Packet.setStatus(toMraStatus(status));
        login2Packet.setUserAgent("client=\"" + getClass().getName() + "\" version=\"1.1\" build=\"1100\"");
        login2Packet.setUserAgentDesc(getClass().getName());
        login2Packet.setxStatusTitle("");
        login2Packet.setxStatusDesc("");
        writePacket(login2Packet);
        // Set after writing; login reads the next packet only after this method returns.
        internalState = MR_STATE_AUTHORIZE;
    }

    private static long toMraStatus(Status status) {
        // DO_NOT_DISTURB maps to the user-defined code, and any status not listed maps to
        // MR_STATUS_UNDETERMINATED. INVISIBLE is the online code with the invisible bit added.
        return
            status == Status.ONLINE ? MR_STATUS_ONLINE :
            status == Status.OFFLINE ? MR_STATUS_OFFLINE :
            status == Status.AWAY ? MR_STATUS_AWAY :
            status == Status.INVISIBLE ? MR_STATUS_FLAG_INVISIBLE | MR_STATUS_ONLINE :
            status == Status.DO_NOT_DISTURB ? MR_STATUS_USER_DEFINED :
            MR_STATUS_UNDETERMINATED;
    }

    private static Status fromMraStatus(long s, String specStatus) {
        // Order matters: exact offline and away codes first, then the invisible bit, so 0x80000001
        // is INVISIBLE. Code 4 counts as DO_NOT_DISTURB only with the status_dnd URI; without it,
        // like 1 or 3, it gives ONLINE.
        return
            s == MR_STATUS_OFFLINE ? Status.OFFLINE :
            s == MR_STATUS_AWAY ? Status.AWAY :
            (s & MR_STATUS_FLAG_INVISIBLE & 0xFFFFFFFFL) != 0 ? Status.INVISIBLE :
            s == MR_STATUS_USER_DEFINED && MR_SPEC_STATUS_DND.equals(specStatus) ? Status.DO_NOT_DISTURB :
            Status.ONLINE;
    }
}
