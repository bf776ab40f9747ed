package ru.ralnerel.reborn.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.ralnerel.R;
import ru.ralnerel.reborn.QipRebornApplication;
import ru.ralnerel.reborn.data.Contact;
import ru.ralnerel.reborn.ui.BaseQipActivity;
import ru.ralnerel.reborn.ui.adapters.SearchContactsAdapter;
import ru.ralnerel.reborn.util.DebugHelper;

public class CLSearchResultActivity extends BaseQipActivity implements LoaderManager.LoaderCallbacks<List<Contact>> {
	/**
	 * Prefixed with the class's canonical name so the key is distinct from other extras.
	 */
	public static final String EXTRA_SEARCH_STRING = CLSearchResultActivity.class.getCanonicalName() + ".EXTRA_SEARCH_STRING";

	private EditText editSearch = null;
	private ListView listResults = null;
	private ChangesReceiver changesReceiver = new ChangesReceiver();
	
	@Override
	protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		setContentView(R.layout.cl_search_results_activity);
		
		editSearch = (EditText) findViewById(R.id.edit_search);
		listResults = (ListView) findViewById(R.id.list_results);
		
		String search = getIntent().getStringExtra(EXTRA_SEARCH_STRING);

		// The preset query is set before the watcher is attached, so it does not trigger a search
		// by itself.
		if (! TextUtils.isEmpty(search))
			editSearch.setText(search);
		
		editSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				performSearch();
			}
		});
		
		listResults.setCacheColorHint(Color.WHITE);
		listResults.setSelector(R.drawable.rb_list_selector_states);
		listResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> list, View item, int position, long id) {
				Intent openChat = new Intent(CLSearchResultActivity.this, MainScreen.class);
				openChat.setAction("QipSearchProvider.ACTION_OPEN_CHAT");
				openChat.setData(Uri.parse("qip://open_chat/" + Integer.toString((int) id)));
				startActivity(openChat);
				finish();
			}
		});
			
		// Runs the first search for the preset query, or an empty one.
		performSearch();
	}
	
	private void performSearch() {
		Bundle args = new Bundle();
		args.putString(ResultsLoader.ARG_SEARCH_STRING, editSearch.getText().toString());
		// restartLoader replaces any earlier loader 0, so results from an older query are not
		// delivered after a newer one starts.
		getSupportLoaderManager().restartLoader(0, args, this).startLoading();
	}
	
	@Override
	public Loader<List<Contact>> onCreateLoader(int id, Bundle args) {
		String search = args.getString(ResultsLoader.ARG_SEARCH_STRING);
		
		DebugHelper.d(getClass().getSimpleName(), "Creating loader for " + search);
		
		// Takes the application context, so the loader keeps no reference to this activity.
		return new ResultsLoader(getApplicationContext(), search);
	}
	
	@Override
	public void onLoadFinished(Loader<List<Contact>> loader, List<Contact> result) {
		DebugHelper.d(getClass().getSimpleName(), "Results: " + Integer.toString(result.size()) + " items");
		
		// Each result gets a fresh adapter rather than updating the current one.
		listResults.setAdapter(new SearchContactsAdapter(result));
	}
	
	@Override
	public void onLoaderReset(Loader<List<Contact>> loader) {
		DebugHelper.d(getClass().getSimpleName(), "Resetting loader");
		
		// Shows an empty list so stale contacts from the reset loader disappear.
		listResults.setAdapter(new SearchContactsAdapter(new ArrayList<Contact>()));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver();
	}
	
	/**
	 * Static, so the background work holds no reference to the activity.
	 */
	private static class ResultsLoader extends AsyncTaskLoader<List<Contact>> {
		public static final String ARG_SEARCH_STRING = "search_string";
		
		private String search;
		
		public ResultsLoader(Context context, String search) {
			super(context);
			this.search = search;
		}
		
		@Override
		public List<Contact> loadInBackground() {
			DebugHelper.d(getClass().getSimpleName(), "Searching for " + search);
			return QipRebornApplication.getContacts().searchContacts(search, 1024);
		}
		
		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			// Nothing is cached, so every start forces a new background search, and stopping
			// cancels one in progress.
			forceLoad();
		}
		
		@Override
		protected void onStopLoading() {
			super.onStopLoading();
			cancelLoad();
		}
	}

	/**
	 * Called from onResume and undone in onPause, so list changes only re-run the search while the
	 * screen is in the foreground.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("ru.ralnerel.reborn.QipRebornApplication.ACTION_CONTACTS_LIST_CHANGED");
		
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.registerReceiver(changesReceiver, filter);
	}

	private void unregisterReceiver() {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.unregisterReceiver(changesReceiver);
	}
	
	private class ChangesReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			performSearch();
		}
	}
}
