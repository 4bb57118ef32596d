package com.teltario.supernotepro.setting;

import android.preference.Preference;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.ui.InputValidator;

final class StopTimeInputListener implements InputValidator {
	private final Preference summaryPreference;
	final Settings settings;

	StopTimeInputListener(Settings paramSettings, Preference paramPreference) {
		this.settings = paramSettings;
		this.summaryPreference = paramPreference;
	}

	@Override
	public final int validate(String paramString) {
		String i = paramString.trim();
		int j = 0;
		try {
			j = Integer.parseInt(i);
		} catch (Exception localException) {
		}

		// Unparsable input leaves j at 0, which becomes 100. Values are clamped to 100..3000, so
		// "5000" stores 3000.
		if (j < 100) {
			j = 100;
		} else if (j > 3000) {
			j = 3000;
		}

		AppSettings.setPageCount(j);
		this.summaryPreference.setSummary(this.settings.getString(R.string.set_stoptime_info).replace("%d", "" + j));
		// Always returns 0, because any input is accepted after clamping.
		return 0;
	}
}
