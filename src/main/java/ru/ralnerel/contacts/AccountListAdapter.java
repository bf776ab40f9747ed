/*
 * Fills a spinner with the AccountManager's accounts and adds each account's protocol icon to the
 * drop-down rows.
 */
package ru.ralnerel.contacts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ru.ralnerel.accounts.ProtocolListAdapter;
import ru.ralnerel.im.Protocol;
import ru.ralnerel.im.services.Account;
import ru.ralnerel.im.services.AccountManager;

/**
 * The adapter for displaying accounts in a drop-down list, with protocol
 * icons.
 */
public class AccountListAdapter extends ArrayAdapter<Account<?, ?, ?>> {

	public AccountListAdapter(Context context, AccountManager im,
			boolean onlyOnline) {
		// Each row shows the account's toString() in android.R.id.text1.
		super(context, android.R.layout.simple_spinner_item,
				android.R.id.text1, im.getAvailableAccounts(onlyOnline));
	}

	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {
		// Only drop-down rows get the icon; the closed spinner keeps the plain text row because
		// getView is not overridden.
		View v = super.getDropDownView(position, convertView, parent);
		Protocol p = getItem(position).getConfig().getProtocol();
		ProtocolListAdapter.setProtocolIcon(p, v);
		return v;
	}

}
