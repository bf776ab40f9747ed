/*
 * Shows the smileys of the current SmileyManager set in a four-column grid and reports the one the
 * user taps. The tapped smiley's default code goes to the registered listener, and then the dialog
 * closes. onStart builds the adapter, picking animated or static drawables from the chat
 * preference. onWindowFocusChanged starts the animations of the visible cells, and onStop stops
 * them. Grid positions index straight into the current set's flat smiley list, which both the
 * adapter and the click handler read.
 */
package ru.ralnerel.chats;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import ru.ralnerel.R;
import ru.ralnerel.util.SmileyManager;
import ru.ralnerel.util.SmileyManager.Smiley;

public class ChooseSmileyDialog extends Dialog {
	
	private Context myContext = null;
	
	/**
	 * Every call to getView builds a new ImageView and ignores convertView, so no cell inherits
	 * another cell's drawable.
	 */
	private class SmileysGridAdapter extends BaseAdapter
	{
		/**
		 * Fixed at construction: true shows each smiley's animation drawable, false its static
		 * drawable.
		 */
		private boolean animate = true;

		public SmileysGridAdapter(boolean isAnimated) {
			super();
			animate = isAnimated;
		}

		@Override
		public int getCount() {
			// With no current smiley set the grid has no items, so neither getView nor the click
			// handler runs.
			return (SmileyManager.getCurrent() != null) ? SmileyManager.getCurrent().getFlatSmileys().size() : 0;
		}

		@Override
		public Smiley getItem(int position) {
			return (SmileyManager.getCurrent() == null) ? null : SmileyManager.getCurrent().getFlatSmileys().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv = new ImageView(myContext);
			final Smiley s = getItem(position);
			// An animation drawable set here does not play until onWindowFocusChanged starts it.
			if (animate)
				iv.setImageDrawable(s.getAnimationDrawable());
			else
				iv.setImageDrawable(s.getStaticDrawable());
			return iv;
		}
	}

	public ChooseSmileyDialog(Context context) {
		super(context);
		myContext = context;
	}
	
	/**
	 * While this is null, a tap only dismisses the dialog.
	 */
	private OnSmileyChooseListener myListener = null;
	
	public interface OnSmileyChooseListener{
		void onSmileyChoosed(String smileyCode);
	}
	
	public void setOnSmileyChooseListener(OnSmileyChooseListener listener)
	{
		myListener = listener;
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(getClass().getSimpleName(), "onCreate()");
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView adds content.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choose_smileys);
        GridView grid = (GridView) findViewById(R.id.grid_smileys);
        grid.setNumColumns(4);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the same flat list the adapter shows, so tapping the third
				// cell sends the default code of element 2.
				if (myListener != null)
					myListener.onSmileyChoosed(SmileyManager.getCurrent().getFlatSmileys().get(position).getDefaultCode());
				dismiss();
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Log.d(getClass().getSimpleName(), "onWindowFocusChanged()");
		// Only cells that currently have child views are started. The loop stops at the first
		// child whose drawable is not an AnimationDrawable, so in static mode nothing is started.
		if (hasFocus)
		{
			GridView grid = (GridView) findViewById(R.id.grid_smileys);
			for(int i=0; i<grid.getChildCount(); i++)
			{
				ImageView img = (ImageView) grid.getChildAt(i);
				if (!(img.getDrawable() instanceof AnimationDrawable))
					break;
				((AnimationDrawable)img.getDrawable()).start();
			}
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	protected void onStart() {
		super.onStart();
		GridView grid = (GridView) findViewById(R.id.grid_smileys);
		// The preference defaults to true when unset. Because the adapter is rebuilt on every
		// start, a changed setting applies the next time the dialog is shown.
		boolean isAnimate = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(getContext().getString(R.string.settings_chat_animated_smileys_key), true);
		grid.setAdapter(new SmileysGridAdapter(isAnimate));
	}

	@Override
	protected void onStop() {
		// Stops each visible animation and clears its callback, stopping at the first non-animated
		// drawable as onWindowFocusChanged does.
		GridView grid = (GridView) findViewById(R.id.grid_smileys);
		for(int i=0; i<grid.getChildCount(); i++)
		{
			ImageView img = (ImageView) grid.getChildAt(i);
			if (!(img.getDrawable() instanceof AnimationDrawable))
				break;
			((AnimationDrawable)img.getDrawable()).stop();
			((AnimationDrawable)img.getDrawable()).setCallback(null);
			dismiss();
		}
		super.onStop();
	}
}
