/*
 * Shows ImGroup names. The constructor flag picks the spinner item layout or the plain list
 * layout, and both the closed view and the drop-down rows pass through setName.
 */
package ru.ralnerel.contacts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ru.ralnerel.im.services.ImGroup;

/**
 * Groups by name, for a spinner or for a plain list.
 */
public class GroupListAdapter extends ArrayAdapter<ImGroup> {

	public GroupListAdapter(Context context, List<ImGroup> groups, boolean spinnerMode) {
		super(context, spinnerMode ? android.R.layout.simple_spinner_item : android.R.layout.simple_list_item_1,
				android.R.id.text1, groups);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return setName(position, super.getView(position, convertView, parent));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return setName(position, super.getDropDownView(position, convertView, parent));
	}

	/**
	 * Replaces the text that ArrayAdapter set from toString with the group's name.
	 */
	private View setName(int position, View v) {
		((TextView) v.findViewById(android.R.id.text1)).setText(getItem(position).getName());
		return v;
	}
}
