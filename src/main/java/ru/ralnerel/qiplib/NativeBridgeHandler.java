/*
 * Moves events reported through the send* methods onto one background HandlerThread and hands
 * them, one at a time, to a NativeBridgeHandlerCallbacks object. Each send* call packs its
 * arguments into a Message: what holds an EVENT_* code, arg1 the event value, arg2 a handle or
 * error, and obj an optional payload. enqueueMessageByType then posts that Message. handleMessage
 * runs on the handler thread, unpacks the Message by its code and calls the matching callback, or
 * drops the event when no callbacks are set. Messages that cannot be posted wait in
 * delayedMessages and are re-sent at the start of the next enqueue; the thread starts in the
 * constructor and stops in destroy.
 */
package ru.ralnerel.qiplib;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.lang.reflect.Method;
import java.util.ArrayList;

import ru.ralnerel.reborn.util.DebugHelper;

/**
 * The class is its own Handler.Callback, so handleMessage is what the handler thread's Looper
 * reaches for every message posted through handler.
 */
public class NativeBridgeHandler
    implements
        Handler.Callback
{
    /**
     * These codes go in Message.what and only need to be distinct. Each one needs a case in
     * handleMessage, whose default throws IllegalArgumentException on the handler thread, so a new
     * code must be added in both places.
     */
    protected final static int          EVENT_SIMPLE                = 0;
    protected final static int          EVENT_ACCOUNT_SIMPLE        = 1;
    protected final static int          EVENT_ACCOUNT_STATUS        = 2;
    protected final static int          EVENT_ACCOUNT_CONTACT_LIST  = 3;
    protected final static int          EVENT_CONTACT_SIMPLE        = 4;
    protected final static int          EVENT_CONTACT_STATUS        = 5;
    protected final static int          EVENT_GROUP_SIMPLE          = 6;
    protected final static int          EVENT_MGROUP_SIMPLE         = 7;
    protected final static int          EVENT_MCONTACT_SIMPLE       = 8;
    protected final static int          EVENT_MCONTACT_STATUS       = 9;
    protected final static int          EVENT_MESSAGE               = 10;
    protected final static int          EVENT_ACCOUNT_WARNING       = 11;
    protected final static int          EVENT_CONTACT_STATUS_EXT    = 12;
    protected final static int          EVENT_MCONTACT_STATUS_EXT   = 13;
    protected final static int          EVENT_TIMER                 = 14;
    protected final static int          EVENT_PHONEBOOK             = 15;
    protected final static int          EVENT_ACCOUNT_SEARCH        = 16;

    private final static String         HANDLER_THREAD_NAME         = "QIP Native Handler";
    
    /**
     * Created in the no-argument constructor, which every constructor runs, and set to null by
     * stopThread.
     */
    private HandlerThread               handlerThread               = null;
    /**
     * Bound to handlerThread's Looper with this object as callback. It is set once by
     * tryToCreateHandler and left in place after stopThread, when its sends start returning false.
     */
    private Handler                     handler                     = null;
    /**
     * Holds the messages whose send failed, oldest first. enqueueMessageByType fills it and
     * applyDelayedMessages drains it, both on the thread that called a send* method, not on the
     * handler thread.
     */
    protected ArrayList<Message>        delayedMessages             = new ArrayList<Message>();
    /**
     * May be null, in which case every on* forwarder drops the event. It can be set later through
     * the second constructor or setCallbacks.
     */
    private NativeBridgeHandlerCallbacks callbacks;
    
    /**
     * Payload for the contact and meta-contact events that carry two handles. The simple variants
     * fill status with 0 and statusText with null, and handleMessage reads only the two handles
     * for them.
     */
    protected static class ContactEventData {
        public ContactEventData(int groupHandle, int contactHandle, int status, String statusText) {
            this.groupHandle = groupHandle;
            this.contactHandle = contactHandle;
            this.status = status;
            this.statusText = statusText;
        }

        int           groupHandle;
        int           contactHandle;
        int           status;
        String        statusText;
    }

    /**
     * Payload for EVENT_ACCOUNT_STATUS, which carries the account handle here rather than in arg2,
     * as the other account events do; arg2 is sent as 0 for this code.
     */
    protected static class AccountStatusData {
        public AccountStatusData(int accountHandle, int status) {
            this.accountHandle = accountHandle;
            this.status = status;
        }

        int           accountHandle;
        int           status;
    }
    
    /**
     * Payload for EVENT_ACCOUNT_WARNING: first is the warning type and second the message, as
     * packed by sendAccountWarningEvent and unpacked by onAccountWarningEvent.
     */
    protected static class StringPairData {
        public StringPairData(String first, String second) {
            this.first = first;
            this.second = second;
        }
        
        String first;
        String second;
    }

    /**
     * Starts the thread at once, so handler is already set when construction returns.
     */
    protected NativeBridgeHandler() {
        handlerThread = new HandlerThread(HANDLER_THREAD_NAME);
        startThread();
    }

    /**
     * callbacks is assigned only after this() has started the thread and created the handler.
     */
    protected NativeBridgeHandler(NativeBridgeHandlerCallbacks callbacks) {
        this();
        this.callbacks = callbacks;
    }

    /**
     * Changes the target for every message handled from now on, including ones already queued;
     * passing null makes handling drop the events.
     */
    protected void setCallbacks(NativeBridgeHandlerCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Runs on the calling thread and first retries any delayed messages, so older messages are
     * re-sent ahead of this one whenever the handler accepts them. code goes to Message.what,
     * event to arg1, arg2 to arg2 and data to obj.
     */
    protected void enqueueMessageByType(int code, int event, int arg2, Object data) {
        applyDelayedMessages();
        
        Message msg = Message.obtain(handler, code, event, arg2, data);
        // handler is null before tryToCreateHandler has run. sendMessage returns false once the
        // looper has quit, e.g. after stopThread, and recycles what it was given, so a copy is
        // sent. In both cases the message is kept for a later retry.
        if (handler == null || !handler.sendMessage(Message.obtain(msg))) { // Now handler is screwed
            delayedMessages.add(msg);
        }
    }
    
    /**
     * Runs on handlerThread for each message. arg1 is always the event value, while arg2 and obj
     * are read per code, in the way the matching send* method filled them; a payload of another
     * type throws ClassCastException here. Returning true keeps Handler from passing the message
     * on to its own handleMessage.
     */
    @Override
    public boolean handleMessage(Message msg) {
        int event = msg.arg1;
        switch (msg.what) {
            case EVENT_SIMPLE:
                onSimpleEvent(event);
                break;
            case EVENT_ACCOUNT_SIMPLE:
                onAccountSimpleEvent(msg.arg2, event);
                break;
            case EVENT_ACCOUNT_STATUS: {
                AccountStatusData asd = (AccountStatusData)(msg.obj);
                onAccountStatusEvent(asd.accountHandle, asd.status, event);
            } break;
            case EVENT_ACCOUNT_CONTACT_LIST:
                onAccountContactListEvent(msg.arg2, event);
                break;
            case EVENT_CONTACT_SIMPLE: {
                ContactEventData ced = (ContactEventData)(msg.obj);
                onContactSimpleEvent(ced.groupHandle, ced.contactHandle, event);
            } break;
            case EVENT_CONTACT_STATUS: {
                ContactEventData ced = (ContactEventData)(msg.obj);
                onContactStatusEvent(ced.groupHandle, ced.contactHandle, ced.status, ced.statusText, event);
            } break;
            case EVENT_GROUP_SIMPLE:
                onGroupSimpleEvent(msg.arg2, (String)msg.obj, event);
                break;
            case EVENT_MGROUP_SIMPLE:
                onMetaGroupSimpleEvent(msg.arg2, (String)msg.obj, event);
                break;
            case EVENT_MCONTACT_SIMPLE: {
                ContactEventData ced = (ContactEventData)(msg.obj);
                onMetaContactSimpleEvent(ced.groupHandle, ced.contactHandle, event);
            } break;
            case EVENT_MCONTACT_STATUS: {
                ContactEventData ced = (ContactEventData)(msg.obj);
                onMetaContactStatusEvent(ced.groupHandle, ced.contactHandle, ced.status, ced.statusText, event);
            } break;
            case EVENT_MESSAGE:
                onMessageEvent(msg.arg2, (NativeMessageInfo) msg.obj, event);
                break;
            case EVENT_ACCOUNT_WARNING:
                onAccountWarningEvent(msg.arg2, (StringPairData) msg.obj, event);
                break;
            // The _EXT codes carry a whole NativeContactStatusInfo and go to the callback
            // overloads that take that object.
            case EVENT_CONTACT_STATUS_EXT: {
                NativeContactStatusInfo ncsi = (NativeContactStatusInfo)msg.obj;
                onContactStatusEvent(ncsi, event);
            } break;
            case EVENT_MCONTACT_STATUS_EXT: {
                NativeContactStatusInfo ncsi = (NativeContactStatusInfo)msg.obj;
                onMetaContactStatusEvent(ncsi, event);
            } break;
            case EVENT_TIMER:
                onTimerEvent((NativeTimerInfo)msg.obj, event);
                break;
            case EVENT_PHONEBOOK:
                onPhoneBookEvent(msg.arg2, event);
                break;
            // arg1 is ignored for this code: sendAccountSearchEvent always puts 0 there, and the
            // callback takes no event.
            case EVENT_ACCOUNT_SEARCH:
                onAccountSearchEvent(msg.arg2, (NativeSearchInfo)msg.obj);
                break;
            // Only a what value that no send* method produces reaches this branch. The exception
            // is thrown on the handler thread, not back to the sender.
            default:
                throw new IllegalArgumentException("Bad code on handler = " + Integer.toString(msg.what));
        }

        return true;
    }

    public void sendSimpleEvent(int event) {
        enqueueMessageByType(EVENT_SIMPLE, event, 0, null);
    }
    
    /**
     * Example: sendAccountSimpleEvent(5, 2) posts what 1, arg1 2, arg2 5 and obj null, which
     * handleMessage turns into callbacks.onAccountSimpleEvent(5, 2).
     */
    public void sendAccountSimpleEvent(int accountHandle, int event) {
        enqueueMessageByType(EVENT_ACCOUNT_SIMPLE, event, accountHandle, null);
    }
    
    public void sendAccountWarningEvent(int accountHandle, String warningType, String warningMessage, int event) {
        enqueueMessageByType(EVENT_ACCOUNT_WARNING, event, accountHandle, new StringPairData(warningType, warningMessage));
    }
    
    /**
     * Example: sendAccountStatusEvent(5, 3, 2) posts what 2, arg1 2, arg2 0 and
     * AccountStatusData(5, 3), which arrives as onAccountStatusEvent(5, 3, 2).
     */
    public void sendAccountStatusEvent(int accountHandle, int status, int event) {
        enqueueMessageByType(EVENT_ACCOUNT_STATUS, event, 0, new AccountStatusData(accountHandle, status));
    }
    
    public void sendAccountSearchEvent(int accountHandle, NativeSearchInfo si) {
        enqueueMessageByType(EVENT_ACCOUNT_SEARCH, 0, accountHandle, si);
    }
    
    public void sendAccountContactListEvent(int accountHandle, int event) {
        enqueueMessageByType(EVENT_ACCOUNT_CONTACT_LIST, event, accountHandle, null);
    }
    
    public void sendContactSimpleEvent(int groupHandle, int contactHandle, int event) {
        enqueueMessageByType(EVENT_CONTACT_SIMPLE, event, 0, new ContactEventData(groupHandle, contactHandle, 0, null));
    }

    public void sendContactStatusEvent(int groupHandle, int contactHandle, int status, String statusText, int event) {
        enqueueMessageByType(EVENT_CONTACT_STATUS, event, 0, new ContactEventData(groupHandle, contactHandle, status, statusText));
    }

    /**
     * This overload sends code 12 instead of 5, so handleMessage calls the NativeContactStatusInfo
     * form of onContactStatusEvent.
     */
    public void sendContactStatusEvent(NativeContactStatusInfo info, int event) {
        enqueueMessageByType(EVENT_CONTACT_STATUS_EXT, event, 0, info);
    }

    public void sendGroupSimpleEvent(int groupHandle, String groupName, int event) {
        enqueueMessageByType(EVENT_GROUP_SIMPLE, event, groupHandle, groupName);
    }

    public void sendMetaGroupSimpleEvent(int mgroupHandle, String mgroupName, int event) {
        enqueueMessageByType(EVENT_MGROUP_SIMPLE, event, mgroupHandle, mgroupName);
    }

    public void sendMetaContactSimpleEvent(int groupHandle, int contactHandle, int event) {
        enqueueMessageByType(EVENT_MCONTACT_SIMPLE, event, 0, new ContactEventData(groupHandle, contactHandle, 0, null));
    }

    public void sendMetaContactStatusEvent(int groupHandle, int contactHandle, int status, String statusText, int event) {
        enqueueMessageByType(EVENT_MCONTACT_STATUS, event, 0, new ContactEventData(groupHandle, contactHandle, status, statusText));
    }

    public void sendMetaContactStatusEvent(NativeContactStatusInfo info, int event) {
        enqueueMessageByType(EVENT_MCONTACT_STATUS_EXT, event, 0, info);
    }

    public void sendMessageEvent(int contactHandle, NativeMessageInfo info, int event) {
        enqueueMessageByType(EVENT_MESSAGE, event, contactHandle, info);
    }

    public void sendTimerEvent(NativeTimerInfo timerInfo, int event) {
        enqueueMessageByType(EVENT_TIMER, event, 0, timerInfo);
    }

    public void sendPhoneBookEvent(int error, int event) {
        enqueueMessageByType(EVENT_PHONEBOOK, event, error, null);
    }

    /**
     * Each private forwarder runs on handlerThread and passes its arguments on unchanged when
     * callbacks is set. Otherwise the event is lost, with no retry.
     */
    private void onSimpleEvent(int event) {
        if (callbacks != null) {
            callbacks.onSimpleEvent(event);
        }
    }

    private void onAccountSimpleEvent(int accountHandle, int event) {
        if (callbacks != null) {
            callbacks.onAccountSimpleEvent(accountHandle, event);
        }
    }

    private void onAccountStatusEvent(int accountHandle, int status, int event) {
        if (callbacks != null) {
            callbacks.onAccountStatusEvent(accountHandle, status, event);
        }
    }

    private void onAccountContactListEvent(int accountHandle, int event) {
        if (callbacks != null) {
            callbacks.onAccountContactListEvent(accountHandle, event);
        }
    }

    private void onContactSimpleEvent(int groupHandle, int contactHandle, int event) {
        if (callbacks != null) {
            callbacks.onContactSimpleEvent(groupHandle, contactHandle, event);
        }
    }

    private void onContactStatusEvent(int groupHandle, int contactHandle, int status, String statusText, int event) {
        if (callbacks != null) {
            callbacks.onContactStatusEvent(groupHandle, contactHandle, status, statusText, event);
        }
    }

    private void onContactStatusEvent(NativeContactStatusInfo ncsi, int event) {
        if (callbacks != null) {
            callbacks.onContactStatusEvent(ncsi, event);
        }
    }

    private void onGroupSimpleEvent(int groupHandle, String groupName, int event) {
        if (callbacks != null) {
            callbacks.onGroupSimpleEvent(groupHandle, groupName, event);
        }
    }

    private void onMetaGroupSimpleEvent(int mgroupHandle, String mgroupName, int event) {
        if (callbacks != null) {
            callbacks.onMetaGroupSimpleEvent(mgroupHandle, mgroupName, event);
        }
    }

    private void onMetaContactSimpleEvent(int groupHandle, int contactHandle, int event) {
        if (callbacks != null) {
            callbacks.onMetaContactSimpleEvent(groupHandle, contactHandle, event);
        }
    }

    private void onMetaContactStatusEvent(int groupHandle, int contactHandle, int status, String statusText, int event) {
        if (callbacks != null) {
            callbacks.onMetaContactStatusEvent(groupHandle, contactHandle, status, statusText, event);
        }
    }

    private void onMetaContactStatusEvent(NativeContactStatusInfo ncsi, int event) {
        if (callbacks != null) {
            callbacks.onMetaContactStatusEvent(ncsi, event);
        }
    }

    private void onMessageEvent(int contactHandle, NativeMessageInfo info, int event) {
        if (callbacks != null) {
            callbacks.onMessageEvent(contactHandle, info, event);
        }
    }

    /**
     * This method and the ones below it are public, so a direct call runs the callback on the
     * caller's thread, not on handlerThread. first is passed as the warning type and second as the
     * message.
     */
    public void onAccountWarningEvent(int accountHandle, StringPairData warning, int event) {
        if (callbacks != null) {
            callbacks.onAccountWarning(accountHandle, warning.first, warning.second, event);
        }
    }

    public void onTimerEvent(NativeTimerInfo timerInfo, int event) {
        if (callbacks != null) {
            callbacks.onTimerEvent(timerInfo, event);
        }
    }
    
    public void onPhoneBookEvent(int error, int event) {
        if (callbacks != null) {
            callbacks.onPhoneBookEvent(error, event);
        }
    }
    
    public void onAccountSearchEvent(int accountHandle, NativeSearchInfo si) {
        if (callbacks != null) {
            callbacks.onAccountSearchEvent(accountHandle, si);
        }
    }

    /**
     * The handler field stays set after this, so later sends take the failed-send path in
     * enqueueMessageByType.
     */
    public void destroy() {
        stopThread();
    }

    /**
     * Runs only when the thread is not alive. The priority is NORM_PRIORITY 5 minus 2, so 3.
     * tryToCreateHandler must follow start, because getLooper returns null for a thread that was
     * never started.
     */
    protected void startThread() {
        if (handlerThread == null || !handlerThread.isAlive()) {
            handlerThread.setPriority(Thread.NORM_PRIORITY - 2);
            handlerThread.start();
            tryToCreateHandler();
        }
    }
    
    /**
     * quit ends the Looper, after which messages already queued and any new ones are not handled.
     */
    protected void stopThread() {
        if (handlerThread != null) {
            try {
                Method quitMethod = handlerThread.getClass().getMethod("quit");
                quitMethod.invoke(handlerThread);
            } catch (Exception e) {
                // Здесь исключение только в том случае, когда метода нет
            }
            // The interrupt and the null reference happen even when quit could not be called, and
            // a second call then does nothing.
            handlerThread.interrupt();
            handlerThread = null;
        }
    }

    /**
     * Synchronized and null-checked, so the handler is created at most once.
     * HandlerThread.getLooper blocks until the new thread has prepared its Looper.
     */
    private synchronized void tryToCreateHandler() {
        if (handler == null) {
            handler = new Handler(handlerThread.getLooper(), this);
        }
    }

    /**
     * Nothing is resent while handler is null. Because of the short-circuit &&, sends stop after
     * the first failure. The list is cleared only when every send succeeded. Copies are sent, as a
     * failed send recycles its message while the list still holds it.
     */
    protected void applyDelayedMessages() {
        if (handler != null) {
            boolean success = true;
            for (Message msg : delayedMessages) {
                DebugHelper.d(getClass().getSimpleName(), "Processing delayed message " + Integer.toString(msg.what));
                success = success && handler.sendMessage(Message.obtain(msg));
            }
            if (success) {
                delayedMessages.clear();
            }
        }
    }
}
