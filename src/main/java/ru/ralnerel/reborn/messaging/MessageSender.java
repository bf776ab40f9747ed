/*
 * Moves outgoing chat messages onto a dedicated HandlerThread. sendTextMessage and
 * repeatTextMessage post Messages, and the callback runs sendMessage or repeatMessage there one at
 * a time in posting order. Both resolve a metacontact to its real contact through the core, then
 * give the core either the metacontact handle or the contact handle, with the other one as 0. A
 * new message is saved to history before sending, so its row id can act as the packet id until the
 * core returns a handle.
 */
package ru.ralnerel.reborn.messaging;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import ru.ralnerel.reborn.QipRebornApplication;
import ru.ralnerel.reborn.data.Contact;
import ru.ralnerel.reborn.data.History;
import ru.ralnerel.reborn.util.DebugHelper;
import ru.ralnerel.reborn.util.HistoryHelper;
import ru.ralnerel.reborn.util.StringUtils;

public class MessageSender {

	/**
	 * Values of Message.what. The callback throws on any other code, and each code fixes the type
	 * cast from obj.
	 */
	private static final int MSG_SEND_TEXT = 1;
	private static final int MSG_SEND_AGAIN = 2;

	private HandlerThread thread = null;
	private Handler handler = null;
	private Handler.Callback callback = null;

	public MessageSender() {
		callback = new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_SEND_TEXT: {
					int handle = msg.arg1;
					String text = (String) msg.obj;
					sendMessage(handle, text);
				}
					break;
				case MSG_SEND_AGAIN: {
					int handle = msg.arg1;
					History message = (History) msg.obj;
					repeatMessage(handle, message);
				}
					break;
				default:
					throw new RuntimeException("Bad code on handler");
				}
				return true;
			}
		};

		// Each MessageSender starts its own looper thread, so all sends from one instance are
		// serialized.
		thread = new HandlerThread("Message Sender");
		thread.start();
		// getLooper waits for the thread's looper, so handler is set before the constructor
		// returns and before any send can use it.
		handler = new Handler(thread.getLooper(), callback);
	}

	public void sendTextMessage(int contactHandle, String text) {
		// arg1 carries the contact handle and obj the text, which the callback casts back to
		// String.
		Message msg = Message.obtain(handler, MSG_SEND_TEXT, contactHandle, 0, text);
		msg.sendToTarget();
	}

	public void repeatTextMessage(int contactHandle, History message) {
		Message msg = Message.obtain(handler, MSG_SEND_AGAIN, contactHandle, 0, message);
		msg.sendToTarget();
	}

	/**
	 * Resends an existing History entry with its stored packet id and text, without saving
	 * anything or updating the preview.
	 */
	private void repeatMessage(int handle, History message) {
		Contact targetContact = QipRebornApplication.getContacts().getContactOrMetacontact(handle, false);
		Contact realContact = targetContact;
		if (targetContact.isMeta()) {
			int realHandle = QipRebornApplication.getQipCore().resolveRealContact(targetContact.getHandle());
			realContact = QipRebornApplication.getContacts().getContact(realHandle, false);
		}

		if (realContact == null)
			Log.e("SendTask", "Repeated message to unknown contact");
		else {
			// A metacontact with handle 12 sends (12, 0), and a plain contact with handle 7 sends
			// (0, 7).
			int metacontactHandle = targetContact.isMeta() ? targetContact.getHandle() : 0;
			int contactHandleToSend = targetContact.isMeta() ? 0 : realContact.getHandle();
			QipRebornApplication.getQipCore().sendTextMessage(realContact.getAccountHandle(), metacontactHandle, contactHandleToSend,
					message.getPacketId(), message.getText());
		}
	}

	private void sendMessage(int contactHandle, String text) {
		Contact targetContact = QipRebornApplication.getContacts().getContactOrMetacontact(contactHandle, false);
		// The preview is set and the chat list notified before resolving, so it is updated even
		// when the real contact is then unknown.
		targetContact.setPreview(StringUtils.getPreview(text));
		QipRebornApplication.getContacts().notifyChats(100);

		Contact realContact = targetContact;
		if (targetContact.isMeta()) {
			int realHandle = QipRebornApplication.getQipCore().resolveRealContact(targetContact.getHandle());
			realContact = QipRebornApplication.getContacts().getContact(realHandle, false);
		}

		if (realContact == null)
			Log.e("SendTask", "Message to unknown contact");
		else {
			History message = HistoryHelper.createOutgoingForContact(realContact);
			message.setText(text);
			// The first save assigns the row id, and an id of 0 stops the send.
			message.save(QipRebornApplication.getInstance());

			if (message.getId() == 0)
				Log.e("SendTask", "Message is NOT saved");
			else {
				message.setContactHandle(realContact.getHandle());
				// Stores the row id as the packet id before the core is called, so the saved entry
				// always has a packet id.
				message.setPacketId(message.getId());
				message.save(QipRebornApplication.getInstance());

				int metacontactHandle = targetContact.isMeta() ? targetContact.getHandle() : 0;
				int contactHandleToSend = targetContact.isMeta() ? 0 : realContact.getHandle();

				DebugHelper.d(getClass().getSimpleName(), "Sending text message to " + realContact.getUin());
				DebugHelper.d(getClass().getSimpleName(), text);

				int resultHandle = QipRebornApplication.getQipCore().sendTextMessage(realContact.getAccountHandle(), metacontactHandle,
						contactHandleToSend, message.getPacketId(), text);
				
				// A non-zero handle from the core replaces the packet id and fires the outgoing
				// notification. With 0, the entry keeps its row id as packet id.
				if (resultHandle != 0) {
					DebugHelper.d(getClass().getSimpleName(), "Message sent as " + Integer.toString(resultHandle));
					message.setPacketId(resultHandle);
					message.save(QipRebornApplication.getInstance());
					
					QipRebornApplication.getInstance().getNotificationManager().notifyOutgoingMessage();
				}
			}
		}

	}
}
