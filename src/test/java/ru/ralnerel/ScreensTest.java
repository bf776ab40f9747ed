/*
 * Checks that each main tab, the chat screen and the notification settings screen come up with
 * their layouts. echoContactId is shared with AppTest: it creates an Echo account, sets it online
 * and polls until the service can give an id for its contact.
 */
package ru.ralnerel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.ralnerel.chats.ChatActivity;
import ru.ralnerel.chats.MessageListView;
import ru.ralnerel.im.AccountConfig;
import ru.ralnerel.im.impl.InstantMessenger;
import ru.ralnerel.im.model.AbstractContact;
import ru.ralnerel.im.model.Status;
import ru.ralnerel.settings.NotificationSettingsScreen;

/**
 * These shadows let the real TabHost start each tab's activity, so every tab has views to look up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Start.RealParent.class, Start.RealActivityGroup.class, Start.RealTabActivity.class,
		Start.RealTabHost.class, Start.RealTabSpec.class, Start.NoSandbox.class, Start.RunningService.class })
public class ScreensTest {

	@Test
	public void eachScreenOpensWithItsLayout() throws Exception {
		MainActivity main = Start.launch();
		QipService service = ((QipTabActivity) main.getCurrentActivity()).getService();
		// One view id per tab, in tab order, so the array's length and order must follow the tabs.
		int[] views = { R.id.global_status, R.id.no_contacts, R.id.no_chats, R.id.copyright_version };
		for (int tab = 0; tab < views.length; tab++) {
			// Idling after the switch lets the tab's activity be created before its view is
			// sought.
			main.getTabHost().setCurrentTab(tab);
			shadowOf(Looper.getMainLooper()).idle();
			assertNotNull(main.getCurrentActivity().findViewById(views[tab]));
		}

		long id = echoContactId(service);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(main, ChatActivity.class).putExtra(ChatActivity.PARAM_CONTACT_ID, id)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(chat.findViewById(R.id.chat_list) instanceof MessageListView);
		// The chat title starts with "echo 0", the name ServiceTest also expects for the Echo
		// contact.
		assertTrue(((TextView) chat.findViewById(R.id.chat_title)).getText().toString().startsWith("echo 0"));

		NotificationSettingsScreen notifications = Robolectric.buildActivity(NotificationSettingsScreen.class).setup().get();
		assertNotNull(notifications.findPreference(main.getString(R.string.settings_sounds_enable_key)));
	}

	/**
	 * An Echo account online, and the service's id of its contact.
	 */
	static long echoContactId(QipService service) throws Exception {
		AccountConfig config = new AccountConfig();
		config.setProtocol(service.getIm().getProtocol("echo"));
		config.setLogin("me");
		// No password is set; the account is added and set online in one chain.
		service.getIm().addAccount(config).setStatus(Status.ONLINE);
		Long id = null;
		// A null id means no contact has been found yet; the loop polls up to 200 times, 50 ms
		// apart.
		for (int i = 0; id == null && i < 200; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			// Each pass keeps the id of the last contact in the list, so it is the Echo contact
			// only while that is the sole contact.
			for (AbstractContact<?> c : ((InstantMessenger) service.getIm()).getContactList())
				id = service.getContactId(c);
		}
		// Failing here means no contact appeared within about ten seconds.
		assertNotNull(id);
		return id;
	}
}
