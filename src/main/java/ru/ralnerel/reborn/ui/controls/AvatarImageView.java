/*
 * Guards an ImageView against showing a bitmap meant for another avatar when a load finishes late.
 * setAvatarName records the expected avatar name. setImageBitmap with a name applies the bitmap
 * only when that name matches or no name is recorded; otherwise it shows the default avatar and
 * clears the record.
 */
package ru.ralnerel.reborn.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import ru.ralnerel.R;
import ru.ralnerel.reborn.util.DebugHelper;

/**
 * Algorithm implementation for correctly displaying avatar in list like adapter views.
 * @see AccountsListItem
 *
 */
public class AvatarImageView extends ImageView {
	private String avatarName = null;

	public AvatarImageView(Context context) {
		super(context);
	}
	
	public AvatarImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AvatarImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setAvatarName(String name){
		DebugHelper.d(getClass().getSimpleName(), "Setting avatar to " + name);
		this.avatarName = name;
	}
	
	public boolean isUpdateNeeded(String name){
		// For example, recorded "a" with incoming "a" is true, and incoming "b" is false. With
		// nothing recorded, any name is accepted; name itself must be non-null, since equals is
		// called on it.
		return name.equals(avatarName) || avatarName == null;
	}

	public void setImageBitmap(Bitmap bmp, String name){
		if(isUpdateNeeded(name)){
			setImageBitmap(bmp);
			avatarName = name;
			DebugHelper.d(getClass().getSimpleName(), "Name and avatar name is "+avatarName+", so its set" );
		}else{
			DebugHelper.d(getClass().getSimpleName(), "Removing avatar: name is " + name + ", avatar is " + avatarName);
			setImageResource(R.drawable.default_avatar);
			// Clearing the record means the next bitmap delivered, whatever its name, is applied.
			avatarName = null;
		}
	}
}
