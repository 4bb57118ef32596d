/*
 * Builds the settings screen from a preference resource and reacts to its lock and sync toggles,
 * password, stop time, usage counts, account details, terms and feedback entries. It also serves
 * as the sync view for a SyncManager2, so sync callbacks such as setSyncing refresh the account
 * preferences and close the dialogs opened for linking. Linking runs as a chain: the account type
 * picker returns to onActivityResult with request 1, the system account chooser with request 2,
 * and an auth token request then reports to AccountLoginCallback. When a step is skipped or fails,
 * the built-in link dialog is shown instead. The picked account and token types are saved with the
 * instance state, so the chain survives recreation.
 */
package com.teltario.supernotepro.setting;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.MenuItem;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.SuperNote;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.ItemList;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.note.NoteActivity;
import com.teltario.supernotepro.sync.LinkAccountDialog;
import com.teltario.supernotepro.sync.SyncManager2;
import com.teltario.supernotepro.sync.SyncService;
import com.teltario.supernotepro.sync.SyncState;
import com.teltario.supernotepro.sync.SyncView;
import com.teltario.supernotepro.ui.ConfirmDialog;
import com.teltario.supernotepro.ui.ProgressTaskDialog;
import com.teltario.supernotepro.ui.TextInputDialog;
import com.teltario.supernotepro.util.SuperNoteUtils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@SuppressWarnings("deprecation")
public class Settings extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, SyncView {
    /**
     * Holds the link dialog that is currently open, or null. showSyncProgress and the sync manager
     * (through showLinkDialog) both set it, and setSyncing clears it once linking succeeds.
     */
    protected LinkAccountDialog syncDialog;
    SyncManager2 syncManager;
    /**
     * Dismissed and cleared by setSyncing on any sync state change.
     */
    ProgressTaskDialog processingDialog;
    /**
     * Holds the account type chosen in the type picker; the next field holds the token type for
     * the auth request. Both start empty and are carried across recreation through
     * onSaveInstanceState.
     */
    String accountType = "";
    String tokenType = "";    
    /**
     * Obtained before the account chooser starts and again on restore; request 2 in
     * onActivityResult uses it to fetch the auth token.
     */
    AccountManager accountManager; 

    /**
     * Adds up pageList.size for each page linked from root.head through nextPage. An empty list,
     * with a null head, gives 0; pages with sizes 4 and 6 give 10.
     */
    private static int sumUsage(ItemList root) {
        int usage = 0;
        for (NotePage page = root.head; null != page; page = page.nextPage)
            usage += page.pageList.size;
        return usage;
    }
    
    /**
     * Returns the installed versionName, or an empty string when the name is null or empty or when
     * the package lookup throws.
     */
    private static String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = packageInfo.versionName;
            if (null != version && 0 < version.length())
                return version;
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return "";
    }
    /**
     * Fills the usage string's placeholders: %1 is the sum of both root sizes, %2 the user root
     * size, %3 the local root size and %4 the pages summed across both roots. Example: a user size
     * of 3 and a local size of 2 give %1 = 5, %2 = 3 and %3 = 2.
     */
    private String getUsageSummary() {
        // Holds the UI lock while the store is read; the finally block releases it even if
        // formatting throws.
        NoteLock.lockUI();
        try {
            NoteStore store = NoteStore.getInstance();
            return getString(R.string.usage_summary).replace("%1", Integer.toString(store.userRoot.size + store.localRoot.size)).replace("%2", Integer.toString(store.userRoot.size)).replace("%3", Integer.toString(store.localRoot.size)).replace("%4", Integer.toString(sumUsage(store.localRoot) + sumUsage(store.userRoot)));
        } finally {
            NoteLock.unlockUI();
        }
    }

    /**
     * Opens the built-in link dialog with page id -1 and records it in syncDialog, so setSyncing
     * can later close it or report a failed link.
     */
    private void showSyncProgress() {
        syncDialog = new LinkAccountDialog(this, syncManager, -1L);
        syncDialog.setOnCancelListener(new SettingsCancelListener(this));
        syncDialog.show();
    }
    
    @Override
    public final void onComplete() {
    }

    @Override
    public final void showLinkDialog(LinkAccountDialog dialog) {
        syncDialog = dialog;
    }
    
    @Override
    public final void onSyncStarted() {
    }

    @Override
    public final void onSyncFailed() {
    }

    @Override
    public final void onSyncCancelled() {
        ConfirmDialog confirmDialog = new ConfirmDialog(this, getString(R.string.prompt_syncall).replace("%d", Integer.toString(SuperNoteUtils.getCurrentCount())), new CloudToggleAction(this));
        confirmDialog.setOnCancelListener(new CloudCancelListener(this));
        confirmDialog.show();
    }
    
    @Override
    public final void updateProgress(int pageRemaining, boolean newCard) {
       
    }
    /**
     * Does nothing unless a link dialog or a processing dialog is open, so a sync state change
     * with no dialog showing leaves the preferences untouched.
     */
    @Override
    public final void setSyncing(final boolean syncing) {
        if (syncDialog != null || processingDialog != null) {
            // The processing dialog is closed on both success and failure.
            if(processingDialog != null){
                processingDialog.dismiss();
                processingDialog = null;
            }
            // On success the link dialog closes, and the user name, account level and link
            // preferences are redrawn for the new linked state. On failure the link dialog is told
            // that the link failed.
            if (syncing) {
                if(syncDialog != null) {
                    syncDialog.dismiss();
                    syncDialog = null;
                }
                Preference userName = findPreference("userName");
                if(SyncState.userToken == null && SyncState.serverUrl == null) {
                    userName.setSummary(R.string.set_not_linked);
                    userName.setEnabled(false);
                }else {
                    userName.setSummary(SyncState.accountId);
                    userName.setEnabled(true);
                }
                Preference accountLevel = findPreference("accountLevel");
                // The paid summary is used only when an account is linked, shouldSync accepts the
                // current time and retryCount is nonzero. The nonzero check also keeps retryCount
                // out of the divisor when it is zero.
                if ((SyncState.userToken != null || SyncState.serverUrl != null) && SyncState.shouldSync(System.currentTimeMillis()) && SyncState.retryCount != 0) {                	
                    // Dates are formatted in GMT as month/day/year, and numbers with exactly one
                    // decimal place and no grouping separators.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));                 
                    NumberFormat numberFormat = NumberFormat.getInstance();
                    numberFormat.setGroupingUsed(false);
                    numberFormat.setMaximumFractionDigits(1);
                    numberFormat.setMinimumFractionDigits(1);
                    if (SyncState.locked) {
                        // %2 is retryCount / 1024 with integer division, so 3072 gives 3 and 1500
                        // gives 1. %1 is (retryCount - pendingCount) / 100 / retryCount shown to
                        // one decimal place. The locked variant carries no expiry date.
                        accountLevel.setSummary(getString(R.string.account_summary_corp).replace("%2", SyncState.retryCount / 1024 + "").replace("%1",  numberFormat.format((SyncState.retryCount - SyncState.pendingCount) / 100.0f / SyncState.retryCount)));
                    } else {
                        // The unlocked variant also fills %3 with expireTime formatted as a GMT
                        // date.
                        accountLevel.setSummary(getString(R.string.account_summary).replace("%2", SyncState.retryCount / 1024 + "").replace("%3", dateFormat.format(new Date(SyncState.expireTime))).replace("%1", numberFormat.format((SyncState.retryCount - SyncState.pendingCount) / 100.0f / SyncState.retryCount)));
                    }
                }  else {
                    // The free summary puts the page limit in place of %d.
                    accountLevel.setSummary(getString(R.string.account_summary_free).replace("%d", AppSettings.pageLimit + ""));
                }
                Preference linkAccount = findPreference("linkAccount");
                if(SyncState.userToken !=null || SyncState.serverUrl !=null) {
                    linkAccount.setTitle(R.string.unlink_account);
                    linkAccount.setSummary(R.string.unlink_account_summary);
                }
                else {
                    linkAccount.setTitle(R.string.link_account);
                    linkAccount.setSummary(R.string.link_account_summary);
                }
            } else if(syncDialog != null){
                syncDialog.onLinkFailed();
            }
        }
    }

    @Override
    public final boolean isLoggedIn() {
        // Always reports "not logged in" to the sync manager.
        return false;
    }

    @Override
    public final SyncManager2 getSyncManager() {
        return syncManager;
    }   
    
    @Override
    public final void showToast(int resid) {
    }

    @Override
    public final void showMessage(String message) {
    }

    protected final void startSync() {
        SuperNoteUtils.startSync(this, -1L);
    }
    
    /**
     * Continues the linking chain. For request 1 the acctype extra is kept; unless it is the web
     * storage type, the token type is read and the system account chooser is launched as request
     * 2. The web storage type, a null chooser intent or a failed launch all fall through to the
     * built-in link dialog. Request 2 builds an Account from the chosen name and the saved type,
     * then asks for an auth token. Any result other than OK ends the chain without a message.
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data ){
        if ( 1 == requestCode ){
            if ( RESULT_OK == resultCode ){
                
                Bundle bundle = data.getExtras();
                accountType = bundle.getString("acctype");
                
                if(!"com.teltario.account.webstorage".equals(accountType)){
                    tokenType = bundle.getString("tokentype");
                    Log.d("SuperNote", "tokentype:"+tokenType+", account service type:"+accountType);
                    accountManager = AccountManager.get(this);
                    // The chooser is limited to the picked type and always prompts, even when only
                    // one account exists.
                    Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{accountType}, true, null, null, null, null);
                    if(intent != null){
                        try{
                            startActivityForResult(intent, 2);
                            // Returning here skips the fallback link dialog while the chooser is
                            // open.
                            return;
                        }catch(Exception e){
                            
                        }
                    }
                }
                showSyncProgress();
            }
        }else if(2 == requestCode){
            if(RESULT_OK == resultCode){
                Bundle bundle = data.getExtras();
                if(bundle!=null){
                    String name =  bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                    Log.d("SuperNote", "account name:"+name+", account service type:"+accountType);
                    Account account = new Account(name, accountType);
                    AccountLoginCallback callback = new AccountLoginCallback(this, account);
                    // notifyAuthFailure is false and no handler is given, so AccountManager calls
                    // AccountLoginCallback back on the main thread.
                    accountManager.getAuthToken(account, tokenType, null, false,  callback, null);
                }else{
                    // Without extras there is no account name, so the built-in link dialog is used
                    // instead.
                    showSyncProgress();
                }
            }
        } 
    }
    
    /**
     * A BACK extra of 1 returns to the note screen, clearing the activities above it, and finishes
     * this one. Any other value, including a missing extra, sets AppSettings.isRated and opens the
     * pages screen.
     */
    @Override
    public void onBackPressed() {
        switch (getIntent().getIntExtra("BACK", 0)) {
        case 1:
            Intent intent = new Intent(this, NoteActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            try {
                // A failed launch is ignored, and the activity still finishes.
                startActivity(intent);
            } catch (Exception e) {
            }
            finish();
            break;
        default:
            AppSettings.isRated = true;
            SuperNoteUtils.startPagesActivity(this);
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the link chain state first, because request 2 needs accountType, tokenType and
        // accountManager after the activity has been recreated.
        if (null != savedInstanceState && savedInstanceState.containsKey("accountType")) {
            accountType = savedInstanceState.getString("accountType");
            tokenType = savedInstanceState.getString("tokenType");
            accountManager = AccountManager.get(this);
        }

        AppSettings current = AppSettings.current;
        addPreferencesFromResource(R.layout.preferences);

        // Without loaded app settings the screen cannot be filled, so it closes and starts the
        // SuperNote activity instead. In that case syncManager stays null, which onDestroy checks
        // for.
        if (null == current) {
            finish();
            Intent intent = new Intent(this, SuperNote.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            try {
                startActivity(intent);
            } catch (Exception e) {
            }
            return;
        }

        CheckBoxPreference checkBox = (CheckBoxPreference) findPreference("useBack");
        checkBox.setOnPreferenceChangeListener(this);
        // The useBack checkbox mirrors the lock setting.
        checkBox.setChecked(current.isLocked);

        checkBox = (CheckBoxPreference) findPreference("syncNotebook");
        checkBox.setOnPreferenceChangeListener(this);
        // Checked means automatic sync, the inverse of isManualSync; onPreferenceChange inverts it
        // back when the box changes.
        checkBox.setChecked(!AppSettings.current.isManualSync);

        Preference preference = findPreference("password");
        preference.setOnPreferenceClickListener(this);

        preference = findPreference("usage");
        preference.setSummary(getUsageSummary());

        preference = findPreference("stoptime");
        preference.setOnPreferenceClickListener(this);
        // %d is replaced by the configured stop time.
        preference.setSummary(getString(R.string.set_stoptime_info).replace("%d", current.stopTime + ""));
        
        preference = findPreference("userName");
        // When unlinked, the user name shows the not-linked summary and is disabled.
        if(SyncState.userToken == null && SyncState.serverUrl == null) {
            preference.setSummary(R.string.set_not_linked);
            preference.setEnabled(false);
        }else {
            preference.setSummary(SyncState.accountId);
            preference.setEnabled(true);
        }
        
        preference = findPreference("linkAccount");
        if(SyncState.userToken ==null && SyncState.serverUrl ==null) {
            preference.setTitle(R.string.link_account);
            preference.setSummary(R.string.link_account_summary);
        }
        else {
            preference.setTitle(R.string.unlink_account);
            preference.setSummary(R.string.unlink_account_summary);
        }
        preference.setOnPreferenceClickListener(this);
        
        preference = findPreference("accountLevel");
        // Uses the same paid or free summary rules as setSyncing, drawn once when the screen is
        // built.
        if ((SyncState.userToken != null || SyncState.serverUrl != null) && SyncState.shouldSync(System.currentTimeMillis()) && SyncState.retryCount != 0) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));                 
            NumberFormat numberFormat = NumberFormat.getInstance();
            numberFormat.setGroupingUsed(false);
            numberFormat.setMaximumFractionDigits(1);
            numberFormat.setMinimumFractionDigits(1);
            if (SyncState.locked) {
                preference.setSummary(getString(R.string.account_summary_corp).replace("%2", SyncState.retryCount / 1024 + "").replace("%1",  numberFormat.format((SyncState.retryCount - SyncState.pendingCount) / 100.0f / SyncState.retryCount)));
            } else {
                preference.setSummary(getString(R.string.account_summary).replace("%2", SyncState.retryCount / 1024 + "").replace("%3", dateFormat.format(new Date(SyncState.expireTime))).replace("%1", numberFormat.format((SyncState.retryCount - SyncState.pendingCount) / 100.0f / SyncState.retryCount)));
            }
        } else {
            preference.setSummary(getString(R.string.account_summary_free).replace("%d", AppSettings.pageLimit + ""));
        }
        preference.setOnPreferenceClickListener(this);
        
        preference = findPreference("term");
        preference.setOnPreferenceClickListener(this);

        preference = findPreference("feedback");
        preference.setOnPreferenceClickListener(this);

        preference = findPreference("version");
        preference.setSummary(getVersionName(this));

        // Unbound in onDestroy.
        syncManager = new SyncManager2(this);
        
        ActionBar actionBar = getActionBar();
        // The up arrow is routed to onBackPressed by onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.setting);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }
    
    /**
     * Saves the link chain state that onCreate restores.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("accountType", accountType);
        outState.putString("tokenType", tokenType);
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Null when onCreate took the early exit for missing app settings.
    	if(null != syncManager){
        	syncManager.unbind(this);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

	/**
	 * Returning true lets the checkbox keep its new value; for any other key, returning false
	 * rejects the change.
	 */
	@Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        String key = preference.getKey();

        if (key.equals("useBack")) {
            AppSettings.setLocked(((Boolean)value).booleanValue());
            return true;
        } else if (key.equals("syncNotebook")){
            // Inverted: a checked box turns manual sync off.
            AppSettings.setManualSync(this, !((Boolean)value).booleanValue());            
            return true;
        }

        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();

        if (key.equals("password")) {
            new PasswordDialog(this).show();
            return true;
        } else if (key.equals("feedback")) {
            new FeedbackDialog(this).show();
            return true;
        } else if (key.equals("accountLevel")) {
            // Opens the external account page only for the free summary, which is the exact
            // negation of the paid condition. On a paid account the click is consumed with no
            // action.
            if ((SyncState.userToken == null && SyncState.serverUrl == null) || !SyncState.shouldSync(System.currentTimeMillis()) || SyncState.retryCount == 0) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.storage.example/supernotepro"));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
            
            return true;
        }else if(key.equals("linkAccount")){
            // When an account is linked, the click starts SyncService with page id -2 and shows a
            // processing dialog, whose AccountInfoCallback receives the result.
            if(SyncState.userToken != null || SyncState.serverUrl != null) {
                Intent intent = new Intent(this, SyncService.class);
                intent.putExtra("PAGEID", -2L);
                startService(intent);
                
                new ProgressTaskDialog(this, R.string.prompt_processing, -1, new AccountInfoCallback(this)).show();
            }
            else {
                // When unlinked, the type picker starts only if no sync is running and no link
                // dialog is open, so repeated taps do not stack dialogs. If the picker cannot
                // start, the built-in link dialog is used.
                if(SyncState.userToken == null
                    && SyncState.serverUrl == null
                    && !syncManager.isSyncing()
                    && syncDialog == null){
                        Intent intent = new Intent("com.aws.cloudaccounttype");
                        try{
                            startActivityForResult(intent, 1);
                        }catch(Exception e){
                            e.printStackTrace();
                            showSyncProgress();
                        }
                    }                
            }
            return true;
        } else if (key.equals("stoptime")) {
            // The entered value goes to StopTimeInputListener, which also receives the stop time
            // preference.
            new TextInputDialog(this, R.string.set_stoptime, R.string.set_stoptime_desc, null, false, true, new StopTimeInputListener(this, preference)).show();
            return true;
        } else if (key.equals("term")) {
            new AgreementDialog(this).show();
            return true;
        }
        // Keys not handled above fall back to default handling.
        return false;
    }

   
}
