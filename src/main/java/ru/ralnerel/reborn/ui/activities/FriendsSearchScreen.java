/*
 * Shows the friends search layout with no further logic, extending plain Activity instead of
 * BaseQipActivity.
 */
package ru.ralnerel.reborn.ui.activities;

import android.app.Activity;
import android.os.Bundle;

import ru.ralnerel.R;

public class FriendsSearchScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rb_friends_search_window);
	}

}
