package com.dratelio.suividata.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.dratelio.suividata.R;

/**
 * Shows the list of changes once for each new version name: the version seen last is kept in the
 * preferences and replaced by the current one.
 */
public class ChangeLog {
	private static final String VERSION_KEY = "changelog_version";

	private final Activity activity;
	private final String lastVersion;
	private String thisVersion = "";

	public ChangeLog(Activity activity) {
		this.activity = activity;
		SharedPreferences settings = activity.getSharedPreferences("PreferencesSuiviForfait", 0);
		lastVersion = settings.getString(VERSION_KEY, "");
		try {
			thisVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			thisVersion = "?";
		}
		settings.edit().putString(VERSION_KEY, thisVersion).commit();
	}

	public boolean firstRun() {
		return !lastVersion.equals(thisVersion);
	}

	public AlertDialog getLogDialog() {
		return new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.app_name) + " " + thisVersion)
				.setMessage(R.string.changelog)
				.setPositiveButton(R.string.ok, null)
				.create();
	}
}
