/*
 * Lets the user sign in with a login of the form name@domain and a password. initViews wires the
 * fields and buttons, and doLogin checks the input before loginWithJID asks AddrBookUtils for the
 * address book. The answer comes back through a listener and is moved onto the UI thread, where it
 * either asks about the phonebook or stores the account and starts StartScreen. The static
 * mLastInstance and mProgress are shared by every instance, so the callback reaches whichever
 * screen is alive at that moment. onCreate must run initViews before restoreState and
 * proceedIntent, because both write into the views it looks up.
 */
package ru.ralnerel.reborn.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import ru.ralnerel.R;
import ru.ralnerel.reborn.QipRebornApplication;
import ru.ralnerel.reborn.data.AccountInfo;
import ru.ralnerel.reborn.data.validation.AccountValidator;
import ru.ralnerel.reborn.data.validation.QIPValidator;
import ru.ralnerel.reborn.ui.LoginScreen;
import ru.ralnerel.reborn.ui.fragments.dialog.QipAlertDialogFragment;
import ru.ralnerel.reborn.util.NetworkWatcher;
import ru.ralnerel.reborn.util.SettingsHelper;
import ru.ralnerel.reborn.util.ToastHelper;
import ru.ralnerel.reborn.util.handlers.SearchForFriendsHandler;
import ru.ralnerel.reborn.util.registration.AddrBookUtils;

/**
 * A basic window which is shown before the main window if user is not logged in;
 * here user can enter his/her login/password to proceed further.
 */
public class ProfileLoginScreen extends FragmentActivity implements LoginScreen
{
	/**
	 * Action for this intent
	 */
	public static final String SET_LOGIN_ACTION = "ru.ralnerel.reborn.SET_LOGIN";

	/**
	 * Decides whether a login is accepted as it is; both doLogin and fixLogin ask it.
	 */
	private AccountValidator mValidator = new QIPValidator();
	
	public static final String LOGIN_USER = "LoginScreen.LOGIN";
	
	public static final String LOGIN_PASS = "LoginScreen.PASS";
	
	public static final String PROGRESS_STATE = "LoginScreen.PROGRESS_STATE";
	
	private MultiAutoCompleteTextView mLogin;
	
	private EditText mPass;
	
	private Button mLoginButton;
	
	private Button mRegButton;
	
	/**
	 * Static so that the static show and hide helpers and the request callback can reach it; each
	 * onCreate points it at the new layout's view.
	 */
	private static View mProgress;
	
	/**
	 * Set in onCreate and cleared in onDestroy, so it holds the screen that is alive now, or null
	 * when there is none.
	 */
	private static Activity mLastInstance;
	
	/**
	 * Finishes the live instance, if there is one; it does nothing once onDestroy has cleared the
	 * reference.
	 */
	protected static final void close()
	{
		if(null != mLastInstance)
		{
			mLastInstance.finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
        boolean lockPortrait = getResources().getBoolean(R.bool.lock_portrait);
        if (lockPortrait)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mLastInstance = this;
		setContentView(R.layout.rb_profile_login_window);
		initViews();
		// Runs after initViews has filled the login from settings, so text saved before a rotation
		// replaces it; proceedIntent then overrides both when the intent carries SET_LOGIN_ACTION.
		restoreState(savedInstanceState);

		 proceedIntent(getIntent());
	}

	protected void proceedIntent(Intent intent)
	{
		if(null != intent)
		{
			String action = intent.getAction();
			// Only SET_LOGIN_ACTION prefills the fields; a missing extra gives null, which empties
			// that field.
			if(null != action && action.equals(SET_LOGIN_ACTION))
			{
				mLogin.setText(intent.getStringExtra(LOGIN_USER));
				mPass.setText(intent.getStringExtra(LOGIN_PASS));
			}
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Dropping the reference lets a pending address-book answer see that no screen is left.
		mLastInstance = null;
		hideProgress();
	}
	
	private final static void showProgress()
	{
		mProgress.setVisibility(View.VISIBLE);
	}

	private final static void hideProgress()
	{
		mProgress.setVisibility(View.GONE);
	}

	/**
	 * Finds the views and initiates them
	 */
	private final void initViews()
	{
		SettingsHelper settings = new SettingsHelper(this);

		mProgress = findViewById(R.id.progress_layout);

		mLogin = (MultiAutoCompleteTextView)findViewById(R.id.login_window_login);
		mLogin.setText(settings.getMainAccountLogin());
		mLogin.setAdapter(new ArrayAdapter<String>(this,
			android.R.layout.simple_dropdown_item_1line, QIPValidator.domains));
		// The token is the text after the first '@', so in "ivan@ma" it starts at index 5 and is
		// "ma", and domain suggestions appear only once a name and '@' are typed. With no '@', or
		// with '@' first, the start is the end of the text and nothing is suggested.
		// terminateToken adds no separator.
		mLogin.setTokenizer(new MultiAutoCompleteTextView.Tokenizer()
		{
			public CharSequence terminateToken(CharSequence text)
			{
				return text;
			}
			public int findTokenStart(CharSequence text, int cursor)
			{
				String sText = text + "";
				int dog = sText.indexOf("@");
				return  dog > 0 ? dog+1 : sText.length();
			}
			public int findTokenEnd(CharSequence text, int cursor)
			{
				return text.length();
			}
		});
		mLogin.setThreshold(1);
		
		mLogin.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				// When the field loses focus, the login is normalised by fixLogin; for example, a
				// bare name gets the default domain.
				if(!hasFocus)
				{
					String sLogin = mLogin.getText().toString();
					sLogin = fixLogin(sLogin);
					mLogin.setText(sLogin);
				}
			}
		});

		mPass = (EditText)findViewById(R.id.login_window_pass);

		// When a login is already filled in, focus goes straight to the password.
		if(mLogin.getText().length() > 0)
		{
			mPass.requestFocus();
		}

		mPass.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int action_id, KeyEvent event)
			{
				// Returning true marks Done as handled and keeps the keyboard open for correcting
				// the input; once a login has started, false leaves Done to its default handling.
				return action_id == EditorInfo.IME_ACTION_DONE ?
					!ProfileLoginScreen.this.doLogin() : false;
			}
		});

		mLoginButton = (Button)findViewById(R.id.login_window_login_btn);
		mLoginButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ProfileLoginScreen.this.doLogin();
			}
		});

		mRegButton = (Button)findViewById(R.id.login_window_register_btn);
		mRegButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				Intent i = new Intent(ProfileLoginScreen.this, RegistrationScreen.class);
				startActivity(i);
			}
		});
		
		findViewById(R.id.login_widow_forgot_pass).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				Intent exec = new Intent(Intent.ACTION_VIEW);
				exec.setData(Uri.parse("http://m.messenger.example/m/recover"));
				// Lets the browser reuse one window for pages opened by this application.
				exec.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
				startActivity(exec);
			}
		});
		
		findViewById(R.id.login_window_enter_via_phone).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent i = new Intent(ProfileLoginScreen.this, PhoneLoginScreen.class);
				startActivity(i);
				// Finishing removes this screen, so Back from the phone screen does not return
				// here.
				finish();
			}
		});
	}
	
	/**
	 * Executes the login
	 * @return Does the login execution was actually started
	 */
	@SuppressLint("DefaultLocale")
	private final boolean doLogin()
	{
		// Stays false unless loginWithJID has actually sent a request.
		boolean res = false;

		try
		{
			// Hiding the keyboard is best effort; any failure is ignored so that the login check
			// still runs.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mLogin.getWindowToken(), 0);
		}
		catch(Exception e)
		{}
		
		// The login is checked trimmed and lowercased, while the password is taken exactly as
		// typed.
		String login = this.mLogin.getText().toString().trim().toLowerCase();
		String pass = mPass.getText().toString();
	
		if(0 == login.length() || 0 == pass.length())
		{
			ToastHelper.showShort(R.string.rb_error_bad_credentials);
		}
		else if (login.contains("@"))
		{
			// A login needs an '@' and must pass the validator; every rejected case shows the same
			// bad-credentials toast.
			int v = mValidator.getUsernameErrorCode(login);
			if (v != AccountValidator.NO_ERROR)
			{
				ToastHelper.showShort(R.string.rb_error_bad_credentials);
			}
			else
			{
				res = loginWithJID(login, pass);
			}
		}
		else
		{
			ToastHelper.showShort(R.string.rb_error_bad_credentials);
		}

		return res;
	}
	
	private final boolean loginWithJID(final String jid, final String pass)
	{
		// Without a network no request is made and false is returned, so callers treat the login
		// as not started.
		if(!NetworkWatcher.isNetworkAvailable())
		{
			ToastHelper.showLong(R.string.rb_error_unable_to_connect);
			return false;
		}
		showProgress();
		// Both listener methods move to the UI thread before touching views, and both hide the
		// progress box; a null book is reported as bad credentials.
		AddrBookUtils.requestBook(jid, pass, new AddrBookUtils.OnBookListener()
		{
			public void OnBook(final AddrBookUtils.AddressBook book)
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						hideProgress();
						// The answer goes to the live screen: none once the user left with Back,
						// the new one after a rotation.
						final ProfileLoginScreen screen = (ProfileLoginScreen)mLastInstance;
						if(null == screen || screen.isFinishing())
						{
							return;
						}
						if(null == book)
						{
							ToastHelper.showShort(R.string.rb_error_bad_credentials);
						}
						else
						{
							// Logins that SettingsHelper marks for it get the phonebook question
							// instead of going straight on.
							if (SettingsHelper.isAskForPhonebook(jid)) {
								screen.askForPhonebook(jid);
							} else {
								screen.proceedToMainScreen(jid, pass, book);
							}
						}
					}
				});
			}
			
			public void OnTimeout()
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						hideProgress();
						ToastHelper.showShort(R.string.rb_error_operation_timeout);
					}
				});
			}
		});
		return true;
	}

	private final void proceedToMainScreen(String jid,
		String pass, AddrBookUtils.AddressBook book)
	{
    	// The application is marked as logged in before the account is built and stored.
    	QipRebornApplication.getInstance().getState().setLoggedIn(true);
		
		SettingsHelper settings = new SettingsHelper(this);
		settings.setMainAccountLogin(jid, this);
		
		AccountInfo mainAccount = AccountInfo.createNewInfo(AccountInfo.AccountTypes.QIP);
		// The base account is locked and holds the JID and password that were just accepted.
		mainAccount.setLocked(true);
		mainAccount.setUin(jid);
		mainAccount.setPassword(pass);
		QipRebornApplication.getInstance().setBaseAccountInfo(mainAccount);
		

		Intent i = new Intent(this, StartScreen.class);
		startActivity(i);

		// Finishing stops Back from StartScreen returning to the login form.
		finish();
	}
	/**
	 * Saves our GUI state
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(null != outState)
		{
			saveState(outState);
		}
	}

	private final void saveState(Bundle state)
	{
		if(null != state)
		{
			// Progress visibility is saved as its int constant, so a request that is still running
			// keeps the box shown after the screen is recreated.
			state.putInt(PROGRESS_STATE, mProgress.getVisibility());
			state.putParcelable(LOGIN_USER, mLogin.onSaveInstanceState());
			state.putParcelable(LOGIN_PASS, mPass.onSaveInstanceState());
		}
	}

	private final void restoreState(Bundle state)
	{
		if(null != state)
		{
			mProgress.setVisibility(state.getInt(PROGRESS_STATE));
			mLogin.onRestoreInstanceState(state.getParcelable(LOGIN_USER));
			mPass.onRestoreInstanceState(state.getParcelable(LOGIN_PASS));
		}
	}
	
	/**
	 * Probably adds the default domain to the user's login and /or make login
	 * domain portion in lower case
	 */
	@SuppressLint("DefaultLocale")
	private String fixLogin(String login)
	{
		// Logins of three characters or fewer come back only trimmed and lowercased.
		String sLogin = login.trim().toLowerCase();
		if(sLogin.length() > 3)
		{
			int dogPos = sLogin.indexOf("@");
			if(dogPos < 0)
			{
				// For example, "ivan" becomes the name followed by the default domain.
				sLogin += "@messenger.example";
			}
			else if(dogPos > 0)
			{
				// The domain is repaired only when the validator rejects the login; a login that
				// starts with '@' is left alone.
				int v = mValidator.getUsernameErrorCode(sLogin);
				if(AccountValidator.NO_ERROR != v)
				{
					if(dogPos == sLogin.length()-1)
					{
						// A trailing '@' gets the default domain appended.
						sLogin += "messenger.example";
					}
					else
					{
						String sDomain = sLogin.substring(dogPos+1);
						int dotPos = sDomain.indexOf(".");
						if(dotPos < 0)
						{
							sDomain += ".ru";
						}
						sLogin = sLogin.substring(0, dogPos) + "@" + sDomain;
					}
				}
			}
		}
		return sLogin;
	}

	private void askForPhonebook(String jid) {
		QipAlertDialogFragment askDialog = QipAlertDialogFragment.newInstance(
			R.string.rb_prefs_send_phonebook_key, R.string.rb_message_send_phonebook_confirmation);
		askDialog.setPositiveText(R.string.rb_button_yes);
		askDialog.setNegativeText(R.string.rb_button_no);
		askDialog.setResultHandler(new SearchForFriendsHandler(jid));
		// Unlike the other branch, this path neither stores the account nor leaves the screen;
		// what follows is up to the handler given this JID.
		askDialog.show(getSupportFragmentManager(), "search_for_friends");
	}

	@Override
	public void performLogin() {
		// Entry point for LoginScreen callers; whether a request was started is discarded.
		doLogin();
	}
}
