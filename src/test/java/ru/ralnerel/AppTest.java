/*
 * Robolectric tests of behaviour that spans the whole app. Five of the six tests first boot it
 * through Start.launch(), then work on the service or screens that launch leaves running.
 * ScreensTest.echoContactId supplies an online Echo contact wherever a chat or message is needed.
 * Work that the app posts is flushed by idling the main looper, and sometimes by polling it until
 * a result appears. The settings test builds its screen alone, without launching.
 */
package ru.ralnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.text.Spanned;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ru.ralnerel.chats.ChatActivity;
import ru.ralnerel.im.AccountConfig;
import ru.ralnerel.im.model.AbstractContact;
import ru.ralnerel.im.model.Status;
import ru.ralnerel.im.services.Account;
import ru.ralnerel.im.services.AccountManager;
import ru.ralnerel.im.services.SessionListener;
import ru.ralnerel.settings.NotificationSettingsScreen;
import ru.ralnerel.util.GifReader;
import ru.ralnerel.util.SmileyManager;

/**
 * The Start shadows let the platform's tab and parent code run, so launch reaches the real main
 * window; NATIVE graphics mode gives decoded bitmaps real pixels, which the smiley test reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { Start.RealParent.class, Start.RealActivityGroup.class, Start.RealTabActivity.class,
		Start.RealTabHost.class, Start.RealTabSpec.class, Start.NoSandbox.class, Start.RunningService.class })
public class AppTest {

	@Test
	public void splashUnpacksSmileysWhoseGifsDecodeFrameByFrame() throws Exception {
		// The smiley pack is expected to be unpacked by the splash, which launch passes through
		// before getCurrent is asked for a code.
		Start.launch();
		SmileyManager.Smiley wink = SmileyManager.getCurrent().getSmileyByCode(";-)");
		AnimationDrawable frames = wink.getAnimationDrawable();
		// The wink must decode to two frames, and AnimationDrawable durations are in milliseconds,
		// so the second frame lasts 400 ms.
		assertEquals(2, frames.getNumberOfFrames());
		assertEquals(400, frames.getDuration(1));
		// yellow face, then the mouth of the first frame closes in the second
		assertEquals(0xFFFAD200, ((BitmapDrawable) frames.getFrame(0)).getBitmap().getPixel(8, 3));
		// The same pixel must differ between the frames, so each frame is decoded on its own
		// rather than the first being shown twice.
		assertNotEquals(((BitmapDrawable) frames.getFrame(0)).getBitmap().getPixel(7, 10),
				((BitmapDrawable) frames.getFrame(1)).getBitmap().getPixel(7, 10));
		// A stream holding only the six header bytes must come back as STATUS_FORMAT_ERROR from
		// read.
		assertEquals(GifReader.STATUS_FORMAT_ERROR, new GifReader().read(new ByteArrayInputStream("GIF89a".getBytes())));
	}

	@Test
	public void smileysLoadedAgainFromAChangedPackKnowOnlyItsCodes() throws Exception {
		Start.launch();
		Context app = RuntimeEnvironment.getApplication();
		// Overwrites the unpacked pack's definition file, so the only codes are those listed:
		// ":-)" and ":)", ":-(" and ":(", ";-)" and ";)", and ":-|" with no alias.
		Files.write(new File(app.getFilesDir(), "smileys/_define.ini").toPath(), ":-),:)\n:-(,:(\n;-),;)\n:-|\n".getBytes());
		SmileyManager smileys = SmileyManager.getCurrent();
		smileys.loadCurrentSmileys(app);
		// ":|" is absent from the new definition, so it stays as text; ":-|" begins at index 7 of
		// "a :| b :-| c", counting a=0, space=1, ':'=2, '|'=3, space=4, b=5, space=6.
		Spanned shown = smileys.messageToSpanned("a :| b :-| c", true);
		SmileyManager.SmileySpan[] spans = shown.getSpans(0, shown.length(), SmileyManager.SmileySpan.class);
		assertEquals(1, spans.length);
		assertEquals(7, shown.getSpanStart(spans[0]));
	}

	@Test
	public void accountFromTheDialogIsLoadedAfterARestartWithItsToken() throws Exception {
		MainActivity main = Start.launch();
		// with no account the accounts tab opens the account dialog
		Start.enter(ShadowDialog.getLatestDialog(), "echo", "me", "secret");

		// The account manager is taken from the tab activity that is current after the dialog,
		// where the new account was added.
		AccountManager im = ((QipTabActivity) main.getCurrentActivity()).getIm();
		Account<?, ?, ?> account = im.getAvailableAccounts(false)[0];
		// The token is set before going online, so the config stored at that point must carry it.
		account.getConfig().setExtraToken("token");
		// heard after the service's own listener, which stores the config once online
		final CountDownLatch online = new CountDownLatch(1);
		im.addSessionListener(new SessionListener() {
			public void onSessionStateChanged(Account<?, ?, ?> a) {
				// The latch opens on the first change to state 3.
				if (a.getAccountState() == 3)
					online.countDown();
			}
		});
		account.setStatus(Status.ONLINE);
		// If state 3 is not reached within five seconds, the test fails before the restart, since
		// the config may never have been stored.
		assertTrue(online.await(5, TimeUnit.SECONDS));

		// A second service is built, and nothing is carried over from the first, so the account
		// can only come from what was stored; index 0 holds because one account exists.
		QipService restarted = Robolectric.buildService(QipService.class).create().get();
		AccountConfig loaded = restarted.getIm().getAvailableAccounts(false)[0].getConfig();
		assertEquals("echo", loaded.getProtocol().getNetworkId());
		// Joining the three values checks login, password and token, and their order, in a single
		// assertion.
		assertEquals("me secret token", loaded.getLogin() + " " + loaded.getPassword() + " " + loaded.getExtraToken());
	}

	@Test
	public void chatDraftIsKeptForItsContact() throws Exception {
		MainActivity main = Start.launch();
		long id = ScreensTest.echoContactId(((QipTabActivity) main.getCurrentActivity()).getService());
		// The same intent, with the contact id extra, is used for both activity instances, so both
		// open the chat of the same contact.
		Intent intent = new Intent(main, ChatActivity.class).putExtra(ChatActivity.PARAM_CONTACT_ID, id);
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
		// Idling lets any posted setup of the chat finish before text is typed.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) chat.get().findViewById(R.id.chat_message)).setText("unsent");
		// The first activity goes through the full pause, stop and destroy, so the draft must
		// outlive the activity and not just its view.
		chat.pause().stop().destroy();

		ChatActivity again = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("unsent", ((EditText) again.findViewById(R.id.chat_message)).getText().toString());
	}

	@Test
	public void tapOnTheUnreadMessagesNotificationOpensTheChat() throws Exception {
		MainActivity main = Start.launch();
		QipService service = ((QipTabActivity) main.getCurrentActivity()).getService();
		long id = ScreensTest.echoContactId(service);
		AbstractContact<?> echo = service.getContactById(id);
		// After the echo account sends, the unread-messages notification is looked for under the
		// id R.string.misc_qip_receiver.
		echo.getAccount().sendMessage(echo.getUid(), "hi");
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification unread = null;
		// Polls up to 200 times, 50 ms apart (about ten seconds), idling the looper each time; if
		// nothing arrives, unread stays null and the next line fails.
		for (int i = 0; unread == null && i < 200; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			unread = shadowOf(nm).getNotification(R.string.misc_qip_receiver);
		}
		// Sending the content intent does what a tap does, and the activity it starts is read from
		// the application shadow.
		unread.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The default of -1 makes a missing extra fail the comparison.
		assertEquals(id, chat.getLongExtra(ChatActivity.PARAM_CONTACT_ID, -1));
	}

	@Test
	public void notificationSettingsTellTheServiceOfAChange() throws Exception {
		NotificationSettingsScreen screen = Robolectric.buildActivity(NotificationSettingsScreen.class).setup().get();
		ListPreference vibration = (ListPreference) screen.findPreference(screen.getString(R.string.settings_vibration_online_key));
		// Setting the value persists it and runs the screen's change handling, which must
		// broadcast the sound configuration action.
		vibration.setValue("3");
		// Index 0 takes the first broadcast of this test to be that notice.
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(QipService.ACTION_SOUND_CONFIGURATION_CHANGED, sent.getAction());
		assertTrue(screen.getPreferenceManager().getSharedPreferences().getString(vibration.getKey(), "").equals("3"));
	}
}
