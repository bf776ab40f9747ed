/*
 * Shows a full-screen splash image while a worker thread does the startup work: it unpacks the
 * default smileys once, loads the current smiley set and prepares statistics. Once at least two
 * seconds have passed in total, it starts MainActivity and finishes itself. The transition goes
 * through a Method looked up once by reflection in the static block. The static helper does
 * nothing when that lookup failed.
 */
package ru.ralnerel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import java.lang.reflect.Method;

import ru.ralnerel.util.InternalPreferences;
import ru.ralnerel.util.SmileyManager;
import ru.ralnerel.util.StatsGenerator;

/**
 * ACTIVITY class SplashScreen.<br/>
 * <br/>
 * 
 * Represents activity for SplashScreen of qip@mobile.<br/>
 */
public class SplashScreen extends Activity
{

	private static final int	QVGA_HEIGHT		= 320;
	private static final int	QVGA_WIDTH		= 240;

	private static Method		overridePendingTransition;

	static
	{
		try
		{
			// Looked up by reflection so the class still loads where Activity has no
			// overridePendingTransition(int, int). A null Method makes the helper below skip the
			// animation.
			overridePendingTransition = Activity.class.getMethod(
					"overridePendingTransition", new Class[]
						{ Integer.TYPE, Integer.TYPE });
		}
		catch (NoSuchMethodException e)
		{
			// method not available, transitions are skipped
			overridePendingTransition = null;
		}
	}

	public static void overridePendingTransition(Activity activity, int enter,
			int exit)
	{
		if (overridePendingTransition != null)
		{
			try
			{
				overridePendingTransition.invoke(activity, enter, exit);
			}
			catch (Exception e)
			{
				// Invocation failures are only logged, so a failed transition never stops the
				// caller.
				Log.e(e.getClass().getSimpleName(), e.getMessage());
			}
		}
	}

	/**
	 * Shows the splash image, prepares smileys and statistics, then starts the
	 * main activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ImageView idleImage = new ImageView(this);
		idleImage.setScaleType(ImageView.ScaleType.FIT_XY);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int height = (int) (dm.heightPixels * dm.density);
		int width = (int) (dm.widthPixels * dm.density);
		int dpi = dm.densityDpi;

		// Use the ldpi splash on QVGA or low-density displays
		if ((height == QVGA_HEIGHT && width == QVGA_WIDTH) || dpi == DisplayMetrics.DENSITY_LOW)
		{
			idleImage.setBackgroundResource(R.drawable.bg_splash_fs_ldpi);
		}
		else
		{
			idleImage.setBackgroundResource(R.drawable.bg_splash_fs);
		}

		setContentView(idleImage);

		Thread splashThread = new Thread()
		{
			/**
			 * Showing Splash Screen image for at least <b>2</b> seconds.
			 * 
			 */
			@Override
			public void run()
			{
				final long SPLASH_MIN_TIME = 2000L;

				long startTime = SystemClock.elapsedRealtime();

				InternalPreferences prefs = new InternalPreferences(
						SplashScreen.this);
				SmileyManager manager = new SmileyManager();

				// The preference flag makes the unpacking run only on the first launch; later
				// launches just load the current set.
				if (!prefs.isSmileyPackReady())
				{
					manager.unpackDefaultSmileys(SplashScreen.this);

					prefs.setSmileyPackReady(true);
				}
				manager.loadCurrentSmileys(SplashScreen.this);
				SmileyManager.setCurrent(manager);

				StatsGenerator.prepare(getApplicationContext());

				try
				{
					// Work time counts toward the minimum. If setup took 500 ms, the thread sleeps
					// 1500 ms; if it took 2500 ms, the delay is negative and there is no sleep.
					long delay = SPLASH_MIN_TIME
							- (SystemClock.elapsedRealtime() - startTime);
					if (delay > 0)
					{
						sleep(delay);
					}
				}
				catch (InterruptedException e)
				{
					// The finally block below still runs, so MainActivity is started even when the
					// sleep is interrupted.
					return;
				}
				finally
				{
					// Hide the SplashScreen (i.e. finish activity)
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Intent intent = new Intent(SplashScreen.this,
									MainActivity.class);
							SplashScreen.this.startActivity(intent);
							// Called right after startActivity so the zoom animations replace the
							// default transition; startActivity, the transition and finish all run
							// on the UI thread through runOnUiThread.
							overridePendingTransition(SplashScreen.this,
									R.anim.zoom_enter, R.anim.zoom_exit);
							SplashScreen.this.finish();
						}
					});
				}
			}
		};

		splashThread.start();
	}
}
