/*
 * Hosts the chat fragment for one contact, whose handle comes as an int extra, and finishes at
 * once if the extra is missing or 0. While started it binds to QipRebornService with flags 0 and
 * exposes the binder through QipServiceClient. Losing that connection finishes the screen. It also
 * applies the keep-screen-on setting, lets the back key close smileys or a popup first, and
 * removes the chat from the open chats when closed.
 */
package ru.ralnerel.reborn.ui.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import ru.ralnerel.R;
import ru.ralnerel.reborn.QipRebornApplication;
import ru.ralnerel.reborn.QipRebornService;
import ru.ralnerel.reborn.ui.BaseQipActivity;
import ru.ralnerel.reborn.ui.ChatContainer;
import ru.ralnerel.reborn.ui.QipServiceClient;
import ru.ralnerel.reborn.ui.fragments.ChatFragment;
import ru.ralnerel.reborn.util.SettingsHelper;
import ru.ralnerel.reborn.util.UIHelper;

public class ChatScreen extends BaseQipActivity implements QipServiceClient, ChatContainer {

	public static final String EXTRA_CONTACT_HANDLE = "ChatScreen.EXTRA_CONTACT_HANDLE";

	private int contactHandle = 0;
	private QipRebornService.QipServiceBinder serviceBinder = null;

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		// A handle of 0 means no contact, and the layout is not set in that case.
		if (getIntent() == null || getIntent().getIntExtra(EXTRA_CONTACT_HANDLE, 0) == 0)
			finish();
		else {
			contactHandle = getIntent().getIntExtra(EXTRA_CONTACT_HANDLE, 0);
			setContentView(R.layout.rb_chat_screen);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		Intent service = new Intent(this, QipRebornService.class);
		// Flags 0 bind without creating the service, so serviceBinder stays null until a running
		// service connects.
		bindService(service, serviceInteract, 0);

		setKeepScreenOn();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unbindService(serviceInteract);
		
		unsetKeepScreenOn();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (UIHelper.shutdownActivityIfNeeded(this)) {
		}
	}
	
	private void setKeepScreenOn() {
		SettingsHelper settings = new SettingsHelper(this);
		// Only turned on when the setting is enabled, while onStop clears it unconditionally.
		if (settings.isKeepScreenOn()) 
			findViewById(R.id.layout_chat).setKeepScreenOn(true);
	}
	
	private void unsetKeepScreenOn() {
		findViewById(R.id.layout_chat).setKeepScreenOn(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.rb_chat_screen_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_item_contact_info:
			openInfo();
			break;
		case R.id.menu_item_close_chat:
			closeThisChat();
			break;
		default:
			break;
		}
		
		// Handled items still pass to super, and its return value is returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;

		// One back press closes the smileys panel before the popup, and only one of them per
		// press. Other keys, and back with both closed, go to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ChatFragment fragment = (ChatFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_chat);
			if (fragment != null && fragment.isSmileysOpened()) {
				fragment.closeSmileys();
				return handled;
			}
			if (fragment != null && fragment.isPopupOpened()) {
				fragment.closePopup();
				return handled;
			}
		}

		handled = super.onKeyDown(keyCode, event);
		
		return handled;
	}

	private void closeThisChat() {
		QipRebornApplication.getContacts().closeChat(contactHandle);
		// Both chat lists are cleared for the same handle before notifyChats is called.
		QipRebornApplication.getContacts().closeChatWithMetacontact(contactHandle);
		QipRebornApplication.getContacts().notifyChats(300);
		finish();
	}
	
	private void openInfo() {
		Intent openInfo = new Intent(this, UserInfoScreen.class);
		// The extra key is written here as a literal string.
		openInfo.putExtra("UserInfoScreen.EXTRA_CONTACT_HANDLE", contactHandle);
		startActivity(openInfo);
	}

	private ServiceConnection serviceInteract = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			serviceBinder = (QipRebornService.QipServiceBinder) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the binder before finishing, so getConnectedServiceBinder returns null after
			// a disconnect.
			serviceBinder = null;
			finish();
		}
	};

	@Override
	public QipRebornService.QipServiceBinder getConnectedServiceBinder() {
		return serviceBinder;
	}

	@Override
	public void closeChat() {
		closeThisChat();
	}

	@Override
	public int getActiveChatId() {
		return contactHandle;
	}
}
