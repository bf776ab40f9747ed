package ru.ralnerel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import ru.ralnerel.im.Protocol;

/**
 * Starts the app in its host as Android would: the manifest's application (which starts
 * QipService) and launcher activity; the splash hands over to MainActivity, which binds the
 * service and shows its tabs. The main window is drawn to target/main-window.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = { Start.RealParent.class, Start.RealActivityGroup.class,
		Start.RealTabActivity.class, Start.RealTabHost.class, Start.RealTabSpec.class, Start.NoSandbox.class, Start.RunningService.class })
public class Start {

	@Test
	public void start() throws Exception {
		View window = launch().getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		FileOutputStream out = new FileOutputStream("target/main-window.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/**
	 * From the launcher tap to the main window, with the service the application asked for.
	 */
	public static MainActivity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent service = shadowOf(app).getNextStartedService();
		QipService qip = Robolectric.buildService(QipService.class, service).create().startCommand(0, 1).get();
		RunningService.binder = qip.onBind(service);
		shadowOf(app).setComponentNameAndServiceForBindService(service.getComponent(), RunningService.binder);

		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = Robolectric.buildActivity(activityClass(launcher), launcher).setup().get();
		Intent next = null;
		// the splash shows for at least two seconds
		for (int i = 0; next == null && i < 100; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(splash).getNextStartedActivity();
		}
		MainActivity main = (MainActivity) Robolectric.buildActivity(activityClass(next), next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Fills in the account dialog as a user does and presses OK; a null network is left as it is. */
	public static void enter(Dialog dialog, String network, String login, String password) {
		Spinner protocols = (Spinner) dialog.findViewById(R.id.dialog_account_protocol);
		for (int i = 0; network != null && i < protocols.getCount(); i++)
			if (network.equals(((Protocol) protocols.getItemAtPosition(i)).getNetworkId()))
				protocols.setSelection(i);
		((EditText) dialog.findViewById(R.id.dialog_account_login)).setText(login);
		((EditText) dialog.findViewById(R.id.dialog_account_password)).setText(password);
		((Button) dialog.findViewById(R.id.dialog_account_ok)).performClick();
	}

	private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
		return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
	}

	/*
	 * Robolectric's own shadows keep tabs as a list, start no tab activity and give activities no
	 * parent; these leave the platform's code to run, as on a device.
	 */

	@Implements(Activity.class)
	public static class RealParent extends ShadowActivity {
		@RealObject
		private Activity activity;

		@Override
		@Implementation
		protected Activity getParent() {
			return ReflectionHelpers.getField(activity, "mParent");
		}
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends RealParent {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/**
	 * The platform's activity manager hands a receiver the binder of the running service.
	 */
	@Implements(BroadcastReceiver.class)
	public static class RunningService extends ShadowBroadcastReceiver {
		static IBinder binder;

		@Implementation
		protected IBinder peekService(Context context, Intent service) {
			return binder;
		}
	}

	/**
	 * The platform asks its package service whether a tab activity belongs to an SDK sandbox; the
	 * host has no such service, and no activity here does.
	 */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
