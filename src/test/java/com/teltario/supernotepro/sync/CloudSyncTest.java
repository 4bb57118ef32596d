/*
 * Robolectric tests of linking a cloud account and syncing notebooks against a local
 * StorageServer, whose URL reaches the app through the NoteServer.SERVER_SETTING system property.
 * The test plays the host's part: it registers the real SyncService binder for bindService,
 * forwards the app's startService intents to onStartCommand by hand in deliverStarts, and answers
 * activities started for a result in answer. syncUntil runs the looper until a condition holds and
 * the service is idle. service.lastCommand, set to null before an action, then holds the SyncEntry
 * of the latest sync, whose state, conflict and deleted fields the tests check. Static state in
 * SyncState and NoteStore is read directly after each step.
 */
package com.teltario.supernotepro.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.Preference;
import android.widget.EditText;

import com.teltario.supernotepro.AppTestSupport;
import com.teltario.supernotepro.R;
import com.teltario.supernotepro.browser.Pages;
import com.teltario.supernotepro.remote.NoteServer;
import com.teltario.supernotepro.setting.Settings;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.NoteLoader;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.common.PageRecord;
import com.teltario.supernotepro.ui.ConfirmDialog;
import com.teltario.supernotepro.ui.NoDefaultSpinner;
import android.text.SpannableStringBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import storage.StorageServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs H1-H3: cloud account, sync both ways, pause/status/prompt/quota, against stubs/storage. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    private StorageServer server;
    private ServiceController<SyncService> serviceController;
    private SyncService service;
    /**
     * Counts the start ids handed to onStartCommand; it begins at 0 for each test, so the first
     * delivered start gets id 1.
     */
    private int startId;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshDevice();
        AppTestSupport.deviceOfTheNamedMaker();
        server = new StorageServer();
        // Port 0 lets the server pick a free port; the property must be set before the app first
        // talks to NoteServer.
        server.start(0);
        System.setProperty(NoteServer.SERVER_SETTING, server.url());
        // The host runs the app's service: bindService hands its real binder to SyncManager2.
        serviceController = Robolectric.buildService(SyncService.class).create();
        service = serviceController.get();
        // bindService from the app then receives this service's own binder, so the app and the
        // test share one SyncService instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class),
                service.onBind(null));
    }

    @After
    public void tearDown() {
        // The service is destroyed before the server stops, and the property is cleared so the
        // next test sets its own URL.
        serviceController.destroy();
        server.stop();
        System.clearProperty(NoteServer.SERVER_SETTING);
    }

    /**
     * The host's part: delivers the app's startService intents to the running SyncService.
     * Robolectric lists the bindService intents there too; a phone never starts the service with
     * them. The app's starts all carry a PAGEID, its bind none.
     */
    private void deliverStarts() {
        Intent intent;
        // Drains every queued start, not just one, so starts queued during a sync are not left
        // behind.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (SyncService.class.getName().equals(intent.getComponent().getClassName())
                    && intent.hasExtra("PAGEID")) {
                // Only starts for SyncService that carry a PAGEID are delivered; bind intents
                // listed alongside them have none and are skipped.
                service.onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /** Delivers the service starts and runs the looper until the condition holds. */
    private void syncUntil(BooleanSupplier condition) {
        // Runs pending main-thread work first so the action just taken has queued its service
        // starts.
        AppTestSupport.idle();
        AppTestSupport.waitFor(() -> {
            deliverStarts();
            // The service must also be idle, so a result is never read while a sync is half
            // finished; starts are delivered on each poll because a sync may queue more.
            return condition.getAsBoolean() && !service.running;
        });
        // Lets the UI react to the finished sync, such as showing prompts and toasts, before the
        // caller checks them.
        AppTestSupport.idle();
    }

    private Settings openSettings(Pages pages) {
        pages.onOptionsItemSelected(new RoboMenuItem(R.id.menu_set));
        // Unlike the settings tests, no BACK extra is checked; the Settings activity is simply
        // started from Pages's intent.
        return (Settings) AppTestSupport.startNext(pages);
    }

    private static void tap(Settings settings, String key) {
        Preference preference = settings.findPreference(key);
        android.widget.ListView list = settings.getListView();
        android.widget.ListAdapter adapter = list.getAdapter();
        // Finds the row by identity with the preference and clicks a view built for it; an absent
        // key fails with its name.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                AppTestSupport.idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** The host answers the activity that {@code from} started for a result. */
    private static void answer(Activity from, Intent data) {
        ShadowActivity.IntentForResult request;
        do {   // plain starts (requestCode -1) are no requests for a result
            request = shadowOf(from).getNextStartedActivityForResult();
            // Fails at once if the activity started nothing that expects a result.
            assertNotNull("nothing started for a result", request);
        } while (request.requestCode < 0);
        // Delivers RESULT_OK with the given data to the activity's onActivityResult for that
        // request.
        shadowOf(from).receiveResult(request.intent, Activity.RESULT_OK, data);
        AppTestSupport.idle();
    }

    private void signIn(Dialog dialog, String user, String password) {
        ((EditText) dialog.findViewById(R.id.webstorage_id)).setText(user);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        // OK starts the sign-in with the typed user and password; the outcome arrives
        // asynchronously through the service.
        dialog.findViewById(R.id.okBtn).performClick();
    }

    /** Pages, not linked: menu Sync → "link an account?" yes → account type → the sign-in dialog. */
    private void linkFromPages(Pages pages, String user, String password) {
        pages.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sync));
        // Confirms the alert that asks whether to link an account.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        // Answers the account-type request with the web storage type, which makes the app show
        // LinkAccountDialog.
        answer(pages, new Intent().putExtra("acctype", "com.teltario.account.webstorage"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LinkAccountDialog);
        // Cleared before signing in so that the wait below ends only on the sync that the link
        // starts.
        service.lastCommand = null;
        signIn(dialog, user, password);
        syncUntil(() -> service.lastCommand != null);
    }

    /** Pages: "sync all local notebooks?" yes: they move into the account, and sync runs again. */
    private SyncEntry moveLocalNotebooks(Pages pages) {
        // Callable only after a sync that ended with state 3, which leaves the ConfirmDialog
        // checked on the next line.
        assertEquals(3, service.lastCommand.state);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof ConfirmDialog);
        service.lastCommand = null;
        // Accepting moves the local notebooks into the account; the sync that follows is awaited
        // and its result returned.
        prompt.findViewById(R.id.okBtn).performClick();
        syncUntil(() -> service.lastCommand != null);
        return service.lastCommand;
    }

    /** Pages, linked: menu Sync, until the full sync has finished. */
    private SyncEntry syncFromPages(Pages pages) {
        // Cleared first so the wait ends on this sync, not on an earlier one.
        service.lastCommand = null;
        pages.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sync));
        syncUntil(() -> service.lastCommand != null);
        return service.lastCommand;
    }

    private static String text(NotePage note, PageRecord page) {
        NoteLoader loader = new NoteLoader();
        loader.id = page.pageId;
        // loadSpans fills loader.text for the page whose id is set; String.valueOf turns a missing
        // text into "null".
        note.loadSpans(RuntimeEnvironment.getApplication(), loader);
        return String.valueOf(loader.text);
    }

    /** H1: link with LinkAccountDialog (a wrong password refused), unlink, link by account token. */
    @Test
    public void linkAccountWrongPasswordUnlinkAndTokenPath() throws Exception {
        Settings settings = openSettings(AppTestSupport.enterPages());
        Preference link = settings.findPreference("linkAccount");
        tap(settings, "linkAccount");
        // The account-type chooser answers the web storage type: the app's own sign-in dialog.
        answer(settings, new Intent().putExtra("acctype", "com.teltario.account.webstorage"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LinkAccountDialog);
        signIn(dialog, "tester", "wrong");
        // Waits for the toast that reports the failed sign-in.
        syncUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(settings.getString(R.string.prompt_link_failed), ShadowToast.getTextOfLatestToast());
        assertNull(SyncState.userToken);
        // After the refusal no token is stored and the dialog stays open for another try.
        assertTrue(dialog.isShowing());
        signIn(dialog, "tester", "secret123");
        // The right password closes the dialog once the sign-in completes.
        syncUntil(() -> !dialog.isShowing());
        assertEquals("secret123", SyncState.userToken);
        // The same row now offers unlinking, and the user-name row shows the account name.
        assertEquals(settings.getString(R.string.unlink_account), String.valueOf(link.getTitle()));
        assertEquals("tester", String.valueOf(settings.findPreference("userName").getSummary()));

        // Unlink: the same entry now stops sync and clears the session.
        tap(settings, "linkAccount");
        // Unlinking completes when the stored token is gone; the extra idle lets the title update.
        syncUntil(() -> SyncState.userToken == null);
        AppTestSupport.idle();
        assertEquals(settings.getString(R.string.link_account), String.valueOf(link.getTitle()));

        // The account-token path: another account type goes through the system account chooser.
        Account account = new Account("tester2", "com.example.corp");
        AccountManager accounts = AccountManager.get(settings);
        shadowOf(accounts).addAccount(account);
        // The shadow AccountManager holds an account of another type with an auth token issued by
        // the server for tester2.
        accounts.setAuthToken(account, "corp.token", server.accountToken("tester2", "secret456"));
        tap(settings, "linkAccount");
        // Two results are needed: first the account type with its token type, then the account
        // chosen in the system chooser.
        answer(settings, new Intent().putExtra("acctype", "com.example.corp").putExtra("tokentype", "corp.token"));
        answer(settings, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "tester2"));
        // Waits until the session cookie and server URL are set and a sync has finished with
        // conflict true.
        syncUntil(() -> SyncState.sessionCookie != null && SyncState.serverUrl != null
                && service.lastCommand != null && service.lastCommand.conflict);
        assertEquals("tester2", SyncState.accountId);
        assertEquals(settings.getString(R.string.unlink_account), String.valueOf(link.getTitle()));
    }

    /** H1: the account chooser answers a Settings screen recreated meanwhile (rotation). */
    @Test
    public void tokenPathAfterSettingsRecreated() throws Exception {
        Pages pages = AppTestSupport.enterPages();
        pages.onOptionsItemSelected(new RoboMenuItem(R.id.menu_set));
        // Built through an ActivityController so the Settings screen can be recreated later in the
        // test.
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class,
                shadowOf(pages).getNextStartedActivity()).setup();
        Account account = new Account("tester2", "com.example.corp");
        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAccount(account);
        accounts.setAuthToken(account, "corp.token", server.accountToken("tester2", "secret456"));
        tap(controller.get(), "linkAccount");
        answer(controller.get(), new Intent().putExtra("acctype", "com.example.corp").putExtra("tokentype", "corp.token"));
        controller.recreate();
        // The account-name result goes by hand to the recreated instance; the test passes only if
        // Settings handles request code 2 there as the chosen account and still signs in tester2.
        controller.get().onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "tester2"));
        syncUntil(() -> SyncState.sessionCookie != null && service.lastCommand != null);
        assertEquals("tester2", SyncState.accountId);
    }

    /** H2: a page written in one data folder reaches a fresh one after sync, and so does its deletion. */
    @Test
    public void pageAndItsDeletionTravelBetweenDevices() throws Exception {
        Pages pages = AppTestSupport.enterPages();
        linkFromPages(pages, "tester", "secret123");
        // When the link sync ends in state 3, the local notebooks are moved first; either way the
        // account is ready afterwards.
        assertTrue(service.lastCommand.state != 3 || moveLocalNotebooks(pages).conflict);
        NoteStore store = NoteStore.getInstance();
        NotePage book = store.createNote("Travel", 35, -1, "tester", 0);
        PageRecord page = book.addNewPage(store);
        book.saveContent(page, new SpannableStringBuilder("written on A"));
        SyncEntry result = syncFromPages(pages);
        // Each sync this test treats as complete must end with conflict true; the state is added
        // to the message to help diagnosis.
        assertTrue("state " + result.state, result.conflict);
        // The server keeps each page as a file named from its page id.
        assertTrue(server.fileNames("tester").contains(page.pageId + ".file"));
        // The ids are kept because freshDevice replaces every notebook and page object.
        long noteId = book.noteId, pageId = page.pageId;

        // B: a fresh data folder, the same account
        AppTestSupport.freshDevice();
        pages = AppTestSupport.enterPages();
        // The fresh data folder must not know the notebook until the account is linked.
        assertNull(NoteStore.findById(NoteStore.getInstance().userRoot, noteId));
        linkFromPages(pages, "tester", "secret123");
        assertTrue(service.lastCommand.conflict);
        store = NoteStore.getInstance();
        book = NoteStore.findById(store.userRoot, noteId);
        assertNotNull("notebook arrived", book);
        assertEquals("Travel", book.text);
        // The page content written on the first device must arrive unchanged.
        assertEquals("written on A", text(book, book.findPage(pageId)));

        // B deletes the page in the delete mode of Pages, and syncs
        AppSettings.setCurrentNoteId(pages, noteId);
        pages.loadPages();
        ((NoDefaultSpinner) shadowOf(pages).getOptionsMenu().findItem(R.id.menu_edit).getActionView()
                .findViewById(R.id.note_edit)).setSelection(1);
        android.widget.GridView grid = pages.findViewById(R.id.pg_gridview);
        // Marks grid item 1 and confirms the deletion with done and OK.
        grid.getAdapter().getView(1, null, grid).performClick();
        pages.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        assertNull(book.findPage(pageId));
        result = syncFromPages(pages);
        assertTrue("state " + result.state, result.conflict);
        // The deletion reaches the server as a PageIsDelete flag in the file's metadata; the file
        // entry itself remains.
        assertTrue(server.fileMeta("tester", pageId + ".file").contains("<PageIsDelete>true</PageIsDelete>"));

        // C: a fresh data folder gets the notebook without the deleted page
        AppTestSupport.freshDevice();
        pages = AppTestSupport.enterPages();
        linkFromPages(pages, "tester", "secret123");
        assertTrue(service.lastCommand.conflict);
        book = NoteStore.findById(NoteStore.getInstance().userRoot, noteId);
        assertNotNull(book);
        // A third data folder gets the notebook without the deleted page, so the deletion travels
        // like the content.
        assertNull(book.findPage(pageId));
    }

    /** H3: the "sync all local notebooks?" prompt, status details, pause and resume, quota and premium. */
    @Test
    public void syncAllPromptStatusPauseResumeAndQuota() throws Exception {
        Pages pages = AppTestSupport.enterPages();
        // A local notebook is created before linking so the link sync has local notebooks to
        // offer.
        NoteStore.getInstance().createNote("Mine", 35, -1, null, 0);
        int local = NoteStore.getInstance().localRoot.size;
        linkFromPages(pages, "tester", "secret123");
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertTrue(shadowOf(prompt.getWindow().getDecorView()).innerText()
                .contains(pages.getString(R.string.prompt_syncall).replace("%d", "" + local)));
        assertTrue(moveLocalNotebooks(pages).conflict);
        NoteStore store = NoteStore.getInstance();
        // After the move, all local notebooks are in the account and none remain local.
        assertEquals(0, store.localRoot.size);
        assertEquals(local, store.userRoot.size);
        assertTrue(server.fileNames("tester").size() > 0);

        // the status line: account details
        pages.findViewById(R.id.nb_status).performClick();
        // The status line's toast fills %1 with the user, %2 with the notebook count and %3 with
        // the item count from NoteStore.
        assertEquals(pages.getString(R.string.sync_details).replace("%1", "tester").replace("%2", "" + local)
                .replace("%3", "" + NoteStore.countItems()), ShadowToast.getTextOfLatestToast());

        // pause: the service is told to cancel, and the menu offers resume
        pages.onOptionsItemSelected(new RoboMenuItem(R.id.menu_pause_sync));
        AppTestSupport.idle();
        // Pausing queues a service start; delivering it lets the service act on the pause.
        deliverStarts();
        assertTrue(AppSettings.current.isPaused);
        assertEquals(pages.getString(R.string.pause_sync), ShadowToast.getTextOfLatestToast());
        // The same menu item now reads resume.
        assertEquals(pages.getString(R.string.resume_sync),
                String.valueOf(shadowOf(pages).getOptionsMenu().findItem(R.id.menu_pause_sync).getTitle()));
        // resume: asked first, then sync runs again
        service.lastCommand = null;
        pages.onOptionsItemSelected(new RoboMenuItem(R.id.menu_pause_sync));
        // Resuming asks for confirmation first; OK starts a new sync, which is awaited.
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        syncUntil(() -> service.lastCommand != null);
        assertFalse(AppSettings.current.isPaused);
        assertTrue(service.lastCommand.conflict);

        // a free account syncs at most 20 new pages a month
        NotePage big = store.createNote("Big", 35, -1, "tester", 0);
        // 21 new pages is one more than the 20 a free account may sync per month, according to the
        // comment above.
        for (int i = 0; i < 21; i++) {
            assertNotNull(big.addNewPage(store));
        }
        SyncEntry result = syncFromPages(pages);
        assertTrue(result.deleted);
        // Over the limit, the sync ends with deleted true, state 4 and the usage-limit toast.
        assertEquals(4, result.state);
        assertEquals(pages.getString(R.string.prompt_usage_limit), ShadowToast.getTextOfLatestToast());
        // premium lets them through
        server.setPremium("tester", System.currentTimeMillis() + 86400000L);
        result = syncFromPages(pages);
        assertTrue("state " + result.state, result.conflict);
        assertTrue(SyncState.shouldSync(System.currentTimeMillis()));
        // Every page of the big notebook must then be stored on the server.
        for (com.teltario.supernotepro.common.PageRecord p = big.pageList.head; p != null; p = p.next) {
            assertTrue(server.fileNames("tester").contains(p.pageId + ".file"));
        }
    }

    private static String[] names(org.w3c.dom.Document list) {
        // Returns the display name of each file element, in listing order.
        org.w3c.dom.NodeList files = list.getElementsByTagName("file");
        String[] names = new String[files.getLength()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((org.w3c.dom.Element) files.item(i)).getElementsByTagName("display").item(0).getTextContent();
        }
        return names;
    }

    private static File write(File file, String text) throws Exception {
        // Creates missing folders first, then writes the text as UTF-8 and returns the file for
        // chaining.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /** Rules: listing since a time, FileSHA conflicts, FileVersion above 2, the page file's records. */
    @Test
    public void listingShaConflictFileVersionAndRecordFormat() throws Exception {
        Pages pages = AppTestSupport.enterPages();
        linkFromPages(pages, "tester", "secret123");
        assertTrue(service.lastCommand.state != 3 || moveLocalNotebooks(pages).conflict);
        NoteServer client = new NoteServer();
        // A second client signs in with the same token to call the storage API directly.
        client.login("secret123");
        File dir = new File(app.getCacheDir(), "up");
        String meta = "<FileSHA>s1</FileSHA><FileVersion>2</FileVersion>";
        int before = names(client.getFileList(0)).length;
        // saveFile returns 1 when the upload is accepted; an empty id creates a new file.
        assertEquals(1, client.saveFile(write(new File(dir, "a.txt"), "a").getPath(), "", meta, null));
        // The 20 ms pauses make sure a.txt is older and b.txt newer than the listing time taken
        // between them.
        Thread.sleep(20);
        client.getFileList(0);
        // Each listing records the server's time in lastCheckTime, which becomes the since value.
        long since = SyncState.lastCheckTime;   // the server's time of the listing
        Thread.sleep(20);
        assertEquals(1, client.saveFile(write(new File(dir, "b.txt"), "b").getPath(), "", meta, null));
        // only files changed since the time, newest first; 0 lists all
        assertArrayEquals(new String[] {"b.txt"}, names(client.getFileList(since)));
        String[] all = names(client.getFileList(0));
        assertEquals(before + 2, all.length);
        // A listing from 0 holds both new files plus the earlier ones, with the newest file first.
        assertEquals("b.txt", all[0]);
        // an upload made against another FileSHA is refused, against the stored one accepted
        String id = client.findFileId("a.txt");
        // An upload against a FileSHA other than the stored s1 returns 0; the matching one returns
        // 1.
        assertEquals(0, client.saveFile(new File(dir, "a.txt").getPath(), id, meta, "other"));
        assertEquals(1, client.saveFile(new File(dir, "a.txt").getPath(), id, meta, "s1"));

        // a page file of FileVersion 3 stops the sync: the app asks for an upgrade
        client.saveFile(write(new File(dir, "123.file"), "x").getPath(), "",
                "<FileSHA>s</FileSHA><LastChangeTime>1</LastChangeTime><LastNoteBookID>1</LastNoteBookID>"
                + "<FileVersion>3</FileVersion>", null);
        SyncEntry result = syncFromPages(pages);
        // A page file of FileVersion 3 ends the sync with deleted true, state 2 and the upgrade
        // toast.
        assertTrue(result.deleted);
        assertEquals(2, result.state);
        assertEquals(pages.getString(R.string.prompt_need_upgrade), ShadowToast.getTextOfLatestToast());

        // the page file: fixed parts, other files and attachments as records, unpacked alike
        File page = new File(app.getCacheDir(), "pages/77");
        String[] parts = {"00", "01", "05", "extra.txt", "attach/pic.png"};
        for (String part : parts) {
            write(new File(page, part), "content of " + part);
        }
        // Packs the fixed parts, an extra file and an attachment of folder 77 into one sync file,
        // then unpacks it.
        SyncFileHelper.packSyncFile(page.getParent() + "/", 77, 77);
        SyncFileHelper.extractSyncFile(77);
        File out = new File(android.os.Environment.getExternalStorageDirectory(), "supernotepro_temp/sync/77");
        for (String part : parts) {
            // Each unpacked part, read from external storage, must match what was written,
            // attachments included.
            assertEquals("content of " + part, new String(Files.readAllBytes(new File(out, part).toPath()), "UTF-8"));
        }
    }
}
