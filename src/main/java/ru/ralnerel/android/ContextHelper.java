package ru.ralnerel.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * Dialogs and toasts shown from the UI thread.
 */
public final class ContextHelper {

	private ContextHelper() {
	}

	/**
	 * A message with an OK button that only closes it.
	 */
	public static void alert(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * A yes/no question; onYes runs only when the answer is yes.
	 */
	public static void confirm(Context context, int titleResId, String message, final Runnable onYes) {
		new AlertDialog.Builder(context).setTitle(titleResId).setMessage(message)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						onYes.run();
					}
				}).setNegativeButton(android.R.string.no, null).show();
	}

	public static void toast(Context context, String title, String message) {
		Toast.makeText(context, title + ": " + message, Toast.LENGTH_LONG).show();
	}
}
