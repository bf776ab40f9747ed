/*
 * Registers an account from a phone number and password; when launched in recovery mode, it shows
 * the same form prefilled for password recovery. checkoutAndRegister validates the input and runs
 * MobileRegUtils.executeRegistration on a new thread, and success opens SmsCatcherScreen. A code
 * later returned through onActivityResult goes to handleSMSCodeReceived, which confirms it on
 * another thread and, on success, opens PhoneLoginScreen with the new credentials. Worker threads
 * report back through runOnUiThread, and the static progress view is shown and hidden by posting
 * to it.
 */
package ru.ralnerel.reborn.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ru.ralnerel.R;
import ru.ralnerel.reborn.ui.controls.CustomSpinner;
import ru.ralnerel.reborn.util.NetworkWatcher;
import ru.ralnerel.reborn.util.StringUtils;
import ru.ralnerel.reborn.util.ToastHelper;
import ru.ralnerel.reborn.util.registration.CountryCodes;
import ru.ralnerel.reborn.util.registration.MobileRegUtils;
import ru.ralnerel.reborn.util.registration.PhoneInputController;

/**
 * This class is responsible for showing a window which is being displayed through registration
 * process (except for SMS-interception which is a separate window).
 * The important feature of this class is a launch method which supports recovery mode
 */
public class RegistrationScreen extends Activity
{
	public static final String PASS_RECOVERY_FLAG = "ru.ralnerel.RegistrationScreen.RECOVERY_FLAG";
	public static final String PASS_RECOVERY_PHONE = "ru.ralnerel.RegistrationScreen.RECOVERY_PHONE";
	public static final String PASS_RECOVERY_PHONE_COUNTRY = "ru.ralnerel.RegistrationScreen.RECOVERY_PHONE_COUNTRY";
	
	private static final String PASS_STATE = "ru.ralnerel.RegistrationScreen.PASS";
	
	private static final String PHONE_STATE = "ru.ralnerel.RegistrationScreen.PHONE";
	
	private static final String PROGRESS_STATE = "ru.ralnerel.RegistrationScreen.PROGRESS_STATE";
	
	private static final String COUNTRIES_STATE = "ru.ralnerel.PhoneLoginScreen.COUNTRIES_STATE";
	
	private PhoneInputController mPhoneInputController;
	
	private EditText mPhone;
	
	private EditText mPass;
	
	private CustomSpinner mCountries;
	
	private Button mNextTitle;
	
	private Button mNext;
	
	private Button mBack;
	
	/**
	 * Static so that the static show and hide helpers can reach it; each onCreate replaces it with
	 * the new layout's view.
	 */
	private static View mProgress;
	
	private TextView mWndTitleLabel;
	
	/**
	 * Recovery extras are added only in recovery mode, so a plain launch reads the flag as false.
	 */
	public static final void launch(Context context, boolean recovery_mode, String phone, int country_index)
	{
		Intent i = new Intent(context, RegistrationScreen.class);
		if(recovery_mode)
		{
			i.putExtra(PASS_RECOVERY_FLAG, true);
			i.putExtra(PASS_RECOVERY_PHONE, phone);
			i.putExtra(PASS_RECOVERY_PHONE_COUNTRY, country_index);
		}
		context.startActivity(i);
	}

	/**
	 * Shows the progress box on the UI thread
	 */
	private final static void showProgress()
	{
		// Posting to the view's queue lets worker threads call this as well as the UI thread.
		mProgress.post(new Runnable()
		{ public void run()
			{ mProgress.setVisibility(View.VISIBLE); }
		});
	}
	
	private final static void hideProgress()
	{
		mProgress.post(new Runnable()
		{ public void run()
			{ mProgress.setVisibility(View.GONE); }
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        boolean lockPortrait = getResources().getBoolean(R.bool.lock_portrait);
        if (lockPortrait)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.rb_registration_window);
		initViews();

		Intent i = getIntent();
		boolean recovery_mode = i.getBooleanExtra(PASS_RECOVERY_FLAG, false);
		if(recovery_mode)
		{
			mPhone.setText(i.getStringExtra(PASS_RECOVERY_PHONE));
			// A missing country extra gives -1.
			mCountries.setSelectedPosition(i.getIntExtra(PASS_RECOVERY_PHONE_COUNTRY, -1));
			mWndTitleLabel.setText(R.string.rb_window_recovery_title);
		}
		
		// Restoring last lets state saved before recreation replace the recovery prefill.
		restoreState(savedInstanceState);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only an OK result for this request code is handled; anything else is ignored.
		if(requestCode == 774200923 && resultCode == RESULT_OK)
		{
			// The SMS code is expected under RESULT_FIELD; without it, an unknown-error toast is
			// shown instead.
			if(!data.hasExtra("RESULT_FIELD"))
			{
				ToastHelper.showLong(R.string.rb_error_unknown_error);
			}
			else
			{
				String result = data.getExtras().getString("RESULT_FIELD");
				handleSMSCodeReceived(result);
			}
		}
	}

	/**
	 * Initializes the layout views
	 */
	private final void initViews()
	{
		mProgress = findViewById(R.id.progress_layout);

		mWndTitleLabel = (TextView)findViewById(R.id.window_title_label);

		mPhone = (EditText)findViewById(R.id.register_window_phone_number);
		mCountries = (CustomSpinner)findViewById(R.id.register_window_countries);
		mCountries.setAdapter(new CountryCodes.CodesAdapter(this));
		mPhoneInputController = new PhoneInputController(mPhone);
		mCountries.setOnItemSelectedListener(new CustomSpinner.OnItemSelectedListener()
		{
			public void onItemSelected(CustomSpinner spinner, int index)
			{
				// Each country choice hands its dialling prefix to the phone input controller.
				mPhoneInputController.setPrefix(CountryCodes.getPrefix(index));
			}
			public void onSelectionCanceled(CustomSpinner spinner, int what_is_selected_index)
			{}
		});
		mCountries.setSelectedPosition(CountryCodes.getActualCountry(this));

		mPass = (EditText)findViewById(R.id.register_window_pass);
		
		mPass.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int action_id, KeyEvent event)
			{
				// Same rule as on the login screen: returning true keeps Done handled when
				// registration did not start.
				return action_id == EditorInfo.IME_ACTION_DONE ?
						!RegistrationScreen.this.checkoutAndRegister() : false;
			}
		});

		mNextTitle = (Button)findViewById(R.id.register_window_next_btn);
		mNext = (Button)findViewById(R.id.register_window_next_btn);
		
		View.OnClickListener next_listener = new View.OnClickListener()
		{
 			public void onClick(View v)
			{
				RegistrationScreen.this.checkoutAndRegister();
			}
		};
		
		mNextTitle.setOnClickListener(next_listener);
		mNext.setOnClickListener(next_listener);
		
		mBack = (Button)findViewById(R.id.register_window_back_btn);
		mBack.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				RegistrationScreen.this.finish();
			}
		});
	}

	/**
	 * Checkouts the input data and, if they are correcty, does an attempt to register using them
	 */
	private final boolean checkoutAndRegister()
	{
		boolean result = false;
		
		// The chosen country is stored as the default before validation, so it is kept even when
		// the input is rejected.
		CountryCodes.setDefaultCountryCode(mCountries.getSelectedPosition(), this);
		
		final String phone = mPhone.getText().toString();
		final String pass = mPass.getText().toString();
		
		// Passwords must be 6 to 128 characters inclusive; 5 or 129 characters both get the
		// too-short toast.
		if(6 > pass.length() || 128 < pass.length())
		{
			ToastHelper.showShort(R.string.rb_error_too_short_password);
		}
		else if(StringUtils.isZeroLength(phone) || StringUtils.isZeroLength(pass)
				|| !MobileRegUtils.itIsValidPhone(phone, true))
		{
			// Reached for an empty phone number or for one that MobileRegUtils.itIsValidPhone
			// rejects.
			ToastHelper.showShort(R.string.rb_error_bad_credentials);
		}
		else if(!NetworkWatcher.isNetworkAvailable())
		{
			ToastHelper.showLong(R.string.rb_error_unable_to_connect);
		}
		else
		{
			// true means a request was sent; the progress box stays up until the result comes
			// back.
			result = true;
			showProgress();
			Thread t = new Thread()
			{
				public void run()
				{
					// Runs off the UI thread; only the result code is carried back.
					final int code = MobileRegUtils.executeRegistration(phone, pass);
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							// registration request reports success with code 1
							if(code != 1)
							{
								showError(code);
							}
							else
							{
								// On success the SMS screen opens and the progress box is hidden;
								// on failure, showError hides it.
								SmsCatcherScreen.launch(RegistrationScreen.this, phone, false);
								runOnUiThread(new Runnable()
								{
									public void run()
									{ hideProgress(); }
								});
							}
						}
					});
				}
			};
			t.start();
		}
		return result;
	}
	
	/**
	 * This is an SMS-code confirmation handler
	 */
	private final void handleSMSCodeReceived(final String message)
	{
		Thread t = new Thread()
		{
			public void run()
			{
				int code = -1;
				try
				{
					Log.e("RegistrationScreen", "SMS confirmation thread started");
					// The parse acts as a check: if the digits in the message do not form an int,
					// it throws before any request is sent and the catch reports error -1.
					Integer.parseInt(StringUtils.extractNumbers(message));
					// The phone number and password are read from the fields here, on the worker
					// thread.
					final String phone = MobileRegUtils.formatPhone(mPhone.getText().toString());
					final String pass = mPass.getText().toString();

					Log.e("RegistrationScreen", "SMS confirmation request started");
					code = MobileRegUtils.executeSMSConfirmation(phone, StringUtils.extractNumbers(message));
					final int code_ = code;
					Log.e("RegistrationScreen", "SMS confirmation completed with code: " + code);
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							// confirmation request reports success with code 0
							if(code_ != 0)
							{
								showError(code_);
							}
							else
							{
								ToastHelper.showLong(R.string.rb_reg_window_registration_success_notify);
								Intent i = new Intent(RegistrationScreen.this, PhoneLoginScreen.class);
								// This action string and the LoginScreen.PASS key match the ones
								// ProfileLoginScreen uses to prefill its form.
								i.setAction("ru.ralnerel.reborn.SET_LOGIN");
								i.putExtra("LoginScreen.PHONE_COUNTRY",
										mCountries.getSelectedPosition());
								i.putExtra("LoginScreen.PHONE",
										'+'+phone);
								i.putExtra("LoginScreen.PASS", pass);
								startActivity(i);
								finish();
							}
						}
					});
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// code is still -1 unless the confirmation returned, so an error is shown
					// unless that request had already succeeded.
					if(code != 0)
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{ showError(-1); }
						});
					}
				}
			}
		};
		t.start();
	}
	
	private final void showError(int code)
	{
		// Code 507 also opens the SMS screen, in addition to showing the message.
		if(code == 507)
		{
			SmsCatcherScreen.launch(this, mPhone.getText().toString(), false);
		}
		ToastHelper.showLong(MobileRegUtils.getLocalizedError(code).toString());
		// Registration and confirmation failures both end here, so the progress box is hidden.
		hideProgress();
	}

	/**
	 * Saves the GUI state
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		if(null != outState)
		{
			saveState(outState);
		}
	}
	
	private final void saveState(Bundle state)
	{
		// Progress visibility is saved as its int constant, so a pending request keeps the box
		// shown after recreation.
		state.putInt(PROGRESS_STATE, mProgress.getVisibility());
		state.putParcelable(COUNTRIES_STATE, mCountries.onSaveInstanceState());
		state.putParcelable(PHONE_STATE, mPhone.onSaveInstanceState());
		state.putParcelable(PASS_STATE, mPass.onSaveInstanceState());
	}

	private final void restoreState(Bundle state)
	{
		if(null != state)
		{
			mProgress.setVisibility(state.getInt(PROGRESS_STATE));
			mCountries.onRestoreInstanceState(state.getParcelable(COUNTRIES_STATE));
			mPhone.onRestoreInstanceState(state.getParcelable(PHONE_STATE));
			mPass.onRestoreInstanceState(state.getParcelable(PASS_STATE));
		}
	}
}
