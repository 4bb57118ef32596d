/*
 * Handles a dialog button by setting the rate day to -1 and then opening the app's store page with
 * a view intent.
 */
package com.teltario.supernotepro.note;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.teltario.supernotepro.common.AppSettings;

final class MarketLinkListener implements DialogInterface.OnClickListener {
	final NoteActivity activity;

	@Override
	public void onClick(DialogInterface dialoginterface, int i) {
		AppSettings.setRateDay(activity, -1);
		Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.teltario.supernotepro"));
		// If no activity can handle the intent, the exception is swallowed and nothing is shown.
		try {
			activity.startActivity(intent);
		} catch (Exception exception) {
		}
	}

	MarketLinkListener(NoteActivity noteactivity) {
		activity = noteactivity;
	}
}
