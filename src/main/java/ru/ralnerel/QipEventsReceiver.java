package ru.ralnerel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Receives the tap on the unread-messages notification and opens the next unread chat.
 */
public class QipEventsReceiver extends BroadcastReceiver {
	public static final String ACTION_MESSAGE_ICON_SELECTED = "ru.ralnerel.QipEventsReceiver.ACTION_MESSAGE_ICON_SELECTED";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!ACTION_MESSAGE_ICON_SELECTED.equals(intent.getAction()))
			return;
		// Only a running service has unread messages to show.
		IBinder binder = peekService(context, new Intent(context, QipService.class));
		if (binder != null) {
			((QipService.LocalBinder) binder).getService().showNextUnreadChat();
		}
	}
}
