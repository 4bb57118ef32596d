/*
 * Fills the account section of the settings screen. isActive stops the sync manager's thread when
 * a sync service is present, and returns true, after resetting the note roots, only if that
 * service is connected. setActive(true) then writes the user name, account level and link-account
 * preferences from the static SyncState fields; setActive(false) changes nothing.
 */
package com.teltario.supernotepro.setting;

import android.preference.Preference;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.sync.SyncManager2;
import com.teltario.supernotepro.sync.SyncState;
import com.teltario.supernotepro.ui.ActiveToggle;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

final class AccountInfoCallback implements ActiveToggle {
	final Settings settings;

	AccountInfoCallback(Settings settings) {
		this.settings = settings;
	}

	@Override
	public final boolean isActive() {
		SyncManager2 syncManager = settings.syncManager;
		// With no service object the section is inactive and the sync thread is not stopped.
		if (syncManager.service != null) {
			syncManager.stopThread();
			if (syncManager.service.isConnected()) {
				NoteStore.getInstance().resetRoots();
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void setActive(boolean isActive) {
		if (isActive) {
			// user name
			Preference userNamePref = settings.findPreference("userName");
			// The account counts as linked when either a user token or a server URL is present.
			if (SyncState.userToken != null || SyncState.serverUrl != null) {
				userNamePref.setSummary(SyncState.accountId);
				userNamePref.setEnabled(true);
			} else {
				userNamePref.setSummary(R.string.set_not_linked);
				userNamePref.setEnabled(false);
			}
			// account level
			Preference accountLevelPref = settings.findPreference("accountLevel");
			// The free-account text is the default; it is replaced only for a linked account for
			// which shouldSync holds at the current time and retryCount is non-zero.
			boolean free = true;
			if (SyncState.userToken != null || SyncState.serverUrl != null) {
				if (SyncState.shouldSync(System.currentTimeMillis())) {
					if(SyncState.retryCount != 0) {
						free = false;
					}
				}
			}
			if(free) {
				// The page limit goes into the %d placeholder of the free-account text.
				accountLevelPref.setSummary(settings.getString(R.string.account_summary_free).replace("%d", "" + AppSettings.pageLimit));
			} else {
				SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
				// Dates are formatted in GMT, so expireTime shows the same calendar day whatever
				// the device's time zone.
				dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
				NumberFormat numberFormat = NumberFormat.getInstance();
				// The number always shows exactly one decimal and no grouping, so 3 formats as
				// "3.0".
				numberFormat.setGroupingUsed(false);
				numberFormat.setMaximumFractionDigits(1);
				numberFormat.setMinimumFractionDigits(1);
				// Locked accounts get the corporate text, which has no expiry date; %2 is
				// retryCount divided by 1024 in whole numbers, so 5000 gives 4.
				if (SyncState.locked)
			          accountLevelPref.setSummary(settings.getString(R.string.account_summary_corp).replace("%2", SyncState.retryCount / 1024 + "").replace("%1", numberFormat.format((SyncState.retryCount - SyncState.pendingCount) / 100.0F / SyncState.retryCount)));
		        else
		          accountLevelPref.setSummary(settings.getString(R.string.account_summary).replace("%2", SyncState.retryCount / 1024 + "").replace("%3", dateFormat.format(new Date(SyncState.expireTime))).replace("%1", numberFormat.format((SyncState.retryCount - SyncState.pendingCount) / 100.0F / SyncState.retryCount)));
			}

			// link account
			Preference linkPref = settings.findPreference("linkAccount");
			// The link preference switches between unlink and link wording on the same linked test
			// used above.
			if (SyncState.userToken != null || SyncState.serverUrl != null) {
				linkPref.setTitle(R.string.unlink_account);
				linkPref.setSummary(R.string.unlink_account_summary);
			} else {
				linkPref.setTitle(R.string.link_account);
				linkPref.setSummary(R.string.link_account_summary);
			}
		}
	}
}
