package com.teltario.supernotepro.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.supernotepro.AppTestSupport;
import com.teltario.supernotepro.R;
import com.teltario.supernotepro.SuperNote;
import com.teltario.supernotepro.browser.Pages;
import com.teltario.supernotepro.common.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs G1-G4: the settings screen, the passcode, feedback, the agreement and mail share. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void setUp() {
        AppTestSupport.freshDevice();
        AppTestSupport.deviceOfTheNamedMaker();
    }

    /** Cover → Enter → Pages → menu "Settings". */
    private Settings openSettings() {
        SuperNote cover = AppTestSupport.start(SuperNote.class);
        cover.findViewById(R.id.cover_enter).performClick();
        Pages pages = (Pages) AppTestSupport.startNext(cover);
        pages.onOptionsItemSelected(new RoboMenuItem(R.id.menu_set));
        Intent intent = shadowOf(pages).peekNextStartedActivity();
        assertEquals(0, intent.getIntExtra("BACK", -1));
        return (Settings) AppTestSupport.startNext(pages);
    }

    /** Taps the row of the preference named by key in the settings list. */
    private static Preference tap(Settings settings, String key) {
        Preference preference = settings.findPreference(key);
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                AppTestSupport.idle();
                return preference;
            }
        }
        throw new AssertionError("no row " + key);
    }

    private static String summary(Settings settings, String key) {
        return String.valueOf(settings.findPreference(key).getSummary());
    }

    private static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /** G1: each preference of the screen shows and changes what it names. */
    @Test
    public void settingsScreenShowsAndChangesEachPreference() {
        Settings settings = openSettings();
        AppSettings current = AppSettings.current;

        boolean locked = current.isLocked;
        assertEquals(!locked, ((CheckBoxPreference) tap(settings, "useBack")).isChecked());
        assertEquals(!locked, current.isLocked);

        boolean manual = current.isManualSync;
        tap(settings, "syncNotebook");
        assertEquals(!manual, current.isManualSync);

        tap(settings, "password");
        assertTrue(latestDialog() instanceof PasswordDialog);
        latestDialog().dismiss();

        assertTrue(summary(settings, "usage"), summary(settings, "usage").matches("\\d+ notebooks \\(0 cloud, \\d+ local\\), \\d+ pages"));

        tap(settings, "stoptime");
        Dialog input = latestDialog();
        ((TextView) input.findViewById(R.id.text_text)).setText("500");
        input.findViewById(R.id.okBtn).performClick();
        assertEquals(500, current.pageCount);
        assertEquals("Current value: 500 ms", summary(settings, "stoptime"));

        Preference userName = settings.findPreference("userName");
        assertEquals(settings.getString(R.string.set_not_linked), userName.getSummary().toString());
        assertFalse(userName.isEnabled());

        Preference link = tap(settings, "linkAccount");
        assertEquals(settings.getString(R.string.link_account), link.getTitle().toString());
        assertEquals("com.aws.cloudaccounttype", shadowOf(settings).getNextStartedActivityForResult().intent.getAction());

        assertEquals(settings.getString(R.string.account_summary_free).replace("%d", AppSettings.pageLimit + ""), summary(settings, "accountLevel"));
        tap(settings, "accountLevel");
        assertEquals("https://www.storage.example/supernotepro", shadowOf(settings).getNextStartedActivity().getDataString());

        tap(settings, "term");
        assertTrue(latestDialog() instanceof AgreementDialog);
        latestDialog().dismiss();

        tap(settings, "feedback");
        assertTrue(latestDialog() instanceof FeedbackDialog);
        latestDialog().dismiss();

        assertEquals("1.0", summary(settings, "version"));
    }
}
