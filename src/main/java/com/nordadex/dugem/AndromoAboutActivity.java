package com.nordadex.dugem;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

	protected Toolbar toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setStatusBarColor exists only from API 21, and it has no effect unless
		// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ThemeUtils.getThemeColor(this, R.attr.colorPrimaryDark));
		}

		setContentView(R.layout.about_layout);

		toolbar = (Toolbar) findViewById(R.id.toolbar);

		// Without a toolbar in the layout, the error is only logged, and the action bar setup
		// below runs only if getSupportActionBar() still returns one.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		} else {
			Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.show();
			// Pressing this arrow reaches onOptionsItemSelected as android.R.id.home.
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			// The app name is passed as the format argument of about_dialog_title.
			actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
		}

		// Show app version
		TextView appVersion = (TextView) findViewById(R.id.app_version);
		if (appVersion != null) {
			// Html.fromHtml renders any markup in the formatted string, such as the bold tag given
			// for the developer line below.
			appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppUtils.getAppVersion(this))));
		}

		TextView developedBy = (TextView) findViewById(R.id.app_developer);
		if (developedBy != null) {
			developedBy.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Developer</b>")));
			developedBy.setVisibility(View.VISIBLE);
		}

		TextView buildVersion = (TextView) findViewById(R.id.build_version);
		if (buildVersion != null) {
			buildVersion.setText(getString(R.string.about_dialog_build_version, "5.3.20/2.0"));
		}

		TextView copyright = (TextView) findViewById(R.id.copyright);
		if (copyright != null) {
			copyright.setText(getString(R.string.about_dialog_copyright, "2020"));
		}

		View analyticsNotice = findViewById(R.id.analytics_notice);
		if (analyticsNotice != null) {
			// GONE rather than INVISIBLE, so a hidden notice takes no space in the layout.
			analyticsNotice.setVisibility(Analytics.isEnabled() ? View.VISIBLE : View.GONE);
		}

		View aboutDivider = findViewById(R.id.about_separator);
		if (aboutDivider != null) {
			aboutDivider.setVisibility(View.VISIBLE);
		}

		View aboutAndromo = findViewById(R.id.about_andromo);
		if (aboutAndromo != null) {
			aboutAndromo.setVisibility(View.GONE);
		}

		View andromoLogo = findViewById(R.id.andromo_logo);
		if (andromoLogo != null) {
			andromoLogo.setVisibility(View.GONE);
		}

		View andromoBanner = findViewById(R.id.andromo_banner);
		if (andromoBanner != null) {
			andromoBanner.setVisibility(View.GONE);
		}

		TextView customText = (TextView) findViewById(R.id.custom_text);
		if (customText != null) {
			customText.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes this activity rather than navigating to a parent, and the item is still
		// passed to super, whose result is returned.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		new StringBuilder("About ").append(getString(R.string.app_name));
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
