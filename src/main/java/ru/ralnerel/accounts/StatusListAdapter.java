/*
 * Shows each Status as a one-line list item. ArrayAdapter inflates or reuses the row, then getView
 * replaces its text with ContactListAdapter's status string and puts the matching icon on the
 * left.
 */
package ru.ralnerel.accounts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ru.ralnerel.R;
import ru.ralnerel.contacts.ContactListAdapter;
import ru.ralnerel.im.model.Status;

/**
 * Statuses to choose from, each with its name and icon.
 */
public class StatusListAdapter extends ArrayAdapter<Status> {

	public StatusListAdapter(Context context, Status[] statuses) {
		super(context, android.R.layout.simple_list_item_1, android.R.id.text1, statuses);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base class has already set text1 from toString; that text is overwritten below.
		View v = super.getView(position, convertView, parent);
		Status status = getItem(position);
		TextView tv = (TextView) v.findViewById(android.R.id.text1);
		tv.setText(ContactListAdapter.getStatusString(status));
		// Only the left drawable is set; the zeros leave the top, right and bottom empty.
		tv.setCompoundDrawablesWithIntrinsicBounds(getIcon(status), 0, 0, 0);
		tv.setCompoundDrawablePadding(5);
		return v;
	}

	private static int getIcon(Status status) {
		switch (status) {
		case FREE_FOR_CHAT:
			return R.drawable.ic_st_freeforchat;
		case OCCUPIED:
			return R.drawable.ic_st_occupied;
		case DO_NOT_DISTURB:
			return R.drawable.ic_st_dnd;
		case AWAY:
			return R.drawable.ic_st_away;
		case NOT_AVAILABLE:
			return R.drawable.ic_st_na;
		case INVISIBLE:
			return R.drawable.icon_global_invisible;
		case OFFLINE:
			return R.drawable.icon_global_offline;
		// ONLINE is the only status without its own case, so it takes this default icon.
		default:
			return R.drawable.icon_global_online;
		}
	}
}
