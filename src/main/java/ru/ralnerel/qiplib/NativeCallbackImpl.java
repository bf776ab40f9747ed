/*
 * Receives callbacks from the native protocol core and turns them into changes to the app's
 * accounts, contacts, groups, message history, notifications and phone-book sync. Each interface
 * method switches on an integer event code, and the same number means different things in
 * different callbacks. Most handlers look up or create model objects through
 * QipRebornApplication.getContacts() and then ask it to refresh views. Contact additions and
 * status changes do not refresh on their own; the contact list is rebroadcast when a contact-list
 * transaction ends or an account's list finishes loading. The only per-instance state is a count
 * of Facebook token resends per account handle.
 */
package ru.ralnerel.qiplib;

import android.util.Log;
import android.util.SparseIntArray;

import java.util.Date;
import java.util.List;

import ru.ralnerel.R;
import ru.ralnerel.reborn.QipRebornApplication;
import ru.ralnerel.reborn.data.AccountInfo;
import ru.ralnerel.reborn.data.Contact;
import ru.ralnerel.reborn.data.Group;
import ru.ralnerel.reborn.data.History;
import ru.ralnerel.reborn.data.Status;
import ru.ralnerel.reborn.data.XStatus;
import ru.ralnerel.reborn.util.ContactsHelper;
import ru.ralnerel.reborn.util.DebugHelper;
import ru.ralnerel.reborn.util.HistoryHelper;
import ru.ralnerel.reborn.util.SettingsHelper;
import ru.ralnerel.reborn.util.StringUtils;
import ru.ralnerel.reborn.util.ToastHelper;
import ru.ralnerel.reborn.util.VirtualGettext;
import ru.ralnerel.reborn.util.registration.AddrBookUtils;

public class NativeCallbackImpl implements NativeBridgeHandlerCallbacks {

    // protocol events
    static final int MSG_PROTOCOLS_LOADED = 1;
    static final int MSG_PROTOCOLS_ACCOUNT_CHANGED = 3;
    static final int MSG_PROTOCOLS_DELETED = 4;
    static final int MSG_PROTOCOLS_ADDED = 7;
    static final int MSG_PROTOCOLS_MSG_SENT = 9;
    static final int MSG_PROTOCOLS_ADD_STATUS_BUTTON = 13;
    /**
     * Shares the value 13 with MSG_PROTOCOLS_ADD_STATUS_BUTTON. onSimpleEvent matches 13 as the
     * status-button event and only logs it, while onMessageEvent matches 13 as an incoming
     * message.
     */
    static final int MSG_PROTOCOLS_MSG_RECEIVED = 13;
    static final int MSG_PROTOCOLS_WARNING = 16;
    static final int MSG_PROTOCOLS_OPEN_URL = 17;
    static final int MSG_PROTOCOLS_TIMER_REQUESTED = 19;
    static final int MSG_PROTOCOLS_TIMER_RELEASED = 20;
    static final int MSG_PROTOCOLS_OPEN_URL_DIALOG = 21;
    static final int MSG_PROTOCOLS_LOADING = 22;
    static final int MSG_PROTOCOLS_CONTACT_DETAILS_RECEIVED = 26;
    static final int MSG_PROTOCOLS_INVALID_UN_PWD = 28;
    // contact list events
    static final int MSG_CL_TRANS_BEGIN = 3;
    /**
     * Contact-list codes reuse numbers that protocol codes also use (3, 4, 9 and others), so a
     * code only has meaning together with the callback that delivers it.
     */
    static final int MSG_CL_TRANS_END = 4;
    static final int MSG_CL_GROUP_ADDED = 5;
    static final int MSG_CL_GROUP_DELETE = 6;
    static final int MSG_CL_CONTACT_ADDED = 8;
    static final int MSG_CL_CONTACT_DELETE = 9;
    static final int MSG_CL_CONTACT_STATUS_CHANGED = 10;
    static final int MSG_CL_CONTACT_ACK_RECEIVED = 14;
    static final int MSG_CL_MGROUP_ADDED = 17;
    static final int MSG_CL_MGROUP_DELETE = 19;
    static final int MSG_CL_MCONTACT_ADDED = 20;
    static final int MSG_CL_MCONTACT_DELETE = 21;
    static final int MSG_CL_MCONTACT_STATUS_CHANGED = 22;
    static final int MSG_CL_MCONTACT_AVATAR_CHANGED = 24;
    static final int MSG_CL_ACC_LOADED = 25;
    // result codes
    static final int MSG_PROTOCOLS_SUCCESSFULLY = 200;
    // server store (phone book) events
    static final int MSG_SERVERSTORE_REQUEST_DATA_COMPLETE = 1;
    /**
     * Phone-book codes arrive in onPhoneBookEvent's eventCode, while its resultCode is compared
     * against MSG_PROTOCOLS_SUCCESSFULLY.
     */
    static final int MSG_SERVERSTORE_SAVE_DATA_COMPLETE = 2;
    static final int MSG_SERVERSTORE_CLEAR_DATA_COMPLETE = 3;

    /**
     * Maps an account handle to how many times the saved Facebook token response has been resent
     * for it. A missing key reads as 0, and the entry is deleted once the URL dialog is shown, so
     * the count starts again from zero.
     */
    private SparseIntArray tokenRetries = new SparseIntArray();

    @Override
    public void onSimpleEvent(int event) {
        switch (event) {
        case MSG_PROTOCOLS_LOADED:
            DebugHelper.d(getClass().getSimpleName(), "MSG_PROTOCOLS_LOADED");
            // Moves the native state forward to STARTED only if it is still earlier in enum order,
            // so a state already past STARTED, such as READY, is never lowered by a late load
            // event.
            if (QipRebornApplication.getInstance().getState().getNativeState()
                .ordinal() < QipRebornApplication.NativeState.STARTED.ordinal()) {
                QipRebornApplication.getInstance().getState()
                    .setNativeState(QipRebornApplication.NativeState.STARTED);
            }
            SettingsHelper settingsHelper = new SettingsHelper(QipRebornApplication
                .getInstance());
            // When saving statuses is enabled, each known account gets its last saved user status
            // pushed back to the core. The status is converted to a native status and sent as that
            // enum's ordinal.
            if (settingsHelper.isSaveStatuses()) {
                DebugHelper.d(getClass().getSimpleName(), "Restoring statuses...");
                List<AccountInfo> accounts =
                    QipRebornApplication.getContacts().getAccounts();
                if (accounts.size() > 0) {
                    for (AccountInfo ai : accounts) {
                        Status.UserStatus lastStatus =
                            SettingsHelper.getLastAccountStatus(ai.getNativeHandle());
                        Status status = new Status();
                        status.setStatus(lastStatus);
                        DebugHelper.d(getClass().getSimpleName(),
                            "\tfor " + ai.getDisplayedName() + " to " + lastStatus
                                .name());
                        QipRebornApplication.getQipCore().setStatus(ai.getNativeHandle(), status.toNativeStatus().ordinal());
                    }
                }
            }
            break;
        case MSG_PROTOCOLS_ADD_STATUS_BUTTON:
            DebugHelper.d(getClass().getSimpleName(), "MSG_PROTOCOLS_ADD_STATUS_BUTTON");
            break;
        case MSG_PROTOCOLS_LOADING:
            DebugHelper.d(getClass().getSimpleName(),
                "Requesting base account");
            // Sets the state unconditionally. It goes back to READY only when
            // MSG_PROTOCOLS_ACCOUNT_CHANGED arrives in onAccountSimpleEvent.
            QipRebornApplication.getInstance().getState().setNativeState(QipRebornApplication.NativeState.WAITING_FOR_BASE_ACCOUNT);
            break;
        }
    }

    @Override
    public void onAccountSimpleEvent(int account, int event) {
        switch (event) {
        case MSG_PROTOCOLS_ACCOUNT_CHANGED:
            // An account change marks the core READY and then deliberately runs the same
            // registration path as an added account.
            QipRebornApplication.getInstance().getState().setNativeState(QipRebornApplication.NativeState.READY);
            // falls through
        case MSG_PROTOCOLS_ADDED:
            DebugHelper.d(getClass().getSimpleName(), "MSG_PROTOCOLS_ADDED or " +
                "MSG_PROTOCOLS_ACCOUNT_CHANGED");

            // Asks the core to fill in the type, display name and UIN for the handle. An account
            // whose type resolves to BROKEN is logged and never registered.
            NativeAccountInfo accInfo = new NativeAccountInfo();
            accInfo.describeAccountByHandle(account);
            AccountInfo.AccountTypes accountType = accInfo.getQipAccountType();
            if (accountType.equals(AccountInfo.AccountTypes.BROKEN)) {
                DebugHelper.e(getClass().getSimpleName(), "Unknown type of account!");
            } else {
                AccountInfo ai =
                    QipRebornApplication.getContacts().createOrUpdateAccount(account, accountType);
                ai.setDisplayedName(accInfo.display_name);
                ai.setUin(accInfo.uin);
                QipRebornApplication.getContacts().notifyAccounts(200);
                int baseAccount = QipRebornApplication.getQipCore()
                    .getBaseAccountHandle();
                // The core's base account is locked, so it is told apart from the other accounts
                // registered here.
                if (account == baseAccount) {
                    ai.setLocked(true);
                }
                QipRebornApplication.getContacts().notifyChats(100);
            }
            break;
        case MSG_PROTOCOLS_DELETED:
            DebugHelper.d(getClass().getSimpleName(), "MSG_PROTOCOLS_DELETED");
            // Removes the account model first, then drops any pending UI events for that handle
            // before the UI is told to refresh.
            QipRebornApplication.getContacts().deleteAccountInfo(account);
            if (QipRebornApplication.getInstance().getUiEventsManager().hasEvents(account))
                QipRebornApplication.getInstance().getUiEventsManager().clear(account);
            QipRebornApplication.getInstance().getUiEventsManager().
                notifyNewEvents();
            QipRebornApplication.getContacts().notifyAccounts(50);
            break;
        case MSG_PROTOCOLS_INVALID_UN_PWD:
            DebugHelper.d(getClass().getSimpleName(),
                "MSG_PROTOCOLS_INVALID_UN_PWD");
            // Unknown handles are ignored. A known account is flagged with bad credentials and the
            // accounts view is refreshed.
            AccountInfo accountInfo = QipRebornApplication.getContacts()
                .getAccountInfo(account);
            if (accountInfo != null) {
                accountInfo.setBadCredentials(true);
                QipRebornApplication.getContacts().notifyAccounts(200);
            }
            break;
        }
    }

    @Override
    public void onAccountWarning(int accountHandle, String warningType, String warningMessage, int eventCode) {
        // ai is null for handles not yet registered.
        AccountInfo ai = QipRebornApplication.getContacts().getAccountInfo(accountHandle);
        switch (eventCode) {
        case MSG_PROTOCOLS_WARNING:
            DebugHelper.d(getClass().getSimpleName(), "MSG_PROTOCOLS_WARNING");
            // warningType is translated before finalizeReference is called, so it is read only while
            // the reference is still held.
            String warning = VirtualGettext.getText(warningType);
            // Releases the native reference to warningType right after translation, and before it
            // is known whether the account exists.
            QipRebornApplication.getQipCore().finalizeReference(warningType);
            if (ai != null) {
                ai.setErrorMessage(warning);
                QipRebornApplication.getContacts().notifyAccounts(200);
            }
            break;
        case MSG_PROTOCOLS_OPEN_URL:
        case MSG_PROTOCOLS_OPEN_URL_DIALOG:
            String url = warningType;
            if (ai != null) {
                DebugHelper.d(getClass().getSimpleName(),
                    "MSG_PROTOCOLS_OPEN_URL received for "
                        + ai.getDisplayedName() + ": " + url);
                // Non-Facebook accounts just queue a URL event for the UI.
                if (!ai.getType().equals(AccountInfo.AccountTypes.FACEBOOK)) {
                    QipRebornApplication.getInstance().getUiEventsManager().
                        addUrlEvent(accountHandle, url);
                } else {
                    /* Facebook: resend the last saved token response as the
                       redirect url up to two times, then show the url dialog. */
                    String response = SettingsHelper.getLastTokenResponse(accountHandle);
                    // With a saved token response, a first URL event (count 0) and a second one
                    // (count 1) each resend that response and raise the count. A third event
                    // (count 2) fails the check, shows the URL dialog and clears the count. An
                    // empty saved response goes straight to the dialog.
                    int retries = tokenRetries.get(accountHandle, 0);
                    if (!StringUtils.isEmpty(response) && retries <= 1) {
                        QipRebornApplication.getQipCore().sendFacebookRedirectUrl(
                            accountHandle, response);
                        tokenRetries.put(accountHandle, retries + 1);
                    } else {
                        QipRebornApplication.getInstance().getUiEventsManager().
                            addUrlDialogEvent(accountHandle, url);
                        tokenRetries.delete(accountHandle);
                    }
                }
                // In the URL branch the reference is finalized only when the account is known,
                // after every use of url.
                QipRebornApplication.getQipCore().finalizeReference(warningType);
                ai.setImportantEvents(true);
                QipRebornApplication.getInstance().getUiEventsManager().
                    notifyNewEvents();
            }
            break;
        }
    }

    @Override
    public void onAccountStatusEvent(
        int accountHandle, int sCode, int xCodeIgnored) {
        DebugHelper.d(getClass().getSimpleName(), "Account status event");
        // Rejects codes outside NativeStatus before they are used as an index into values().
        if (sCode < 0 || sCode >= NativeBridge.NativeStatus.values().length)
            throw new IllegalArgumentException("Bad status index from native code");
        final NativeBridge.NativeStatus status = NativeBridge.NativeStatus.values()[sCode];
        if (accountHandle == 0) {
            Log.i(getClass().getSimpleName(), "Global status change to " +
                status.toUserStatus().name());
            QipRebornApplication.getInstance().getGlobalStatus().setStatus(status.toUserStatus());
            // The global connecting flag is true only while the global status is Connecting. The
            // notification icon is adjusted after both values are set.
            QipRebornApplication.getInstance().setGlobalConnecting(status.equals(NativeBridge
                .NativeStatus.Connecting));
            QipRebornApplication.getInstance().getNotificationManager().adjustIcon();
        } else {
            AccountInfo ai = QipRebornApplication.getContacts().getAccountInfo(accountHandle);
            if (ai == null) {
                Log.e(getClass().getSimpleName(), "Event for unknown account");
            } else {
                // Connecting only marks the account busy and keeps its previous user status.
                if (status.equals(NativeBridge.NativeStatus.Connecting)) {
                    Log.i(getClass().getSimpleName(), "Setting account busy...");
                    ai.setBusy(true);
                } else {
                    Status.UserStatus choosenStatus = status.toUserStatus();
                    // The online notification fires only when leaving a busy (connecting) period
                    // for a non-offline status. For example, Connecting then Online notifies,
                    // while Online then Away does not, because busy is already false.
                    if (ai.isBusy()) {
                        if (!choosenStatus.equals(Status.UserStatus.OFFLINE)) {
                            QipRebornApplication.getInstance().getNotificationManager().
                                notifyOnline();
                        }
                    }
                    ai.setUserStatus(choosenStatus);
                    ai.setBusy(false);
                }

                QipRebornApplication.getContacts().notifyAccounts(100);
            }
        }
    }

    @Override
    public void onAccountContactListEvent(int unused, int eventCode) {
        switch (eventCode) {
        case MSG_CL_ACC_LOADED:
            DebugHelper.d(getClass().getSimpleName(), "MSG_CL_ACC_LOADED");
            broadcastContactChanges();
            break;
        }
    }

    @Override
    public void onContactSimpleEvent(int group, int contact, int eventCode) {
        switch (eventCode) {
        // A transaction start is only logged. Changes made during the transaction are pushed to
        // the UI once at MSG_CL_TRANS_END.
        case MSG_CL_TRANS_BEGIN:
            DebugHelper.d(getClass().getSimpleName(), "MSG_CL_TRANS_BEGIN");
            break;
        case MSG_CL_TRANS_END:
            DebugHelper.d(getClass().getSimpleName(), "MSG_CL_TRANS_END");
            broadcastContactChanges();
            break;
        case MSG_CL_CONTACT_DELETE:
            DebugHelper.d(getClass().getSimpleName(), "MSG_CL_CONTACT_DELETE");
            handleContactDeleted(contact, group, eventCode);
            break;
        // Code 11 is handled exactly like the contact-details code.
        case 11:
        case MSG_PROTOCOLS_CONTACT_DETAILS_RECEIVED:
            DebugHelper.d(getClass().getSimpleName(),
                "MSG_PROTOCOLS_CONTACT_DETAILS_RECEIVED");
            // The contact returned here is used without a null check. The info callback stays
            // disabled while every property reported by the core is copied in, and is re-enabled
            // only after the loop.
            Contact c = QipRebornApplication.getContacts().getContact(contact);
            c.disableInfoCallback();

            NativeUserinfo ci = new NativeUserinfo();
            ci.getContactInfo(contact);
            for (String key : ci.getProperties()) {
                c.putInfo(key, ci.getInfo(key));
            }
            c.enableInfoCallback();
            break;
        case MSG_CL_CONTACT_ACK_RECEIVED:
            DebugHelper.d(getClass().getSimpleName(),
                "MSG_CL_CONTACT_ACK_RECEIVED");
            // the group argument carries the delivered message handle here
            int messageHandle = group;
            DebugHelper.d(getClass().getSimpleName(), "Delivered message " + Integer
                .toString(messageHandle));
            // Lookup uses the false flag and a null result skips the update. A found history item
            // is marked fully delivered (progress 100), and its packet id is reset to 0 before
            // saving.
            Contact oc = QipRebornApplication.getContacts().getContact(contact, false);
            if (oc != null) {
                History hh = HistoryHelper.findByMessageId(oc, messageHandle);
                if (hh != null) {
                    DebugHelper.d(getClass().getSimpleName(), "Setting message delivered to " + hh
                        .getText());
                    hh.setProgress(100);
                    hh.setPacketId(0);
                    hh.save(QipRebornApplication.getInstance());
                } else {
                    Log.w(getClass().getSimpleName(), "Unable to find delivered message");
                }
            }
            break;
        }
    }

    @Override
    public void onContactStatusEvent(int groupHandle,
                              int contactHandle, int status, String statusText, int eventCode) {
        switch (eventCode) {
        }
    }

    @Override
    public void onContactStatusEvent(NativeContactStatusInfo ncsi, int event) {
        switch (event) {
        case MSG_CL_CONTACT_ADDED:
            DebugHelper.d(getClass().getSimpleName(), "MSG_CL_CONTACT_ADDED");
            handleContactAdded(ncsi, event);
            break;
        case MSG_CL_CONTACT_STATUS_CHANGED:
            DebugHelper.d(getClass().getSimpleName(), "MSG_CL_CONTACT_STATUS_CHANGED");
            handleContactStatusChanged(ncsi, event);
            break;
        }
    }

    @Override
    public void onGroupSimpleEvent(int handle, String title, int eventCode) {
        DebugHelper.d(getClass().getSimpleName(), "Group simple event");
        handleGroupEvent(handle, title, eventCode);
    }

    @Override
    public void onMetaGroupSimpleEvent(int handle, String title, int eventCode) {
        DebugHelper.d(getClass().getSimpleName(), "Meta group simple event");
        handleGroupEvent(handle, title, eventCode);
    }

    @Override
    public void onMetaContactSimpleEvent(int group, int contact, int eventCode) {
        switch (eventCode) {
        case MSG_CL_MCONTACT_DELETE:
            DebugHelper.d(getClass().getSimpleName(), "MSG_CL_MCONTACT_DELETE");
            handleMetaContactDeleted(contact, group, eventCode);
            break;
        case MSG_CL_MCONTACT_AVATAR_CHANGED:
            DebugHelper.d(getClass().getSimpleName(),
                "MSG_CL_MCONTACT_AVATAR_CHANGED");
            // With the false flag an unknown meta contact yields null, and the avatar event is
            // then dropped without any refresh.
            Contact c = QipRebornApplication.getContacts().getMetaContact(contact,
                false);
            if (c != null) {
                c.updateAvatar();
                QipRebornApplication.getContacts().notifyContacts(300);
                QipRebornApplication.getContacts().notifyChats(300);
            }
            break;
        }
    }

    @Override
    public void onMetaContactStatusEvent(int groupHandle,
                                   int contactHandle, int status, String statusText, int eventCode) {
        switch (eventCode) {
        }
    }

    @Override
    public void onMetaContactStatusEvent(NativeContactStatusInfo ncsi, int event) {
        switch (event) {
        case MSG_CL_MCONTACT_ADDED:
            DebugHelper.d(getClass().getSimpleName(), "MSG_CL_MCONTACT_ADDED");
            handleMetaContactAdded(ncsi, event);
            break;
        case MSG_CL_MCONTACT_STATUS_CHANGED:
            DebugHelper.d(getClass().getSimpleName(), "MSG_CL_MCONTACT_STATUS_CHANGED");
            handleMetaContactStatusChanged(ncsi, event);
            break;
        }
    }

    @Override
    public void onMessageEvent(int contactHandle, NativeMessageInfo mi, int eventCode) {
        if (eventCode == MSG_PROTOCOLS_MSG_RECEIVED) {
            DebugHelper.d(getClass().getSimpleName(), "Message event");
            DebugHelper.d(getClass().getSimpleName(), "\tHandle: " + Integer.toString(mi.handle));
            DebugHelper.d(getClass().getSimpleName(), "\tContact Handle: " + Integer.toString(mi
                .contactHandle));
            DebugHelper.d(getClass().getSimpleName(), "\tMetacontact Handle: " + Integer.toString
                (mi.metaContactHandle));
            DebugHelper.d(getClass().getSimpleName(), "\tText: " + mi.text);
            DebugHelper.d(getClass().getSimpleName(), "\tText 2: " + mi.text2);
            DebugHelper.d(getClass().getSimpleName(), "\tLon-Lat: " + Float.toString(mi.longitude)
                + ":" + Float.toString(mi.latitude));
            // messageType is used directly as an index into NativeMessageType.values(), so it must
            // be a valid ordinal of that enum.
            NativeBridge.NativeMessageType mType = NativeBridge.NativeMessageType
                .values()[mi.messageType];
            DebugHelper.d(getClass().getSimpleName(), "\tType: " +
                mType.toString());
            // Plain, offline and push text all become text history items, and auth requests become
            // type-1 items. Other received message types are only logged.
            if (mType.equals(NativeBridge.NativeMessageType.text)
                || mType.equals(NativeBridge.NativeMessageType.offline_text)
                || mType.equals(NativeBridge.NativeMessageType.push_text)) {
                handleTextMessage(contactHandle, mi, eventCode);
            }
            if (mType.equals(NativeBridge.NativeMessageType.auth_request)) {
                handleAuthRequest(contactHandle, mi, eventCode);
            }
        }
        if (eventCode == MSG_PROTOCOLS_MSG_SENT) {
            DebugHelper.d(getClass().getSimpleName(),
                "MSG_PROTOCOLS_MSG_SENT");
            handleMessageSent(contactHandle, mi);
        }
    }

    /**
     * Records an incoming authorization request as a single history item per contact and surfaces
     * it in the chat list and notifications.
     */
    private void handleAuthRequest(int contactHandle, NativeMessageInfo mi, int mCode) {
        Date date;
        // unixTime is in seconds and is multiplied by 1000 for Date's milliseconds; for example,
        // 1500 becomes 1,500,000 ms. A value of 0 or less falls back to the current time.
        if (mi.unixTime > 0) {
            date = new Date(mi.unixTime * 1000);
        } else {
            date = new Date();
        }
        Contact c = QipRebornApplication.getContacts().getContact(contactHandle);
        if (c == null) {
            Log.e(getClass().getSimpleName(), "Auth message for unknown contact");
        } else {
            AccountInfo targetAccount = QipRebornApplication
                .getContacts().getAccountInfo(c.getAccountHandle());
            if (targetAccount != null) {
                String preparedText =
                    targetAccount.getMessageTextFilter().filterIncoming(mi.text);

                // Reuses the contact's existing auth-request item if there is one, so repeated
                // requests overwrite its text and time instead of adding rows.
                History historyItem = HistoryHelper.findAuthRequestOrCreateNewForContact(c);
                historyItem.setText(preparedText);
                historyItem.setDateTime(date);
                historyItem.setType(1);
                historyItem.setUnread(true);
                historyItem.save(QipRebornApplication.getInstance());

                Contact meta = QipRebornApplication
                    .getContacts().getMetaContact(mi.metaContactHandle);
                if (meta != null) {
                    // The meta contact is marked unread only when its chat is not the one
                    // currently open. The preview is updated and the chat is opened in the list
                    // either way.
                    if (QipRebornApplication.getInstance().getCurrentChatId() !=
                        meta.getHandle()) {
                        meta.setUnread(true);
                        QipRebornApplication.getContacts().notifyContacts(300);
                    }
                    meta.setPreview(StringUtils.getPreview(historyItem.getText()));
                    QipRebornApplication.getContacts().openChatWithMetacontact(
                        meta.getHandle());

                    QipRebornApplication.getContacts().notifyChats(300);
                }

                // The notification receives the raw message text, while history stores the text
                // passed through the account's incoming filter.
                QipRebornApplication.getInstance().getNotificationManager()
                    .notifyIncomingAuth(c, mi.text);
            }
        }
    }

    /**
     * Stores an incoming text message, with its attachments, as a type-0 unread history item, then
     * updates the meta contact's chat state and posts a notification.
     */
    private void handleTextMessage(int contactHandle, NativeMessageInfo mi, int msgCode) {
        Date date;
        if (mi.unixTime > 0) {
            date = new Date(mi.unixTime * 1000);
        } else {
            date = new Date();
        }
        DebugHelper.d(getClass().getSimpleName(), "\tUNIX time: " + Long.toString(mi
            .unixTime));
        DebugHelper.d(getClass().getSimpleName(), "\tTimestamp: " + date.toString());
        Contact c = QipRebornApplication.getContacts().getContact(contactHandle);
        if (c == null) {
            Log.e(getClass().getSimpleName(), "Message for unknown contact");
        } else {
            // in antispam mode 2 messages from contacts the user didn't add are dropped
            if (!c.isAddedByUser()) {
                SettingsHelper sh = new SettingsHelper(QipRebornApplication
                    .getInstance());
                if (sh.getAntispamMode() == 2) {
                    return;
                }
            }
            AccountInfo targetAccount = QipRebornApplication
                .getContacts().getAccountInfo(c.getAccountHandle());
            // Without a known account for the contact, the message is dropped after logging.
            if (targetAccount != null) {
                String preparedText =
                    targetAccount.getMessageTextFilter().filterIncoming(mi.text);

                History historyItem = HistoryHelper.createIncomingForContact(c);
                historyItem.setText(preparedText);
                historyItem.setDateTime(date);
                historyItem.setType(0);
                historyItem.setUnread(true);

                if (mi.hasAttachments()) {
                    DebugHelper.d(getClass().getSimpleName(), "Message contains attachments");
                    mi.dump();
                    // Each attachment position holds a list of parts that are merged into one
                    // History.Attachment. For example, positions with 3 parts and 0 parts give a
                    // single attachment built from the 3 parts, and the empty position is skipped.
                    for (int pos = 0; pos < mi.getAttachmentsCount(); pos++) {
                        List<NativeMessageInfo.Attachment> attLS = mi.getAttachment(pos);
                        if (attLS.size() != 0) {
                            History.Attachment attach = new History.Attachment();
                            for (int i = 0; i < attLS.size(); i++) {
                                NativeMessageInfo.Attachment a = attLS.get(i);
                                a.extendHistoryAttachment(attach);
                            }
                            historyItem.addAttachment(attach);
                        }
                    }
                }

                // Saved only after all attachments are added, so they are stored with the item.
                historyItem.save(QipRebornApplication.getInstance());

                Contact meta = QipRebornApplication
                    .getContacts().getMetaContact(mi.metaContactHandle);
                if (meta != null) {
                    if (QipRebornApplication.getInstance().getCurrentChatId() !=
                        meta.getHandle()) {
                        meta.setUnread(true);
                        QipRebornApplication.getContacts().notifyContacts(150);
                    }
                    meta.setPreview(StringUtils.getPreview(historyItem.getText()));
                    QipRebornApplication.getContacts().openChatWithMetacontact(
                        meta.getHandle());

                    QipRebornApplication.getContacts().notifyChats(50);
                }

                QipRebornApplication.getInstance().getNotificationManager()
                    .notifyNewMessage(c, mi.text);
            }
        }
    }

    /**
     * Handles the core's confirmation that an outgoing message left the device, matched to history
     * by the native message handle.
     */
    private void handleMessageSent(int contactHandle, NativeMessageInfo mi) {
        Contact c = QipRebornApplication.getContacts().getContact(contactHandle);
        if (c == null) {
            DebugHelper.e(getClass().getSimpleName(), "Message confirmed for unknown contact");
        } else {
            History h = HistoryHelper.findByMessageId(c, mi.handle);
            if (h == null) {
                DebugHelper.e(getClass().getSimpleName(), "Unknown message " +
                    Integer
                    .toString(mi.handle));
            } else {
                // we are getting this message after it is sent, so set
                // progress to 50%
                // and 100% after server notification of delivery
                h.setProgress(50);
                h.save(QipRebornApplication.getInstance());
            }
        }
    }

    /**
     * Creates, updates or deletes plain groups and meta groups by event code. Each path refreshes
     * the contact view, and unknown codes do nothing.
     */
    private void handleGroupEvent(int handle, String title, int eventCode) {
        switch (eventCode) {
        case MSG_CL_GROUP_ADDED:
            DebugHelper.d(getClass().getSimpleName(), "MSG_CL_GROUP_ADDED");
            Group g = QipRebornApplication.getContacts().createOrUpdateGroup(title,
                handle);
            g.setMeta(false);
            QipRebornApplication.getContacts().notifyContacts(200);
            break;
        case MSG_CL_MGROUP_ADDED:
            DebugHelper.d(getClass().getSimpleName(), "MSG_CL_MGROUP_ADDED");
            Group mg = QipRebornApplication.getContacts().createOrUpdateMetaGroup(
                title, handle);
            mg.setMeta(true);
            // Only meta-group titles are passed through VirtualGettext. Plain groups keep the
            // title as the core sent it.
            mg.setTitle(VirtualGettext.getText(title));
            QipRebornApplication.getContacts().notifyContacts(200);
            break;
        case MSG_CL_MGROUP_DELETE:
            DebugHelper.d(getClass().getSimpleName(), "MSG_CL_MGROUP_DELETE");
            QipRebornApplication.getContacts().deleteMetagroup(handle);
            QipRebornApplication.getContacts().notifyContacts(200);
            break;
        case MSG_CL_GROUP_DELETE:
            DebugHelper.d(getClass().getSimpleName(), "MSG_CL_GROUP_DELETE");
            QipRebornApplication.getContacts().deleteGroup(handle);
            QipRebornApplication.getContacts().notifyContacts(200);
            break;
        }
    }

    /**
     * Registers a contact reported by the core, but only when its account is already known. It
     * does not refresh the UI, which waits for the transaction-end or account-loaded rebroadcast.
     */
    private void handleContactAdded(NativeContactStatusInfo ncsi, int eventCode) {
        NativeContactInfo cInfo = ncsi.getKnownContactInfo();
        int account_handle = cInfo.account_handle;
        AccountInfo accInfo = QipRebornApplication.getContacts().getAccountInfo(
            account_handle);

        if (accInfo != null) {
            final Contact c = QipRebornApplication
                .getContacts().createOrUpdateContact(ncsi.getContactHandle(),
                    ncsi.getGroupHandle(), cInfo);

            // getStatusCode() indexes NativeStatus.values() directly, so it must be a valid
            // ordinal.
            final NativeBridge.NativeStatus nStatus = NativeBridge.NativeStatus.values()[ncsi
                .getStatusCode()];
            c.setUserStatus(nStatus.toUserStatus());
            c.setStatusTitle(ncsi.getStatusText());
            extractInfoFromImages(c, ncsi);
            // Runs after extractInfoFromImages, so the account's own type is the display type left
            // on the contact, including any value that images step set.
            c.setDisplayAsType(accInfo.getType());
            c.setAccountHandle(accInfo.getNativeHandle());
        }
    }

    /**
     * Removes the contact without a refresh here. Only the contact handle is used.
     */
    private void handleContactDeleted(int contact, int group, int eventCode) {
        QipRebornApplication.getContacts().deleteContact(contact);
    }

    /**
     * Unlike plain contact deletion, a meta-contact deletion refreshes both the contact and chat
     * views at once.
     */
    private void handleMetaContactDeleted(int contact, int group, int eventCode) {
        QipRebornApplication.getContacts().deleteMetacontact(contact);
        QipRebornApplication.getContacts().notifyContacts(200);
        QipRebornApplication.getContacts().notifyChats(200);
    }

    /**
     * Creates the contact if the handle is unknown, passing null contact info, and then updates
     * only status and status text without a refresh.
     */
    private void handleContactStatusChanged(NativeContactStatusInfo ncsi, int eventCode) {
        DebugHelper.d(getClass().getSimpleName(), "Contact status changed");
        Contact c = QipRebornApplication
            .getContacts().createOrUpdateContact(ncsi.getContactHandle(),
                ncsi.getGroupHandle(), null);

        NativeBridge.NativeStatus nStatus = NativeBridge.NativeStatus.values()[ncsi
            .getStatusCode()];
        c.setUserStatus(nStatus.toUserStatus());
        c.setStatusTitle(ncsi.getStatusText());
    }

    /**
     * Updates a meta contact's status and, if a non-empty avatar is supplied, its avatar; an empty
     * avatar keeps the existing one. It also marks the contact added and authorized and refreshes
     * both views.
     */
    private void handleMetaContactStatusChanged(NativeContactStatusInfo ncsi, int eventCode) {
        Contact c = QipRebornApplication
            .getContacts().createOrUpdateMetaContact(ncsi.getContactHandle(),
                ncsi.getGroupHandle(), null);

        NativeBridge.NativeStatus nStatus = NativeBridge.NativeStatus.values()[ncsi
            .getStatusCode()];
        c.setUserStatus(nStatus.toUserStatus());
        c.setStatusTitle(ncsi.getStatusText());
        if ((ncsi.getAvatar() != null) && (ncsi.getAvatar().length() > 0))
            c.setAvatar(ncsi.getAvatar());
        c.setAdded(true);
        c.setAuthorized(true);
        extractInfoFromImages(c, ncsi);
        QipRebornApplication.getContacts().notifyContacts(500);
        QipRebornApplication.getContacts().notifyChats(300);
    }

    /**
     * Reads each status image as an xstatus, an account-type marker or an auth-required marker, in
     * that order of precedence.
     */
    private void extractInfoFromImages(Contact c, NativeContactStatusInfo ncsi) {
        String image;
        boolean xStatusFound = false;
        for (int i = 0; i < ncsi.getImagesCount(); ++i) {
            image = ncsi.getStatusImage(i);
            // Precedence per image: an xstatus first. Otherwise, unless an earlier image was an
            // xstatus, the xstatus is reset to None, and the image is tried as an account type
            // marker, then as an auth-required marker.
            XStatus.XStatusCode xStatus = ContactsHelper.detectXStatus(image);
            // Once any image yields an xstatus, later non-xstatus images no longer reset it. So
            // both [xstatus, type marker] and [type marker, xstatus] end with the xstatus set.
            // With no images, the xstatus is left unchanged.
            if (xStatus != null) {
                c.setXStatus(xStatus);
                xStatusFound = true;
            } else {
                if (!xStatusFound)
                    c.setXStatus(XStatus.XStatusCode.None);
                boolean accountTypeDetected = ContactsHelper.detectAndSetAccountType(c, image);
                if (!accountTypeDetected) {
                    boolean authorizedStateDetected = ContactsHelper.detectAndSetAuthRequired(c, image);
                    if (!authorizedStateDetected) {
                        DebugHelper.d("IMAGES", "Unhandled image: " + image);
                    }
                } else {
                    // A forced meta display overrides the detected account type with UNSPECIFIED,
                    // but only for images recognised as account-type markers.
                    if (ncsi.isForceDisplayAsMeta())
                        c.setDisplayAsType(AccountInfo.AccountTypes.UNSPECIFIED);
                }
            }
        }
    }

    /**
     * Registers or updates a meta contact with its status, image-derived data and avatar, then
     * refreshes the contact and chat views.
     */
    private void handleMetaContactAdded(NativeContactStatusInfo ncsi, int eventCode) {
        NativeContactInfo cInfo = ncsi.getKnownContactInfo();

        Contact c = QipRebornApplication
            .getContacts().createOrUpdateMetaContact(ncsi.getContactHandle(),
                ncsi.getGroupHandle(), cInfo);

        NativeBridge.NativeStatus nStatus = NativeBridge.NativeStatus.values()[ncsi
            .getStatusCode()];
        c.setUserStatus(nStatus.toUserStatus());
        c.setStatusTitle(ncsi.getStatusText());

        extractInfoFromImages(c, ncsi);

        if ((ncsi.getAvatar() != null) && (ncsi.getAvatar().length() > 0)) {
            DebugHelper.d(getClass().getSimpleName(), "Setting avatar: " + c.getDisplayedName
                () + " to " + ncsi.getAvatar());
            c.setAvatar(ncsi.getAvatar());
        }

        // A meta contact counts as added only when it sits in a real group. For example, group
        // handle 7 leaves it added, while group handle 0 resets it to not added after
        // authorization is set.
        c.setAdded(true);
        c.setAuthorized(true);
        if (ncsi.getGroupHandle() == 0)
            c.setAdded(false);
        
        QipRebornApplication.getContacts().notifyContacts(200);
        QipRebornApplication.getContacts().notifyChats(300);
    }

    /**
     * Uses the argument-less notifyContacts, unlike the handlers that pass a number.
     */
    private void broadcastContactChanges() {
        QipRebornApplication.getContacts().notifyContacts();
    }

    @Override
    public void onTimerEvent(NativeTimerInfo timerInfo, int eventCode) {
        AccountInfo ai = null;
        if (timerInfo != null)
            ai = QipRebornApplication.getContacts().getAccountInfo(timerInfo.getAccountHandle(),
                false);
        if (ai != null) {
            switch (eventCode) {
            case MSG_PROTOCOLS_TIMER_REQUESTED:
                if (ai != null) {
                    Log.i(getClass().getSimpleName(), "MSG_PROTOCOLS_TIMER_REQUESTED for " +
                        ai.getUin());
                    // The account stores the timer first, and then the application-level keepAlive
                    // is triggered.
                    ai.scheduleKeepAlive(timerInfo);
                    QipRebornApplication.getInstance().keepAlive();
                }
                break;
            case MSG_PROTOCOLS_TIMER_RELEASED:
                if (ai != null) {
                    Log.i(getClass().getSimpleName(), "MSG_PROTOCOLS_TIMER_RELEASED for " +
                        ai.getUin());
                    if (timerInfo != null)
                        ai.unscheduleKeepAlive(timerInfo);
                    else
                        ai.unscheduleAllKeepAlives();
                }
            }
        }
    }

    @Override
    public void onPhoneBookEvent(int resultCode, int eventCode) {
        switch (eventCode) {
            case MSG_SERVERSTORE_REQUEST_DATA_COMPLETE:
                DebugHelper.d(getClass().getSimpleName(), "MSG_SERVERSTORE_REQUEST_DATA_COMPLETE");
                SettingsHelper sh = new SettingsHelper(QipRebornApplication.getInstance());
                // With phone-book sending switched off, a completed request uploads nothing,
                // whatever the result code.
                if (!sh.isSendPhonebook()) {
                    DebugHelper.d(getClass().getSimpleName(), "Phone book is switched off");
                    break;
                }
                // resultCode carries the server result code here, and only 200 counts as success.
                if (resultCode == MSG_PROTOCOLS_SUCCESSFULLY) {
                    // On a successful request, the device's local phone book is queried and handed
                    // to the core to save. That save later reports back as
                    // MSG_SERVERSTORE_SAVE_DATA_COMPLETE.
                    QipRebornApplication.getQipCore().savePhoneBook(AddrBookUtils.queryLocalPhoneBook
                        ());
                    DebugHelper.d(getClass().getSimpleName(), "Phone book" +
                        " sent");
                }
                break;
            case MSG_SERVERSTORE_SAVE_DATA_COMPLETE:
                DebugHelper.d(getClass().getSimpleName(), "MSG_SERVERSTORE_SAVE_DATA_COMPLETE");
                if (resultCode == MSG_PROTOCOLS_SUCCESSFULLY) {
                    DebugHelper.d(getClass().getSimpleName(), "Phone book save complete");
                } else {
                    DebugHelper.e(getClass().getSimpleName(), "Unable to save phone book / " +
                        Integer.toString(resultCode));
                }
                break;
            case MSG_SERVERSTORE_CLEAR_DATA_COMPLETE:
                DebugHelper.d(getClass().getSimpleName(), "MSG_SERVERSTORE_CLEAR_DATA_COMPLETE");
                // Only the clear operation shows a toast to the user, for success and for failure;
                // save results are only logged.
                if (resultCode == MSG_PROTOCOLS_SUCCESSFULLY) {
                    DebugHelper.d(getClass().getSimpleName(), "Phone book reset complete");
                    ToastHelper.showShort(R.string.misc_address_book_cleaned);
                } else {
                    DebugHelper.e(getClass().getSimpleName(), "Unable to reset phone book / " +
                        Integer.toString(resultCode));
                    ToastHelper.showShort(R.string.rb_error_unable_to_clean_phones);
                }
                break;
        }
    }

    @Override
    public void onAccountSearchEvent(int account, NativeSearchInfo si) {
        QipRebornApplication.getInstance().getSearchResultsManager().addSearchResult(account,
            si);
    }
}
