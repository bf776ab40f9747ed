/*
 * Renders chat messages as MessageView rows. Consecutive messages from one sender merge visually
 * when they are no more than detachTimeout apart. Authorization messages get status text or grant
 * and decline buttons. The buttons stay usable only while the message is in enabledMessages, which
 * add() fills and replyToAuth empties after a successful reply. Timestamps are formatted by age,
 * and the static smileyGetter lets Html rendering look up smiley drawables by code.
 */
package ru.ralnerel.chats;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import ru.ralnerel.R;
import ru.ralnerel.android.ContextHelper;
import ru.ralnerel.im.ImException;
import ru.ralnerel.im.impl.twitter.TwitterContact;
import ru.ralnerel.im.model.AbstractContact;
import ru.ralnerel.im.model.AbstractMessage;
import ru.ralnerel.im.model.AuthMessage;
import ru.ralnerel.util.SmileyManager;
import ru.ralnerel.util.SmileyManager.Smiley;

public class MessageListAdapter extends ArrayAdapter<AbstractMessage<?>> {

	
	/**
	 * 10 * 60 * 1000 = 600000 ms, which is ten minutes.
	 */
	private static final long DETACH_TIMEOUT = 10 * 60 * 1000;

	private final ChatActivity chatActivity;
	
	private static final String LOG_TAG = MessageListAdapter.class.getSimpleName();

	private static final long MILLIS_IN_DAY = 24 * 60 * 60 * 1000;
	private static final long MILLIS_IN_WEEK = 7 * MILLIS_IN_DAY;

	private static final SimpleDateFormat DATE_TIME = new SimpleDateFormat("HH:mm:ss");
	private static final SimpleDateFormat DATE_DAY = new SimpleDateFormat("EEEE");	// day of the week
	private static final SimpleDateFormat DATE_MONTH = new SimpleDateFormat("dd/MM");

	/**
	 * Public and static, so a change applies to every adapter. A gap strictly greater than this
	 * value breaks a group.
	 */
	public static long detachTimeout = DETACH_TIMEOUT;
	
	protected static boolean isSmileysUpdate = false;  
	
	public static Html.ImageGetter smileyGetter = new Html.ImageGetter(){

		@Override
		public Drawable getDrawable(String source) {
			// Unknown codes return null, and Html then draws no image for them.
			Smiley s = SmileyManager.getCurrent().getSmileyByCode(source);
			return (s == null) ? null : s.getLoopedStaticDrawable();
		}
	}; 

	/**
	 * Auth messages whose buttons may still act. Only add() puts messages here.
	 */
	private List<AuthMessage<?>> enabledMessages = new ArrayList<AuthMessage<?>>();

	public MessageListAdapter(ChatActivity context) {
		super(context, 0);
		this.chatActivity = context;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		// A recycled view is reused only when its id matches the layout id for this row's kind.
		// Otherwise a new MessageView is built with ChatActivity's current smiley flags.
		MessageView view = (MessageView) convertView;
		
		final AbstractMessage<?> item = getItem(position);
		final int id = item instanceof AuthMessage ? R.id.chat_item_auth : R.id.chat_item_msg;
		if (view == null || convertView.getId() != id) {
			view = new MessageView(chatActivity, item instanceof AuthMessage, ChatActivity.useSmileys, ChatActivity.animateSmileys);
		}
		TextView nickView = (TextView) view.findViewById(R.id.msg_nick);
		TextView timeView = (TextView) view.findViewById(R.id.msg_time);
		TextView textView = (TextView) view.findViewById(R.id.msg_text);
		
		AbstractContact<?> iContact = item.getSender();
		// Any sender other than the open chat's contact counts as the local user, so
		// setMessageType receives true only for the contact's own messages.
		boolean isLocalMessage = !iContact.getUid().equals(chatActivity.contact.getUid());
		
		view.setMessageType(!isLocalMessage);
		
		// These are reset before the checks below because the view may be recycled from another
		// row. Delivered is always shown as false here.
		view.setDelivered(false);
		view.setSmallBottomInterval(false);
		view.setSmallTopInterval(false);
		
		String uuid = getItem(position).getSender().getUid();

		boolean isDetached;
		// For example, the same sender at 12:00:00 and 12:05:00 gives a 300000 ms gap, which is
		// within 600000, so the header is hidden. An 11-minute gap (660000) keeps the full header.
		// Row 0 keeps the reset values.
		if (position > 0){
			String lastUuid = getItem(position - 1).getSender().getUid();
			isDetached = getItem(position).getDate().getTime() - getItem(position - 1).getDate().getTime() > detachTimeout;
			if (uuid.equals(lastUuid) && !isDetached){
				view.setSmallTopInterval(true);
			} else {
				view.setSmallTopInterval(false);
			}
		}

		// The last row never gets a small bottom interval.
		if (getCount() > position + 1){
			String nextUuid = getItem(position + 1).getSender().getUid();
			isDetached = getItem(position + 1).getDate().getTime() - getItem(position).getDate().getTime() > detachTimeout;
			if (uuid.equals(nextUuid) && !isDetached) {
				view.setSmallBottomInterval(true);
			} else {
				view.setSmallBottomInterval(false);
			}
		} else {
			view.setSmallBottomInterval(false);
		}
		
		if (item instanceof AuthMessage<?>) {
			final TextView resView = (TextView) view.findViewById(R.id.auth_msg);
			final Button btnGrant = (Button) view.findViewById(R.id.auth_grant);
			final Button btnDecline = (Button) view.findViewById(R.id.auth_decline);

			final AuthMessage<?> authMsg = (AuthMessage<?>) item;
			AbstractContact<?> sender = authMsg.getSender();
			
			resView.setVisibility(View.VISIBLE);

			// Replies, and requests from a local sender, show only status text. A request reads as
			// sent, and a reply reads as granted or declined.
			if (AuthMessage.Type.REPLY.equals(authMsg.getType()) || sender.isLocal()) {
				btnGrant.setVisibility(View.GONE);
				btnDecline.setVisibility(View.GONE);

				if (AuthMessage.Type.REQUEST.equals(authMsg.getType())) {
					resView.setText(R.string.auth_sent);
				} else {
					if (authMsg.isGranted()) {
						resView.setText(R.string.auth_granted);
					} else {
						resView.setText(R.string.auth_declined);
					}
				}
			} else if (AuthMessage.Type.REQUEST.equals(authMsg.getType()) && !authMsg.getSender().isLocal()) {
				// Only an incoming request from a non-local sender shows the buttons.
				btnGrant.setVisibility(View.VISIBLE);
				btnDecline.setVisibility(View.VISIBLE);

				resView.setText(R.string.auth_received);

				// Twitter contacts get plain yes/no labels instead of grant/decline.
				if (sender instanceof TwitterContact) {
					btnGrant.setText(android.R.string.yes);
					btnDecline.setText(android.R.string.no);
				} else {
					btnGrant.setText(R.string.button_grant);
					btnDecline.setText(R.string.button_decline);
				}

				// A message that is already replied to, or was never passed through add(), gets
				// disabled buttons.
				if (enabledMessages.contains(authMsg) && !authMsg.isReplied()) {
					btnGrant.setEnabled(true);
					btnDecline.setEnabled(true);

					btnGrant.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							replyToAuth(authMsg, true, btnGrant, btnDecline);
						}
					});

					btnDecline.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							replyToAuth(authMsg, false, btnGrant, btnDecline);
						}
					});
				} else {
					btnGrant.setEnabled(false);
					btnDecline.setEnabled(false);
				}
			} else {
				// Any other type from a non-local sender is rejected with an exception.
				throw new RuntimeException("Unknown auth message type (" + authMsg.getType() + ")");
			}
		}
		
		nickView.setText(isLocalMessage ? chatActivity.getString(R.string.misc_local_user) : item.getSender().getScreenName());
		
		updateSlateTime(timeView,item);
		
		view.setMessage(item.getBody());

		textView.setDrawingCacheEnabled(false);
		return view;
	}
	
	public static void updateSlateTime(TextView timeView, AbstractMessage<?> item){  
		
		// A message 3 hours old shows HH:mm:ss, one 3 days old shows the weekday name, and one 10
		// days old shows dd/MM. A future date gives a negative diff and so uses the time format.
		long current = System.currentTimeMillis();
		long time = item.getDate().getTime();
		long diff = current - time;
		
		if (diff < MILLIS_IN_DAY)
			timeView.setText(MessageListAdapter.DATE_TIME.format( item.getDate()));
		else if (diff < MILLIS_IN_WEEK)
			timeView.setText(MessageListAdapter.DATE_DAY.format( item.getDate()));
		else
			timeView.setText(MessageListAdapter.DATE_MONTH.format( item.getDate()));
	}
	
	/**
	 * Ignores messages no longer in enabledMessages, so a second tap does nothing. The reply is
	 * sent first. Buttons, enabledMessages and the replied flag change only if sending succeeds.
	 * An ImException leaves them unchanged, so the user can retry after the alert.
	 */
	private void replyToAuth(AuthMessage<?> msg, boolean grant, Button btnGrant, Button btnDecline) {
		if (enabledMessages.contains(msg)) {
			try {
				AbstractContact<?> sender = msg.getSender();
				sender.getAccount().sendAuthReply(sender.getUid(), grant);
				btnGrant.setEnabled(false);
				btnDecline.setEnabled(false);

				enabledMessages.remove(msg);
				msg.setReplied(true);

				if (grant) {
					// Granting also puts the contact into the default group, made where the
					// account lacks it, and clears its waiting-for-auth state. Twitter has no
					// groups.
					String group = chatActivity.getString(R.string.misc_default_group);
					boolean groups = !(chatActivity.contact instanceof TwitterContact);
					if (groups && chatActivity.contact.getAccount().getGroupByName(group, false) == null)
						chatActivity.contact.getAccount().addGroup(group);
					// These steps act on the chat's contact, not on the auth message's sender.
					chatActivity.contact.getAccount().addContact(chatActivity.contact.getUid(), group);
					chatActivity.contact.setInList(true);
					chatActivity.contact.setWaitingForAuth(false);
					if (groups)
						chatActivity.contact.getAccount().moveToGroup(chatActivity.contact.getUid(), group);
				}
			} catch (ImException e) {
				Log.e(LOG_TAG, "Error sending auth reply", e);
				ContextHelper.alert(chatActivity, chatActivity.getString(R.string.dialog_error), e.getLocalizedMessage());
			}
		}
	}

	@Override
	public void add(AbstractMessage<?> object) {
		// Registering the auth message here lets getView enable its buttons.
		if (object instanceof AuthMessage<?>) {
			enabledMessages.add((AuthMessage<?>) object);
		}
		super.add(object);
	}

	public void tickSmileys()
	{
		// Forces getView to rebuild every visible row.
		notifyDataSetChanged();
	}
}
