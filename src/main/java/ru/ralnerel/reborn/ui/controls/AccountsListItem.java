/*
 * Inflates an account row layout into this frame and refreshes it from an AccountInfo on each
 * setAccountInfo call. The title is the displayed name, or the UIN when that name is empty, and
 * its colour depends on whether the status is offline. A status line is chosen by priority, and
 * the overlay, protocol and avatar icons are set. The row remembers the account handle and avatar
 * key it last showed. A reused row then drops a stale avatar when it is bound to another account,
 * and skips reloading when the avatar key has not changed.
 */
package ru.ralnerel.reborn.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ru.ralnerel.R;
import ru.ralnerel.reborn.QipRebornApplication;
import ru.ralnerel.reborn.data.AccountInfo;

/**
 * Account list element.
 * Encapsulates protocol icon, status, title and status icon.
 *
 */
public class AccountsListItem extends FrameLayout{
	/**
	 * Passing this frame with attachToRoot true makes inflate return the frame itself, so lookups
	 * through rootView search the inflated children.
	 */
	private View rootView = null;
	private TextView title = null;
	private	TextView status = null;
	private ImageView mainIcon = null;
	private AvatarImageView avatarIcon = null;
	private ImageView statusOverIcon = null;
	
	/**
	 * Null means the avatar must be re-evaluated, an empty string means the account had no avatar,
	 * and any other value is the avatar key last applied to avatarIcon.
	 */
	private String usedAvatarKey = null;
	/**
	 * Starts at 0, so a first call with a nonzero handle takes the clearing branch in
	 * setAccountInfo.
	 */
	private int usedAccountId = 0;
	
	/**
	 * Construct a new account list item with given application context.
	 * @param context Application context
	 */
	public AccountsListItem(Context context){
		super(context);
		
		rootView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.rb_account_list_item, this, true);
		title = (TextView)rootView.findViewById(R.id.label_protocol_title);
		status = (TextView)rootView.findViewById(R.id.label_protocol_status);
		mainIcon = (ImageView)rootView.findViewById(R.id.image_protocol_icon);
		avatarIcon = (AvatarImageView)rootView.findViewById(R.id.image_avatar);
		statusOverIcon = (ImageView)rootView.findViewById(R.id.image_status_over_icon);
	}
	
	/**
	 * Updates account list item view by given account information
	 * @param accountInfo account information provided for view updating
	 */
	public void setAccountInfo(AccountInfo accountInfo){
		String displayName = accountInfo.getDisplayedName();
		
		int overIcon = accountInfo.getActualOverIconResource();
		// A resource id of 0 means no overlay; INVISIBLE keeps the icon's space in the layout.
		if(overIcon == 0){
			statusOverIcon.setVisibility(View.INVISIBLE);
		}else{
			statusOverIcon.setVisibility(View.VISIBLE);
			statusOverIcon.setImageResource(overIcon);
		}
		
		// Rebinding the row to another account clears the avatar and the remembered key, which
		// forces the avatar block at the end to run.
		if(usedAccountId != accountInfo.getNativeHandle()){
			usedAvatarKey = null;
			avatarIcon.setImageDrawable(null);
			avatarIcon.setVisibility(View.GONE);
		}
		
		usedAccountId = accountInfo.getNativeHandle();
		
		// For example, an empty displayed name with UIN "12345" shows "12345" as the title.
		if(displayName.length() == 0){
			displayName = accountInfo.getUin();
		}
		
		title.setText(displayName);
		
		if(!accountInfo.getStatus().isOffline()){
			title.setTextColor(getContext().getResources().getColor(R.color.account_title_normal_color));
		}else{
			title.setTextColor(getContext().getResources().getColor(R.color.account_title_offline_color));
		}
		
		// Status priority is important events, then busy (shown as connecting), then errors, and
		// otherwise the status title.
		if(accountInfo.hasImportantEvents()){
			String eventMsg = getContext().getString(R.string.misc_has_important_message);
			String formatted = getContext().getString(R.string.rb_important_message_html, eventMsg);
			status.setText(Html.fromHtml(formatted), TextView.BufferType.SPANNABLE);
			status.setVisibility(View.VISIBLE);
		}else if(accountInfo.isBusy()){
			String connecting = getContext().getString(R.string.status_connecting);
			status.setText(connecting);
			status.setVisibility(View.VISIBLE);
		}else if(accountInfo.hasErrors()){
			String errorMsg = accountInfo.getErrorMessage();
			// The bad-credentials text replaces only a null or empty message; a non-empty error
			// message is always kept.
			if((errorMsg == null || errorMsg.length() == 0) && accountInfo.isBadCredentials()){
				errorMsg = getContext().getString(R.string.rb_error_bad_credentials);
			}
			String format = getContext().getString(R.string.rb_error_message_html, errorMsg);
			status.setText(Html.fromHtml(format), TextView.BufferType.SPANNABLE);
			status.setVisibility(View.VISIBLE);
		}else{
			status.setText(accountInfo.getStatus().getStatusTitle());
			// An empty custom status title is replaced by the string resource of the user status.
			if(accountInfo.getStatus().getStatusTitle().length() == 0){
				status.setText(accountInfo.getStatus().getUserStatus().getStringResource());
				status.setVisibility(View.VISIBLE);
			}else{
				status.setVisibility(View.VISIBLE);
			}
		}

		mainIcon.setImageResource(accountInfo.getActualIconResource());
		
		// Runs when the key is unknown or differs. The same account showing key "a" twice skips
		// the block, while a new key "b" hides the old avatar and loads "b".
		if(usedAvatarKey == null || !usedAvatarKey.equals(accountInfo.getAvatar())){
			avatarIcon.setVisibility(View.GONE);
			if(accountInfo.getAvatar().length()>0){
				// A cached bitmap is shown at once with no animation; otherwise the fade-in is
				// attached and the view is handed to the avatar manager to fill.
				Bitmap bmp = QipRebornApplication.getInstance().getAvatarManager().getCachedAvatar(accountInfo.getAvatar());
									
				Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.rb_avatar_fade_in);
				// Fill before and after keep the animation's start and end states applied outside
				// its running time.
				animation.setFillBefore(true);
				animation.setFillAfter(true);
				
				if(bmp != null){
					avatarIcon.setVisibility(View.VISIBLE);
					avatarIcon.setImageBitmap(bmp);
				}else{
					avatarIcon.setAnimation(animation);
					QipRebornApplication.getInstance().getAvatarManager().assignToImageView(accountInfo.getAvatar(), avatarIcon);
				}
				
				// The key is recorded even when only a load was requested, so later calls with the
				// same key do not request it again.
				usedAvatarKey = accountInfo.getAvatar();
			}else{
				// Recording "" means later calls with an empty avatar key skip the whole block.
				usedAvatarKey = "";
			}
		}
	}
}
