/*
 * Hosts the search results fragment for one account, named by the handle passed in
 * EXTRA_ACCOUNT_HANDLE, and titles the screen with that account's displayed name. A missing handle
 * reads as 0 and closes the screen at once. When the screen finishes, the stored results for that
 * account are cleared.
 */
package ru.ralnerel.reborn.ui.activities;

import android.os.Bundle;
import android.widget.TextView;

import ru.ralnerel.R;
import ru.ralnerel.reborn.QipRebornApplication;
import ru.ralnerel.reborn.data.AccountInfo;
import ru.ralnerel.reborn.ui.BaseQipActivity;
import ru.ralnerel.reborn.ui.fragments.search.SearchResultsFragment;
import ru.ralnerel.reborn.util.DebugHelper;

/**
 * This class is a window which contains the search results fragment
 * for a single account.
 *
 */
public class SearchResultsScreen extends BaseQipActivity
{
	public static final String EXTRA_ACCOUNT_HANDLE = SearchResultsScreen.class.getCanonicalName() + ".EXTRA_ACCOUNT_HANDLE";
	
	private int accountHandle = 0;
	private TextView accountTitle = null;
	
	@Override
	protected void onCreate(Bundle saved)
	{
		super.onCreate(saved);
		
		accountHandle = getIntent().getIntExtra(EXTRA_ACCOUNT_HANDLE, 0);
		
		if(0 == accountHandle)
		{
			this.finish();
		}
		else
		{
			setContentView(R.layout.search_results_activity);
		
			accountTitle = (TextView)findViewById(R.id.text_account);
			
			AccountInfo info = QipRebornApplication.getContacts().
				getAccountInfo(accountHandle, false);
			
			// An unknown handle leaves the title as the layout set it, but the results are still
			// shown.
			if(null != info)
			{
				accountTitle.setText(info.getDisplayedName());
			}
			
			// A recreated screen gets its results fragment back from the saved state.
			if(null == saved)
			{
				getSupportFragmentManager().beginTransaction().
					add(R.id.fragment_search_results, SearchResultsFragment.newInstance(accountHandle)).
					commit();
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Results are cleared only when the screen is finishing, so they survive recreation such
		// as a rotation.
		if(this.isFinishing())
		{
			DebugHelper.d("SearchScreen", "Cleaning results on finish");
			QipRebornApplication.getInstance().getSearchResultsManager().clearResults(accountHandle);
		}
	}
}
