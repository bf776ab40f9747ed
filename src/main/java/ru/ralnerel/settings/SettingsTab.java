/*
 * Builds the settings screen from the settings XML, styles each row and takes over saving. Each
 * stored preference is made non-persistent and routed to onPreferenceChange. That method validates
 * the new value, writes it to the default SharedPreferences itself, then runs the key's handler
 * from validateMap. Handlers copy the value into static fields of other classes, broadcast to
 * QipService or call ContextHelper.alert.
 */
package ru.ralnerel.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import ru.ralnerel.MainActivity;
import ru.ralnerel.QipService;
import ru.ralnerel.R;
import ru.ralnerel.android.ContextHelper;
import ru.ralnerel.chats.ChatActivity;
import ru.ralnerel.chats.MessageListAdapter;
import ru.ralnerel.chats.QipHistory;
import ru.ralnerel.contacts.ContactListTab;

public class SettingsTab extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
    private static final String REGEXP_IP = "\\b(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\b";
    private static final int TITLE_COLOR = Color.BLACK;
    private static final int DISABLED_COLOR = Color.rgb(180, 180, 180);
    private static final int SUMMARY_COLOR = Color.rgb(109, 110, 110);
    /**
     * Assigned in onCreate after the handlers are registered, which works because handlers only
     * read it when onPreferenceChange runs them.
     */
    private SharedPreferences preferences;
    /**
     * Maps a preference key to its validator, error-message resource and post-save handler; keys
     * absent from it are saved with no check and no follow-up.
     */
    private final Map<String, PrefWrapper> validateMap = new HashMap<String, PrefWrapper>();

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // copyright
        View copyright = getLayoutInflater().inflate(R.layout.copyright, null);
        TextView verView = (TextView) copyright.findViewById(R.id.copyright_version);
        try
        {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            verView.setText(version);
        } catch (PackageManager.NameNotFoundException e)
        {
            Log.e("QIP - SettingsTab", "Error loading version");
            // If the package info cannot be read, the version view is hidden rather than left
            // empty.
            verView.setVisibility(View.GONE);
        }
        // The footer is added before addPreferencesFromResource binds the preference adapter,
        // since older ListView versions reject footers added after setAdapter; false keeps it
        // unselectable.
        getListView().addFooterView(copyright, null, false);

        addPreferencesFromResource(R.xml.settings);

        // Each entry holds a validator, an error string shown only when that validator fails, and
        // a Runnable run after a successful save; -1 and null mark the parts an entry does not
        // use.
        validateMap.put(getString(R.string.settings_jabber_customdns_key),
                new PrefWrapper(VALIDATOR_IP, R.string.error_invalid_ip, null));
        validateMap.put(getString(R.string.settings_history_msgcount_key),
                new PrefWrapper(VALIDATOR_COUNT, R.string.error_invalid_count, null));
        validateMap.put(getString(R.string.settings_chat_group_interval_key),
                new PrefWrapper(VALIDATOR_COUNT, R.string.error_invalid_count, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Converts the saved interval from minutes to milliseconds, e.g. "10"
                        // gives 1000 * 60 * 10 = 600000; the value has already passed
                        // VALIDATOR_COUNT, so it is a non-negative integer.
                        MessageListAdapter.detachTimeout = 1000L
                                * 60
                                * Long.parseLong(preferences.getString(
                                getString(R.string.settings_chat_group_interval_key),
                                "10"));
                    }
                }));
        validateMap.put(getString(R.string.settings_history_usestorage_key),
                new PrefWrapper(null, -1, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // This handler reloads nothing; it only calls ContextHelper.alert with the
                        // history title and the restart message.
                        ContextHelper.alert(SettingsTab.this,
                                getString(R.string.settings_history),
                                getString(R.string.settings_restart));
                    }
                }));

        // hack to make screen on option work
        validateMap.put(getString(R.string.settings_general_prevsleep_key),
                new PrefWrapper(null, -1, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Assumes the hosting parent activity is a MainActivity.
                        MainActivity parent = (MainActivity) getParent();
                        parent.updateWakeLock();
                    }
                }));

        // hack to make contacts mode option work
        validateMap.put(getString(R.string.settings_contacts_flat_key),
                new PrefWrapper(null, -1, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Copies the just-committed value into a static field of ContactListTab;
                        // the send-on-enter and hide-offline handlers below follow the same
                        // pattern.
                        ContactListTab.flatMode = preferences.getBoolean(
                                getString(R.string.settings_contacts_flat_key), false);
                    }
                }));

        // hack to make enter key option work
        validateMap.put(getString(R.string.settings_chat_send_on_enter_key),
                new PrefWrapper(null, -1, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ChatActivity.sendOnEnter = preferences
                                .getBoolean(
                                        getString(R.string.settings_chat_send_on_enter_key),
                                        true);
                    }
                }));

        // hack to make hide-offline option work
        validateMap.put(getString(R.string.settings_contacts_hide_offline_key),
                new PrefWrapper(null, -1, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ContactListTab.hideOffline = preferences
                                .getBoolean(
                                        getString(R.string.settings_contacts_hide_offline_key),
                                        false);
                    }
                }));

        validateMap.put(getString(R.string.settings_general_vibrate_key),
                new PrefWrapper(null, -1, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // QipService is notified by a broadcast carrying its sound-configuration
                        // action; the Wi-Fi lock handler below does the same with its own action.
                        Intent refresh = new Intent();
                        refresh.setAction(QipService.ACTION_SOUND_CONFIGURATION_CHANGED);
                        sendBroadcast(refresh);
                    }
                }));
        validateMap.put(getString(R.string.settings_general_acquire_wifi_key),
                new PrefWrapper(null, -1, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Intent refresh = new Intent();
                        refresh.setAction(QipService.ACTION_WIFI_LOCK_CONFIGURATION_CHANGED);
                        sendBroadcast(refresh);
                    }
                }));


        // Stores XML defaults for keys not yet set, leaving existing values untouched, so keys the
        // user never changed still appear in getAll below.
        PreferenceManager.setDefaultValues(this, R.xml.settings, true);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // hack to make contacts mode option work
        preferences
                .edit()
                .putBoolean(getString(R.string.settings_contacts_flat_key),
                        preferences.getBoolean(getString(R.string.settings_contacts_flat_key), false))
                .commit();
        // The flat-mode key is rewritten with its current value (false if unset) and the
        // notifications key is overwritten with "show_me" on every start, so both keys exist in
        // storage and are reached by the loop below.
        preferences
                .edit()
                .putString(getString(R.string.settings_general_notifications_key), "show_me")
                .commit();

        // Only keys present in storage and matching a Preference on this screen are changed; each
        // becomes non-persistent so the framework does not save it, leaving all saving to
        // onPreferenceChange.
        for (Map.Entry<String, ?> e : preferences.getAll().entrySet())
        {
            String key = e.getKey();
            Preference pref = findPreference(key);
            if (pref != null)
            {
                pref.setPersistent(false); // making preference non persistent
                pref.setOnPreferenceChangeListener(this);
                // Categories get only the listener; other rows get a coloured title, a grey
                // summary and an enabled state matching the title colour.
                if (!(pref instanceof PreferenceCategory))
                {
                    Spannable title = new SpannableString(pref.getTitle());
                    // Animated smileys is enabled only while use-smileys is on (true if unset);
                    // onPreferenceChange repeats this when use-smileys changes.
                    if (key.equals(getString(R.string.settings_chat_animated_smileys_key)))
                    {
                        boolean useSmileys = preferences.getBoolean(
                                getString(R.string.settings_chat_use_smileys_key), true);
                        if (useSmileys)
                        {
                            title.setSpan(new ForegroundColorSpan(TITLE_COLOR), 0, title.length(), 0);
                        } else
                        {
                            title.setSpan(new ForegroundColorSpan(DISABLED_COLOR), 0, title.length(), 0);
                        }
                        pref.setEnabled(useSmileys);
                    } else if (key.equals(getString(R.string.settings_history_usestorage_key)))
                    {
                        // QipHistory.STORAGE_SUPPORTED is read from the same preferences,
                        // defaulting to true; when false the storage option is greyed out and
                        // disabled.
                        boolean historyAvailable = preferences.getBoolean(
                                QipHistory.STORAGE_SUPPORTED, true);
                        if (historyAvailable)
                        {
                            title.setSpan(new ForegroundColorSpan(TITLE_COLOR), 0, title.length(), 0);
                        } else
                        {
                            title.setSpan(new ForegroundColorSpan(DISABLED_COLOR), 0, title.length(), 0);
                        }
                        pref.setEnabled(historyAvailable);
                    } else
                    {
                        title.setSpan(new ForegroundColorSpan(TITLE_COLOR), 0, title.length(), 0);
                        pref.setEnabled(true);
                    }
                    pref.setTitle(title);
                    Spannable summary = new SpannableString(pref.getSummary());
                    summary.setSpan(new ForegroundColorSpan(SUMMARY_COLOR), 0, summary.length(), 0);
                    pref.setSummary(summary);
                }
            }
        }

        // setting input types for edittext prefs
        EditTextPreference msgpref = (EditTextPreference) findPreference(getString(R.string.settings_history_msgcount_key));
        // Number input limits the keyboard to digits, but the value is still checked by
        // VALIDATOR_COUNT in onPreferenceChange.
        EditText edit = msgpref.getEditText();
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        EditTextPreference grouppref = (EditTextPreference) findPreference(getString(R.string.settings_chat_group_interval_key));
        edit = grouppref.getEditText();
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);

        Preference notificationsPreference = findPreference(getString(R.string.settings_general_notifications_key));
        // Clicking the notifications row opens NotificationSettingsScreen; returning true marks
        // the click as handled.
        notificationsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                Intent intent = new Intent(SettingsTab.this, NotificationSettingsScreen.class);
                startActivity(intent);
                return true;
            }
        });

        // A transparent cache colour hint lets the bg_win window background show through the list
        // while it scrolls.
        getListView().setCacheColorHint(Color.TRANSPARENT);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_win);
    }

    /**
     * Returning false rejects the change and leaves the shown value as it was. Accepted values are
     * stored by preference type and committed, and only then is the key's handler run, because
     * handlers read the committed value back from preferences.
     */
    @Override
    public boolean onPreferenceChange(Preference pref, Object o)
    {
        String key = pref.getKey();
        PrefWrapper data = validateMap.get(key);
        SharedPreferences.Editor edit = preferences.edit();
        if (pref instanceof EditTextPreference)
        {
            String val = o.toString();
            if (data != null)
            {
                PrefValidator validator = data.getValidator();
                // A failed check calls ContextHelper.alert with the entry's error string and
                // returns before anything is written.
                if (validator != null && !validator.validateString(val))
                {
                    ContextHelper.alert(
                            this,
                            getString(R.string.dialog_error),
                            getString(data.getErrorMsgRes()));
                    return false;
                }
            }
            edit.putString(key, val);
        } else if (pref instanceof CheckBoxPreference)
        {
            edit.putBoolean(key, (Boolean) o);
            // Turning use-smileys off greys out and disables the animated-smileys row; turning it
            // on restores both.
            if (pref.getKey().equals(getString(R.string.settings_chat_use_smileys_key)))
            {
                Preference animatedPref = findPreference(getString(R.string.settings_chat_animated_smileys_key));
                Spannable title = new SpannableString(animatedPref.getTitle());
                if ((Boolean) o)
                {
                    title.setSpan(new ForegroundColorSpan(TITLE_COLOR), 0, title.length(), 0);
                    animatedPref.setEnabled(true);
                } else
                {
                    title.setSpan(new ForegroundColorSpan(DISABLED_COLOR), 0, title.length(), 0);
                    animatedPref.setEnabled(false);
                }
                animatedPref.setTitle(title);
            }
        } else if (pref instanceof ListPreference)
        {
            // List values are stored as strings; any preference type other than the three handled
            // here throws a RuntimeException.
            edit.putString(key, o.toString());
        } else
            throw new RuntimeException("Unknown preference");
        edit.commit();
        if (data != null)
        {
            Runnable run = data.getOnOkHandler();
            if (run != null)
                run.run();
        }
        return true;
    }

    private static final PrefValidator VALIDATOR_IP = new PrefValidator()
    {
        @Override
        public boolean validateString(String val)
        {
            return Pattern.matches(REGEXP_IP, val);
        }
    };

    /**
     * Accepts a string that parses as an int of zero or more: "0" and "25" pass, while "-1", "",
     * "abc" and values beyond the int range fail, the last three through NumberFormatException.
     */
    private static final PrefValidator VALIDATOR_COUNT = new PrefValidator()
    {
        @Override
        public boolean validateString(String val)
        {
            boolean valid = false;
            try
            {
                int value = Integer.parseInt(val);
                valid = (value >= 0);
            } catch (NumberFormatException e)
            {
                // not a number: invalid
            }
            return valid;
        }
    };
}
