/*
 * Shows the about screen. It renders the HTML description in a scrolling text view, fills in the
 * installed version name, starts a fade-in on the content area and a translate animation on the
 * close button, and finishes when that button is clicked.
 */
package ru.ralnerel.reborn.ui.activities;

import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import ru.ralnerel.R;
import ru.ralnerel.reborn.ui.BaseQipActivity;

public class AboutScreen extends BaseQipActivity {

	private TextView qipDescription = null;
	private TextView qipVersion = null;
	private View animatedArea = null;
	private View animatedButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets a 32-bit RGBA window format before the layout is inflated.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.rb_about_layout);

		qipDescription = (TextView) findViewById(R.id.text_about_qip);
		qipVersion = (TextView) findViewById(R.id.text_app_version);
		animatedArea = findViewById(R.id.layout_animated_area);
		animatedButton = findViewById(R.id.button_close);

		qipDescription.setText(Html.fromHtml(getString(R.string.rb_application_description)));
		qipDescription.setMovementMethod(new ScrollingMovementMethod());
		// The version string resource is formatted with the version name as its argument.
		qipVersion.setText(getString(R.string.rb_application_version, extractQipVersion()));
		
		animatedArea.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rb_about_fade_in));
		animatedButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rb_about_translate));
		
		animatedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeAbout(v);
			}
		});
	}

	/**
	 * Reads versionName of this app's own package. If the lookup throws NameNotFoundException, the
	 * "(undefined)" text is kept.
	 */
	private String extractQipVersion() {
		String version = "(undefined)";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return version;
	}

	/**
	 * Ends the activity. It takes the clicked view so the button listener can pass it straight
	 * through.
	 */
	public void closeAbout(View v) {
		finish();
	}
}
