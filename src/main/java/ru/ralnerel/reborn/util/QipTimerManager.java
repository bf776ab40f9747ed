/*
 * Fires timers on every account in the application's contact list and returns the soonest
 * keep-alive time, so a caller can schedule the next wake-up. Each account gets the same current
 * time and an 8-second tolerance. cancelAllTimers unschedules every account's keep-alives.
 */
package ru.ralnerel.reborn.util;

import java.util.List;

import ru.ralnerel.reborn.QipRebornApplication;
import ru.ralnerel.reborn.data.AccountInfo;

public class QipTimerManager {
	
	/*
	 * Tolerance (in milliseconds) passed to every account together with
	 * the current time when its timers are fired.
	 */
	private static final long FREE_TIME_DELTA = 8 * 1000; // 8 seconds
	
	public long fireAllAccounts() {
		long nearestFutureTimer = 0;
		DebugHelper.d(getClass().getSimpleName(), "================== Firing timers on all accounts ==================");
		List<AccountInfo> accounts = QipRebornApplication.getContacts().getAccounts();
		// Read once so every account in the loop is fired against the same moment.
		long time = System.currentTimeMillis();
		
		for(AccountInfo acc : accounts) {
			acc.fireTimers(time, FREE_TIME_DELTA);
			long accTime = acc.getKeepAliveTime();
			// Zero means an account has no keep-alive and is skipped; for example, times 0, 5000
			// and 3000 give 3000, and if all are zero the method returns 0.
			if (accTime != 0 && (nearestFutureTimer == 0 || nearestFutureTimer > accTime))
				nearestFutureTimer = accTime;
		}

		DebugHelper.d(getClass().getSimpleName(), "================== Timers fired ==================");
		return nearestFutureTimer;
	}
	
	public void cancelAllTimers() {
		List<AccountInfo> accounts = QipRebornApplication.getContacts().getAccounts();
		
		for(AccountInfo acc : accounts) 
			acc.unscheduleAllKeepAlives();
	}

}
