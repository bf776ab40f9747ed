/*
 * Tab content activity that registers with its MainActivity parent for service connection on
 * create and for disconnection on destroy. It counts as active only while it is the parent's
 * current tab activity.
 */
package ru.ralnerel;

import android.os.Bundle;

public abstract class QipTabActivity extends QipActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((MainActivity) getParent()).connect(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((MainActivity) getParent()).disconnect(this);
	}
	
	@Override
	protected boolean isActive() {
		if (!super.isActive()) {
			return false;
		}
		
		MainActivity m = (MainActivity) getParent();
		return m.getCurrentActivity() == this;
	}
}
