/*
 * Starts QipService as soon as the application process is created, before any activity binds to
 * it.
 */
package ru.ralnerel;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

public class QipApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		Log.v("QIP", "Starting QIP");
		Intent ourService = new Intent(this, QipService.class);
		startService(ourService);
	}
}
