/*
 * Base for activities that show IM data from QipService. The service arrives through
 * onServiceConnected, which registers the activity for message, status, contact, error and session
 * events. The UI is built by initStateAndUi, which runs in onResume if the service is already
 * connected or on the next connection otherwise, and onPause undoes it through onStateUnload.
 * Incoming events are re-posted to the UI thread with runOnUiThread as the empty protected hooks
 * that subclasses override, filtered by contactListMode and isActive.
 */
package ru.ralnerel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.ralnerel.accounts.QipDao;
import ru.ralnerel.android.ContextHelper;
import ru.ralnerel.chats.QipHistory;
import ru.ralnerel.im.AccountConfig;
import ru.ralnerel.im.model.AbstractContact;
import ru.ralnerel.im.model.AbstractGroup;
import ru.ralnerel.im.model.AbstractMessage;
import ru.ralnerel.im.services.Account;
import ru.ralnerel.im.services.AccountManager;
import ru.ralnerel.im.services.ContactListener;
import ru.ralnerel.im.services.ErrorListener;
import ru.ralnerel.im.services.MessageListener;
import ru.ralnerel.im.services.SessionListener;
import ru.ralnerel.im.services.StatusListener;

/**
 * Base activity.
 *
 * Add here common methods that should be in every other QIP activity.
 */
public abstract class QipActivity extends Activity implements
		ErrorListener, ContactListener, MessageListener,
		StatusListener, SessionListener {

	// true, if we are waiting a service conenction if we asked when service wasn't ready.
	private boolean initInConnect = false; 
	
	/**
	 * Whether we are bound to the service.
	 */
	private boolean serviceConnected = false;
	
	/**
	 * Is initStateAndUi called and have not been revoked by invoking onPause.
	 */
	private boolean initStateAndUiCalled = false;
	
	/**
	 * Whereas is activity running (onResume() was invoked and onPause hasn't been called yet).
	 */
	private boolean running = false;

    /**
     * Set by onServiceConnected and never cleared, so after disconnection getIm and getHistory
     * still reach the last service.
     */
    private QipService serviceInstance = null;

    // determines whether this listener will receive all IM events
    // (that are used to update the contact list) or not.
    private boolean contactListMode = true;

    /**
     * Being final, subclasses cannot skip the listener registration. It finishes a UI setup
     * deferred by onResume; when called before the first onResume, initInConnect is still false
     * and onResume does the setup instead.
     */
    public final void onServiceConnected(final QipService qipService) {
        serviceInstance = qipService;
        serviceConnected = true;

        AccountManager im = qipService.getIm();
        im.addMessageListener(this);
        im.addStatusListener(this);
        im.addContactListener(this);
        im.addErrorListener(this);
        im.addSessionListener(this);

        if (initInConnect) {
            initStateAndUi();
            initInConnect = false;
        }
    }

    /**
     * Unregisters from the AccountManager of the service stored in onServiceConnected; the stored
     * reference itself is kept.
     */
    public final void onServiceDisconnected() {
        AccountManager im = serviceInstance.getIm();
        im.removeMessageListener(this);
        im.removeStatusListener(this);
        im.removeContactListener(this);
        im.removeErrorListener(this);
        im.removeSessionListener(this);
        serviceConnected = false;
    }

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
		setIntent(intent);
	}

    protected void onResume() {
        super.onResume();

        running = true;
        
        // onIntent runs before any state load, so subclasses see the intent stored by onNewIntent
        // before onStateLoad and onUiInit.
        onIntent(getIntent());
        if (serviceConnected) {
            initStateAndUi();
        } else {
            initInConnect = true;
        }
    }


    protected void onPause() {
        super.onPause();
        
        running = false;
        
        // Cleared before onStateUnload so that isActive reports false until the next
        // initStateAndUi. A service that connects while paused waits for the next onResume.
        initStateAndUiCalled = false;
        initInConnect = false;
        
        // onStateUnload runs on every pause, including one where initStateAndUi never ran because
        // the service was not yet bound.
        onStateUnload();
    }

    // this gets called only when this activity is visible/in
    // foreground.
    public final void onErrorDetected(final Account<?, ?, ?> account,
            final String messageFallback, final Exception e) {
    	// Unlike the other events, errors ignore contactListMode and reach only an active
    	// activity.
    	if (!isActive())
    		return;
    	
		runOnUiThread(new Runnable() {

			public void run() {
				final AccountConfig config = account.getConfig();
				// The toast title is the account login followed by the protocol name in
				// parentheses. The text is messageFallback, or the exception's class name when
				// messageFallback is null or empty. The onErrorDetected hook follows.
				ContextHelper
						.toast(
								QipActivity.this,
								account.getConfig().getLogin() + " ("
										+ config.getProtocol().getName() + ")",
								messageFallback != null
										&& messageFallback.length() != 0 ? messageFallback
										: e.getClass().getName());
				onErrorDetected();
			}
		});
	}

	public final void onSessionStateChanged(final Account<?, ?, ?> account) {
		// In contact list mode every event is forwarded, even while paused, so lists stay current;
		// otherwise events pass only while isActive is true. The same test guards each event
		// method below.
		if (contactListMode || isActive()) {
			runOnUiThread(new Runnable() {
	
				public void run() {
					onAccountStateChanged(account);
				}
			});
		}
	}

	public final void onContactAdded(final Account<?, ?, ?> account,
			final AbstractContact<?> contact) {
		if (contactListMode || isActive()) {
			runOnUiThread(new Runnable() {
				public void run() {
					onContactAdded(contact);
				}
			});
		}
	}

	public final void onContactUpdated(final Account<?, ?, ?> account,
			final AbstractContact<?> contact) {
		if (contactListMode || isActive()) {
			runOnUiThread(new Runnable() {
				public void run() {
					onContactUpdated(contact);
				}
			});
		}
	}

	public final void onContactRemoved(final Account<?, ?, ?> account,
			final AbstractContact<?> contact) {
		if (contactListMode || isActive()) {
			runOnUiThread(new Runnable() {
				public void run() {
					onContactRemoved(contact);
				}
			});
		}
	}

	public final void onGroupAdded(final Account<?, ?, ?> account, final AbstractGroup group) {
		if (contactListMode || isActive()) {
			runOnUiThread(new Runnable() {
				public void run() {
					onGroupAdded(group);
				}
			});
		}
	}

	public final void onGroupUpdated(final Account<?, ?, ?> account,
			final AbstractGroup group) {
		if (contactListMode || isActive()) {
			runOnUiThread(new Runnable() {
				public void run() {
					onGroupUpdated(group);
				}
			});
		}
	}

	public final void onGroupRemoved(final Account<?, ?, ?> account,
			final AbstractGroup group) {
		if (contactListMode || isActive()) {
			runOnUiThread(new Runnable() {
				public void run() {
					onGroupRemoved(group);
				}
			});
		}
	}

	public final void onMessageSent(final Account<?, ?, ?> account, final AbstractMessage<?> message) {
		if (contactListMode || isActive()) {
			runOnUiThread(new Runnable() {
				public void run() {
					onMessageSent(message);
				}
			});
		}
	}

	public final void onMessageReceived(final Account<?, ?, ?> account, final AbstractMessage<?> message) {
		if (contactListMode || isActive()) {
			runOnUiThread(new Runnable() {
				public void run() {
					onMessageReceived(message);
				}
			});
		}
	}

	public final void onContactStatusChanged(final Account<?, ?, ?> account,
			final AbstractContact<?> contact) {
		if (contactListMode || isActive()) {
			runOnUiThread(new Runnable() {
				public void run() {
					onContactStatusChanged(contact);
				}
			});
		}
	}

	/**
	 * Passing false limits event forwarding to while isActive is true; errors are unaffected
	 * because they always require isActive.
	 */
	protected void setContactListMode(boolean contactListMode) {
		this.contactListMode = contactListMode;
	}

    /**
     * onStateLoad runs on the caller's thread, while onUiInit is posted with runOnUiThread, which
     * runs it at once when already on the UI thread. The flag is set last, after onUiInit has at
     * least been queued.
     */
    private void initStateAndUi() {
        onStateLoad();

        runOnUiThread(new Runnable() {
            public void run() {
                onUiInit();
            }
        });
        
        initStateAndUiCalled = true;
    }

    /**
     * The event hooks below do nothing by default; subclasses override the ones they display, and
     * each one runs on the UI thread.
     */
    protected void onContactAdded(AbstractContact<?> contact) {

    }

    protected void onContactUpdated(AbstractContact<?> contact) {

    }

    protected void onContactRemoved(AbstractContact<?> contact) {

    }

    protected void onGroupAdded(AbstractGroup group) {

    }

    protected void onGroupUpdated(AbstractGroup group) {

    }

    protected void onGroupRemoved(AbstractGroup group) {

    }

    protected void onMessageSent(AbstractMessage<?> message) {

    }

    protected void onMessageReceived(AbstractMessage<?> message) {

    }

    protected void onContactStatusChanged(AbstractContact<?> contact) {

    }

    protected void onAccountStateChanged(Account<?, ?, ?> account) {

    }

    protected void onErrorDetected() {

    }

    /**
     * Called on every onResume with the current intent, which onNewIntent replaces.
     */
    protected void onIntent(Intent intent) {

    }

    /**
     * onStateLoad and onStateUnload bracket one resumed period, and onUiInit follows onStateLoad
     * on the UI thread.
     */
    protected void onStateLoad() {

    }

    protected void onStateUnload() {

    }

    protected void onUiInit() {

    }

    public final QipService getService() {
        return serviceInstance;
    }

    /**
     * getIm and getHistory need the service to have connected; only getDao checks for it and
     * returns null before that.
     */
    public final AccountManager getIm() {
        return serviceInstance.getIm();
    }

    public final QipHistory getHistory() {
        return serviceInstance.getHistory();
    }

    public final QipDao getDao() {
    	if (serviceInstance == null) {
    		return null;
    	}

    	return serviceInstance.getDao();
    }

	/**
	 * True only between initStateAndUi and the next onPause, and never while finishing;
	 * QipTabActivity narrows it further to the visible tab.
	 */
	protected boolean isActive() {
		return initStateAndUiCalled && running && !this.isFinishing();
	}
}
