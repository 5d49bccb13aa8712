/*
 * Shows the settings screen loaded from R.xml.preferences and turns its clickable items into
 * actions. The three clear items do no clearing here. Each adds a flag extra to the shared
 * returnIntent and sets RESULT_OK, so the activity that launched this screen reads the flags from
 * the result and does the work. The download and gallery items launch other apps through intents
 * and show a toast if that fails. A MediaScannerConnection lifecycle scans the app's base folder
 * and opens the scanned item.
 */
package com.galvevia.browser;

import android.app.DownloadManager;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import java.io.File;

public class Preferences extends PreferenceActivity implements MediaScannerConnection.MediaScannerConnectionClient {

	/**
	 * All clear handlers share this intent, so flags accumulate: clearing history and then cache
	 * returns both clearHistory and clearCache extras in one result.
	 */
	Intent returnIntent;
	public String[] allFiles; // Array for files inside directory
	private String SCAN_PATH; // Contains directory path

	private static final String FILE_TYPE = "image/*"; // Intent Type

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		returnIntent = new Intent();

		File f = new File(FileUtils.EXT_BASE_PATH);
		// File.list returns null when the path is not a readable directory, so allFiles may be
		// null.
		allFiles = f.list();
		SCAN_PATH = f.toString();

		// Clear History
		Preference clearHistory = findPreference("clear_history");
		clearHistory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				returnIntent.putExtra("clearHistory", 1);
				setResult(RESULT_OK, returnIntent);
				Toast.makeText(Preferences.this, "History Cleared", Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		// Clear Cookies
		Preference clearCookies = findPreference("clear_cookies");
		clearCookies.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				returnIntent.putExtra("clearCookies", 1);
				setResult(RESULT_OK, returnIntent);
				Toast.makeText(Preferences.this, "Cookies Cleared", Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		// Clear Cache
		Preference clearCache = findPreference("clear_cache");
		clearCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				returnIntent.putExtra("clearCache", 1);
				setResult(RESULT_OK, returnIntent);
				Toast.makeText(Preferences.this, "Cache Cleared", Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		// Show download manager
		Preference showDownloads = findPreference("show_download_manager");
		showDownloads.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					Intent i = new Intent();
					i.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
					startActivity(i);
				} catch (Exception e) {
					// Reached when no app handles ACTION_VIEW_DOWNLOADS or the launch otherwise
					// throws; the click is still reported as handled.
					Toast.makeText(Preferences.this, "Cannot launch Download Manager", Toast.LENGTH_SHORT).show();
				}

				return true;
			}
		});
		// Show Gallery
		Preference showGallery = findPreference("show_gallery");
		showGallery.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					Intent intent = new Intent();
					intent.setType(FILE_TYPE); // Set intent type. In this case,
												// It will be image
					intent.setAction(Intent.ACTION_VIEW);
					startActivity(Intent.createChooser(intent, "Select Gallery"));
				} catch (Exception e) {
					Toast.makeText(Preferences.this, "Cannot launch Gallery", Toast.LENGTH_SHORT).show();
				}

				return true;
			}
		});
	}

	private MediaScannerConnection conn;

	/**
	 * Disconnecting any earlier connection first keeps only one live. Connecting is asynchronous,
	 * and scanning starts later in onMediaScannerConnected.
	 */
	private void startScan() {
		if (conn != null) {
			conn.disconnect();
		}
		conn = new MediaScannerConnection(this, this);
		conn.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		// Scan the app's base folder
		conn.scanFile(SCAN_PATH, FILE_TYPE);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		try {
			if (uri != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(uri);
				startActivity(intent);
			}

		} finally {
			// This runs even if startActivity throws, so the connection is always released and
			// nulled, and the next startScan starts fresh.
			conn.disconnect();
			conn = null;
		}
	}
}
