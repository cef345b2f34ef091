/*
 * Shows the about layout and fills the version field with the installed package's version name; if
 * the package can't be found, the field keeps the layout's text.
 */
package com.melsavio.voicerecorder.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.melsavio.voicerecorder.R;

/** The about screen: the app's name and version. */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);
		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.about_version)).setText(version);
		} catch (PackageManager.NameNotFoundException ignored) {
		}
	}
}
