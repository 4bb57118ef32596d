/*
 * Parses a typed stop time, clamps it, stores it through AppSettings.setStopTime and shows the
 * stored value in the preference summary; validate returns 0 for every input.
 */
package com.teltario.supernotepro.setting;

import android.preference.Preference;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.ui.InputValidator;

final class StopTimeInputListener implements InputValidator {
	private final Preference summaryPreference;
	final Settings settings;

	StopTimeInputListener(Settings settings, Preference preference) {
		this.settings = settings;
		this.summaryPreference = preference;
	}

	@Override
	public final int validate(String input) {
		// Surrounding spaces are dropped, so " 250 " parses as 250.
		String text = input.trim();
		int stopTime = 0;
		try {
			stopTime = Integer.parseInt(text);
		} catch (Exception e) {
		}

		// Unparsable input leaves stopTime at 0, which becomes 100. Values are clamped to
		// 100..3000, so "5000" stores 3000.
		if (stopTime < 100) {
			stopTime = 100;
		} else if (stopTime > 3000) {
			stopTime = 3000;
		}

		AppSettings.setStopTime(stopTime);
		// The clamped value, not the typed text, replaces %d in the summary.
		this.summaryPreference.setSummary(this.settings.getString(R.string.set_stoptime_info).replace("%d", "" + stopTime));
		return 0;
	}
}
