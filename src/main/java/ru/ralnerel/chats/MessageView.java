/*
 * One chat row, inflated from either the message layout or the auth layout. The adapter configures
 * it with the sender kind (background, nick colour and icon), the delivery flag, top and bottom
 * spacing, and the text. Text is rendered through SmileyManager spans when smileys are enabled and
 * a set is loaded, and as plain auto-linked text otherwise. The header and icon views exist only
 * in the message layout, so code that uses them checks for null.
 */
package ru.ralnerel.chats;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Spanned;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.ralnerel.R;
import ru.ralnerel.util.SmileyManager;

public class MessageView extends LinearLayout
{

	protected boolean isAuth = false;
	protected boolean isRemote = false;
	protected boolean isDelivered = false;

	private TextView messageView = null;
	private TextView nickView = null;
	private ImageView iconView = null;
	private View header = null;
	private View item = null;

	private String message = "";
	private Spanned spannedMessage = null;

	private boolean smileyTick = false;
	private boolean useSmileys = true;
	private boolean animateSmileys = true;

	/**
	 * This constructor inflates the layout but leaves the child fields null, so the setters that
	 * use messageView, nickView or item need the other constructor.
	 */
	public MessageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.chat_item_msg, this, true);
	}

	public MessageView(Context context, boolean isAuthMessage, boolean useSmileys, boolean animateSmileys)
	{
		super(context);

		this.useSmileys = useSmileys;
		this.animateSmileys = animateSmileys;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (!isAuthMessage) {
			inflater.inflate(R.layout.chat_item_msg, this, true);
			messageView = (TextView) findViewById(R.id.msg_text);
			nickView = (TextView) findViewById(R.id.msg_nick);
			header = findViewById(R.id.message_header_block);
			item = findViewById(R.id.chat_item_msg);
			iconView = (ImageView) findViewById(R.id.msg_icon);
		} else {
			// The auth layout has no header block or icon, so header and iconView stay null.
			inflater.inflate(R.layout.chat_item_auth, this, true);
			messageView = (TextView) findViewById(R.id.msg_text);
			item = findViewById(R.id.chat_item_auth);
			nickView = (TextView) findViewById(R.id.msg_nick);
			isAuth = true;
		}

		this.setDrawingCacheEnabled(false);
	}
	
	public void setMessage(String message)
	{
		this.message = message;
		// The mask is set before setText because TextView applies auto-linking when text is set.
		messageView.setAutoLinkMask(Linkify.ALL);
		if (useSmileys && (SmileyManager.getCurrent() != null))
		{
			// Static smiley drawables are requested when animation is off.
			spannedMessage = SmileyManager.getCurrent().messageToSpanned(this.message, !animateSmileys);
			messageView.setText(spannedMessage, TextView.BufferType.SPANNABLE);
		}
		else
		{
			messageView.setText( message, TextView.BufferType.NORMAL );
			messageView.setAutoLinkMask( Linkify.ALL );
		}
	}

	public void draw(Canvas canvas){
		super.draw(canvas);
	}
	
	public void setMessageType(boolean isRemote){
		this.isRemote = isRemote;
		// Remote messages get the external background, and local messages get the local
		// background.
		setBackgroundResource(isRemote ? R.drawable.bg_external_message : R.drawable.bg_local_message);
		
		nickView.setTextColor(isRemote ? Color.parseColor("#F26C4F") : Color.parseColor("#008ED7"));
		updateMessageIcon();
	}

	public void setDelivered(boolean delivered){
		this.isDelivered = delivered;
		updateMessageIcon();
	}
	
	/**
	 * A small top removes the top padding and hides the header so the row joins the previous one.
	 * Otherwise the top padding is set to 1, 5 and 6 px and the header is shown again.
	 */
	public void setSmallTopInterval(boolean isSmall){
		if (isSmall) {

			this.setPadding(this.getPaddingLeft(), 0, this.getPaddingRight(), this.getPaddingBottom());
			messageView.setPadding(messageView.getPaddingLeft(), 1, messageView.getPaddingRight(), messageView.getPaddingBottom());
			item.setPadding(item.getPaddingLeft(), 0, item.getPaddingRight(), item.getPaddingBottom());
			
			if (header != null)
				header.setVisibility(View.GONE);
		} else {
			this.setPadding(this.getPaddingLeft(), 1, this.getPaddingRight(), this.getPaddingBottom());
			messageView.setPadding(messageView.getPaddingLeft(), 5, messageView.getPaddingRight(), messageView.getPaddingBottom());
			item.setPadding(item.getPaddingLeft(), 6, item.getPaddingRight(), item.getPaddingBottom());
			if (header != null)
				header.setVisibility(View.VISIBLE);
		}
	}

	public void setSmallBottomInterval(boolean isSmall){
		if (isSmall){
			// A small bottom sets the row's own bottom padding to -1 and the item's to 0, so the
			// row sits against the next one. Otherwise they are 1 and 6.
			this.setPadding(this.getPaddingLeft(), this.getPaddingTop(), this.getPaddingRight(), -1);
			messageView.setPadding(messageView.getPaddingLeft(), messageView.getPaddingTop(), messageView.getPaddingRight(), 2);
			item.setPadding(item.getPaddingLeft(), item.getPaddingTop(), item.getPaddingRight(), 0);

		} else {
			this.setPadding(this.getPaddingLeft(), this.getPaddingTop(), this.getPaddingRight(), 1);
			item.setPadding(item.getPaddingLeft(), item.getPaddingTop(), item.getPaddingRight(), 6);
			messageView.setPadding(messageView.getPaddingLeft(), messageView.getPaddingTop(), messageView.getPaddingRight(), 2);
			
		}
	}
	
	protected void updateSmileys()
	{
		// Invalidating the text view redraws its smiley spans at their current frame.
		if (useSmileys && animateSmileys)
		{
			messageView.invalidate();
		}
		else
		{
			messageView.invalidate();
		}
	}

	public void setSmileyTick(boolean smileyTick) {
		this.smileyTick = smileyTick;
	}

	public boolean isSmileyTick() {
		return smileyTick;
	}

	private void updateMessageIcon() {
		// Remote messages show the incoming icon, and local ones show delivered or outgoing. Auth
		// rows have no icon view.
		int icon = R.drawable.ic_message_incoming;

		if (!isRemote) {
			icon = isDelivered ? R.drawable.ic_message_delivered
							: R.drawable.ic_message_outgoing;
		}

		if (iconView != null) {
			iconView.setImageResource(icon);
		}
	}
}
