/*
 * Each appLaunched call counts the launch in a private preferences file and keeps the first launch
 * time, then shows the rating dialog in test mode, or once the launch count, days since first
 * launch and days since the last rate-later click all reach their resource values; rate and cancel
 * set a flag that stops this outside test mode.
 */
package com.sbstrm.appirater;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import fr.daldetro.agenda2.R;

/**
 * Stand-in for the Appirater rating prompt (com.sbstrm.appirater), which no registry serves.
 * It counts launches and the days since the first one in its own preferences file and, when due
 * (or in test mode), asks the user to rate the app with the R.layout.appirater dialog.
 */
public class Appirater {

	private static final String PREF_LAUNCHES = "launches";
	private static final String PREF_FIRST_LAUNCH = "firstLaunch";
	private static final String PREF_REMINDER = "reminder";
	private static final String PREF_NEVER_ASK = "neverAsk";

	private static final long DAY = 24L * 60 * 60 * 1000;

	public static void appLaunched(Context context) {
		Resources res = context.getResources();
		boolean testMode = res.getBoolean(R.bool.appirator_test_mode);
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".appirater", Context.MODE_PRIVATE);
		if (!testMode && prefs.getBoolean(PREF_NEVER_ASK, false)) {
			return;
		}

		long now = System.currentTimeMillis();
		long launches = prefs.getLong(PREF_LAUNCHES, 0) + 1;
		long firstLaunch = prefs.getLong(PREF_FIRST_LAUNCH, now);
		long reminder = prefs.getLong(PREF_REMINDER, 0);
		prefs.edit().putLong(PREF_LAUNCHES, launches).putLong(PREF_FIRST_LAUNCH, firstLaunch).apply();

		boolean due = launches >= res.getInteger(R.integer.appirator_launches_until_prompt)
				&& now >= firstLaunch + res.getInteger(R.integer.appirator_days_until_prompt) * DAY
				&& now >= reminder + res.getInteger(R.integer.appirator_days_before_reminding) * DAY;
		if (testMode || due) {
			showRateDialog(context, prefs);
		}
	}

	private static void showRateDialog(final Context context, final SharedPreferences prefs) {
		String appTitle = context.getString(R.string.appirator_app_title);
		final Dialog dialog = new Dialog(context);
		dialog.setTitle(String.format(context.getString(R.string.rate_title), appTitle));
		dialog.setContentView(R.layout.appirater);

		TextView message = (TextView) dialog.findViewById(R.id.message);
		message.setText(String.format(context.getString(R.string.rate_message), appTitle));

		Button rate = (Button) dialog.findViewById(R.id.rate);
		rate.setText(String.format(context.getString(R.string.rate), appTitle));
		rate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = String.format(context.getString(R.string.appirator_market_url), context.getPackageName());
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				prefs.edit().putBoolean(PREF_NEVER_ASK, true).apply();
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.rateLater).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks again appirator_days_before_reminding days from now.
				prefs.edit().putLong(PREF_REMINDER, System.currentTimeMillis()).apply();
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs.edit().putBoolean(PREF_NEVER_ASK, true).apply();
				dialog.dismiss();
			}
		});

		dialog.show();
	}
}
