/*
 * Robolectric tests that drive the settings screen the way a user would. Each test opens Settings
 * from Pages through the options menu, taps rows by finding the preference in the list adapter,
 * and fills in and clicks the dialog that the tap opened. Results are read back from the shared
 * AppSettings.current object, preference summaries, the latest toast and the intents the activity
 * started. setUp resets device state before every test. The feedback test points the HTTP proxy
 * system properties at a local FeedbackServer and clears them again in a finally block.
 */
package com.teltario.supernotepro.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.supernotepro.AppTestSupport;
import com.teltario.supernotepro.R;
import com.teltario.supernotepro.browser.Pages;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.ui.ConfirmDialog;

import feedback.FeedbackServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs G1-G4: the settings screen, the passcode, feedback, the agreement and mail share. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Runs before every test, so each one starts from freshDevice followed by
     * deviceOfTheNamedMaker and never sees another test's notes, passcode or settings.
     */
    @Before
    public void setUp() {
        AppTestSupport.freshDevice();
        AppTestSupport.deviceOfTheNamedMaker();
    }

    /** Cover → Enter → Pages → menu "Settings". */
    private Settings openSettings() {
        Pages pages = AppTestSupport.enterPages();
        pages.onOptionsItemSelected(new RoboMenuItem(R.id.menu_set));
        Intent intent = shadowOf(pages).peekNextStartedActivity();
        // Pages must put BACK = 0 on the Settings intent; the default -1 in getIntExtra would show
        // that the extra was missing.
        assertEquals(0, intent.getIntExtra("BACK", -1));
        // startNext builds the activity from the intent Pages queued; the cast fails the test if
        // anything other than Settings was started.
        return (Settings) AppTestSupport.startNext(pages);
    }

    /** Taps the row of the preference named by key in the settings list. */
    private static Preference tap(Settings settings, String key) {
        // Tapping needs a real row click, so the preference's position is found by comparing each
        // adapter item with it by identity, and the click is performed on a view built for that
        // position.
        Preference preference = settings.findPreference(key);
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                // Runs the work posted by the click, such as showing a dialog, before the caller
                // inspects the result.
                AppTestSupport.idle();
                return preference;
            }
        }
        // Reached when no adapter row holds the preference, so a wrong key fails with its name
        // rather than silently doing nothing.
        throw new AssertionError("no row " + key);
    }

    private static String summary(Settings settings, String key) {
        // String.valueOf turns a null summary into the text "null", so a comparison fails with a
        // readable message instead of throwing.
        return String.valueOf(settings.findPreference(key).getSummary());
    }

    private static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A tap that opened no dialog fails here rather than as a NullPointerException in the
        // caller.
        assertNotNull(dialog);
        return dialog;
    }

    /** G1: each preference of the screen shows and changes what it names. */
    @Test
    public void settingsScreenShowsAndChangesEachPreference() {
        Settings settings = openSettings();
        // A reference, not a copy: the assertions below see the changes that the taps make through
        // this same object.
        AppSettings current = AppSettings.current;

        // useBack (isLocked) makes a leftward handwriting stroke delete the character before the cursor.
        assertEquals("Swipe left to delete while handwriting", settings.findPreference("useBack").getTitle().toString());
        boolean locked = current.isLocked;
        // The tap must flip both the checkbox and the stored field; for example, if isLocked
        // starts false, the box becomes checked and isLocked becomes true.
        assertEquals(!locked, ((CheckBoxPreference) tap(settings, "useBack")).isChecked());
        assertEquals(!locked, current.isLocked);

        boolean manual = current.isManualSync;
        // Only the stored flag is checked for this row; the test does not cast it to a checkbox.
        tap(settings, "syncNotebook");
        assertEquals(!manual, current.isManualSync);

        tap(settings, "password");
        assertTrue(latestDialog() instanceof PasswordDialog);
        // Dismissed so that the next tap opens a fresh dialog and latestDialog returns that one.
        latestDialog().dismiss();

        // No account is linked yet, so the cloud count must be 0. The summary itself is the
        // assertion message, which shows the real text on a mismatch.
        assertTrue(summary(settings, "usage"), summary(settings, "usage").matches("\\d+ notebooks \\(0 cloud, \\d+ local\\), \\d+ pages"));

        tap(settings, "stoptime");
        Dialog input = latestDialog();
        ((TextView) input.findViewById(R.id.text_text)).setText("500");
        // 500 lies inside the accepted range, so it is stored unchanged, and the summary updates
        // at once without reopening the screen.
        input.findViewById(R.id.okBtn).performClick();
        assertEquals(500, current.stopTime);
        assertEquals("Current value: 500 ms", summary(settings, "stoptime"));

        Preference userName = settings.findPreference("userName");
        assertEquals(settings.getString(R.string.set_not_linked), userName.getSummary().toString());
        // Without a linked account, the user-name row shows set_not_linked and cannot be tapped.
        assertFalse(userName.isEnabled());

        Preference link = tap(settings, "linkAccount");
        assertEquals(settings.getString(R.string.link_account), link.getTitle().toString());
        // Linking starts an activity for a result; this test checks only the action of its intent
        // and never answers it.
        assertEquals("com.aws.cloudaccounttype", shadowOf(settings).getNextStartedActivityForResult().intent.getAction());

        // A free account's summary gives the pages still free to add this month.
        assertEquals("Free account: " + AppSettings.pageLimit + " pages left to add this month", summary(settings, "accountLevel"));
        tap(settings, "accountLevel");
        // The account-level row starts a view intent; only its data string is compared.
        assertEquals("https://www.storage.example/supernotepro", shadowOf(settings).getNextStartedActivity().getDataString());

        tap(settings, "term");
        assertTrue(latestDialog() instanceof AgreementDialog);
        latestDialog().dismiss();

        tap(settings, "feedback");
        assertTrue(latestDialog() instanceof FeedbackDialog);
        latestDialog().dismiss();

        // The version summary must read 1.0 exactly.
        assertEquals("1.0", summary(settings, "version"));

        // The home button must start Pages explicitly, which the test sees as a started activity.
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Pages.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /** Taps "password" and fills PasswordDialog's fields, then presses OK. */
    private static PasswordDialog enterPasscode(Settings settings, String old, String password, String confirm) {
        tap(settings, "password");
        PasswordDialog dialog = (PasswordDialog) latestDialog();
        ((TextView) dialog.findViewById(R.id.oldPassword)).setText(old);
        ((TextView) dialog.findViewById(R.id.password)).setText(password);
        ((TextView) dialog.findViewById(R.id.password2)).setText(confirm);
        dialog.findViewById(R.id.okBtn).performClick();
        // The dialog is returned so callers can check isShowing: it stays open when the input is
        // refused and closes when it is accepted.
        return dialog;
    }

    /** G2 and G4 mail share: set a passcode and mail it, change it, clear it with "0000" (notebooks unlocked). */
    @Test
    public void passcodeIsSetChangedAndClearedWithMailShare() throws Exception {
        Settings settings = openSettings();
        // No passcode exists yet, so the old-passcode field is left empty.
        enterPasscode(settings, "", "1234", "1234");
        assertEquals("1234", AppSettings.current.passcode);
        Dialog mail = latestDialog();
        // A successful set is followed by a ConfirmDialog offering to mail the new passcode.
        assertTrue(mail instanceof ConfirmDialog);
        mail.findViewById(R.id.okBtn).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT, so the send intent is
        // taken from there.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(settings.getString(R.string.password_mail_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("set to: 1234"));

        // A change needs the current passcode as the old value; on success the dialog closes.
        assertFalse(enterPasscode(settings, "1234", "abcde", "abcde").isShowing());
        assertEquals("abcde", AppSettings.current.passcode);
        // Cancels the dialog that follows the change, so no second share is started.
        latestDialog().findViewById(R.id.cancelBtn).performClick();

        NoteStore store = NoteStore.getInstance();
        NotePage notebook = store.localRoot.head;
        notebook.locked = true;
        // Saving the root persists the lock before the passcode is cleared, so the unlock is
        // tested against stored data.
        store.saveRoot(null);
        // Entering 0000 as the new passcode clears it: passcode becomes null, a toast confirms,
        // and the locked notebook is unlocked in memory.
        enterPasscode(settings, "abcde", "0000", "0000");
        assertNull(AppSettings.current.passcode);
        assertEquals(settings.getString(R.string.password_cleared), ShadowToast.getTextOfLatestToast());
        assertFalse(notebook.locked);
        store.reset();
        // After reset and cleanupPreferences the notebook list is rebuilt, so an unlocked head
        // shows that the unlock was saved, not only held in memory.
        store.cleanupPreferences(settings);
        assertFalse(store.localRoot.head.locked);
    }

    /** G2 rules: old passcode required and must match, 4-7 characters, the confirmation must agree; Cancel keeps it. */
    @Test
    public void passcodeRulesRefuseBadInput() {
        Settings settings = openSettings();
        // Each pair is a new passcode and its confirmation, matched by index with the toast below:
        // 3 characters is too short, 8 is too long, an empty confirmation is missing, and 4321
        // differs from 1234.
        String[][] refused = {{"123", "123"}, {"12345678", "12345678"}, {"1234", ""}, {"1234", "4321"}};
        int[] messages = {R.string.password_tips, R.string.password_tips, R.string.password_need_newpassword, R.string.password_diff_password};
        for (int i = 0; i < refused.length; i++) {
            // Every refused input keeps the dialog open and leaves no passcode stored.
            assertTrue(enterPasscode(settings, "", refused[i][0], refused[i][1]).isShowing());
            assertNull(AppSettings.current.passcode);
            assertEquals(settings.getString(messages[i]), ShadowToast.getTextOfLatestToast());
            latestDialog().dismiss();
        }
        // The new value " 4567 " is trimmed before it is compared with "4567" and stored, so
        // surrounding spaces are accepted.
        enterPasscode(settings, "", " 4567 ", "4567");
        assertEquals("4567", AppSettings.current.passcode);
        latestDialog().dismiss();
        // Once a passcode exists, an empty old passcode is refused with password_need_oldpassword.
        assertTrue(enterPasscode(settings, "", "1111", "1111").isShowing());
        assertEquals(settings.getString(R.string.password_need_oldpassword), ShadowToast.getTextOfLatestToast());
        latestDialog().dismiss();
        PasswordDialog wrongOld = enterPasscode(settings, "9999", "1111", "1111");
        assertTrue(wrongOld.isShowing());
        assertEquals(settings.getString(R.string.password_oldpassword_error), ShadowToast.getTextOfLatestToast());
        // Cancel closes without a change and confirms that with password_unchanged; 4567 remains.
        wrongOld.findViewById(R.id.cancelBtn).performClick();
        assertEquals(settings.getString(R.string.password_unchanged), ShadowToast.getTextOfLatestToast());
        assertEquals("4567", AppSettings.current.passcode);
    }

    /** Stop-time rule: the typed value is clamped to 100..3000, unparsable input counts as 100. */
    @Test
    public void stopTimeIsClamped() {
        Settings settings = openSettings();
        // Matched by index with stored: 50 rises to 100, 5000 falls to 3000, abc is treated as
        // 100, and " 2500 " is trimmed to 2500.
        String[] typed = {"50", "5000", "abc", " 2500 "};
        int[] stored = {100, 3000, 100, 2500};
        for (int i = 0; i < typed.length; i++) {
            tap(settings, "stoptime");
            Dialog input = latestDialog();
            ((TextView) input.findViewById(R.id.text_text)).setText(typed[i]);
            input.findViewById(R.id.okBtn).performClick();
            // Every input, even one that cannot be parsed, closes the dialog and stores a value.
            assertFalse(input.isShowing());
            assertEquals(stored[i], AppSettings.current.stopTime);
            assertEquals("Current value: " + stored[i] + " ms", summary(settings, "stoptime"));
        }
    }

    /** Sends the text from a new FeedbackDialog and waits for the message dialog that answers it. */
    private static AlertDialog sendFeedback(Settings settings, String text) {
        tap(settings, "feedback");
        FeedbackDialog dialog = (FeedbackDialog) latestDialog();
        ((TextView) dialog.findViewById(R.id.text)).setText(text);
        // OK starts the send with a ProgressDialog showing while the request runs.
        dialog.findViewById(R.id.okBtn).performClick();
        // Polls until the newest alert dialog is no longer the progress dialog, meaning the answer
        // dialog has replaced it.
        AppTestSupport.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
        // The answer is closed with its negative button, and the dialog is returned so its message
        // can be checked.
        answer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        return answer;
    }

    /**
     * G3: an empty text is refused; a text reaches the feedback stand-in (through the proxy settings) with the
     * URL-safe Base64 body and the thanks message shows; with the server gone the failure message shows.
     */
    @Test
    public void feedbackIsSentToTheServerStandIn() throws Exception {
        Settings settings = openSettings();
        FeedbackServer server = new FeedbackServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        // start(0) binds a free port and returns it; with the proxy properties set, the app's
        // plain HTTP requests go to the local server, which records the requested host.
        System.setProperty("http.proxyPort", Integer.toString(server.start(0)));
        try {
            tap(settings, "feedback");
            FeedbackDialog empty = (FeedbackDialog) latestDialog();
            ((TextView) empty.findViewById(R.id.text)).setText("   ");
            // Text made only of spaces is refused with a toast, and the dialog stays until Cancel.
            empty.findViewById(R.id.okBtn).performClick();
            assertEquals(settings.getString(R.string.prompt_empty_feedback), ShadowToast.getTextOfLatestToast());
            empty.findViewById(R.id.cancelBtn).performClick();

            // Mixes punctuation and a non-ASCII letter, so the encoding of the body is tested
            // beyond plain letters.
            String text = "Notes <<???>> work well, but the pen lags on long pages ~~~ \u00e9";
            AlertDialog thanks = sendFeedback(settings, text);
            assertEquals(settings.getString(R.string.prompt_feedback_ok), shadowOf(thanks).getMessage().toString());
            // Exactly one request must arrive; the server hands back the decoded text, the user
            // and the host it saw.
            assertEquals(1, server.received().size());
            FeedbackServer.Feedback got = server.received().get(0);
            assertEquals(text, got.text);
            // No account is linked, so the user sent is the anonymous string.
            assertEquals(settings.getString(R.string.anonymous), got.user);
            assertEquals("feedback.example", got.host);
            // The whole form body is compared as one string, including the line break after each
            // encoded value, so any change in how the fields are encoded or joined fails here.
            assertEquals("usesfeedbacks=Tm90ZXMgPDw_Pz8-PiB3b3JrIHdlbGwsIGJ1dCB0aGUgcGVuIGxhZ3Mgb24gbG9uZyBwYWdlcyB-\nfn4gw6k.\n"
                    + "&useraccount=QW5vbnltb3Vz\n", got.body);

            server.stop();
            // With the server stopped, the request fails and the failure message replaces the
            // thanks message.
            AlertDialog failed = sendFeedback(settings, "again");
            assertEquals(settings.getString(R.string.prompt_feedback_failed), shadowOf(failed).getMessage().toString());
        } finally {
            // Stops the server again on every path and clears the proxy properties so later tests
            // connect directly.
            server.stop();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /** G4: "term" opens the agreement page from the assets; OK closes it. */
    @Test
    public void termShowsTheAgreement() throws Exception {
        Settings settings = openSettings();
        tap(settings, "term");
        AgreementDialog dialog = (AgreementDialog) latestDialog();
        WebView page = dialog.findViewById(R.id.agreement);
        // The dialog's WebView must have loaded the agreement from the app's assets.
        assertEquals("file:///android_asset/agreement.html", shadowOf(page).getLastLoadedUrl());
        // Opening the asset proves the file is packaged; close releases the stream.
        settings.getAssets().open("agreement.html").close();
        dialog.findViewById(R.id.okBtn).performClick();
        assertFalse(dialog.isShowing());
    }
}
