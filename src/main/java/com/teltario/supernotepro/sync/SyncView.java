package com.teltario.supernotepro.sync;

/**
 * The interface defines API for updating UI.It provides UI related functionality for online synchronization.
 */
public interface SyncView {
	/**
	 * Interface members are implicitly public, so implementations must declare them public. A
	 * class that extends Context already meets getString through its inherited public method.
	 */
	abstract void onComplete();

	/**
	 * @param resId The text resource identifier.It is shown to user..
	 */
	abstract void showToast(int resId);

	/**
	 * @param max The max value of progress
	 * @param indeterminate Whether the progress should be indeterminate
	 */
	abstract void updateProgress(int max, boolean indeterminate);

	/**
	 * Shows dialog for user to link an online storage account.
	 */
	abstract void showLinkDialog(LinkAccountDialog dialog);

	/**
	 * Shows a status message.
	 */
	abstract void showMessage(String message);

	/**
     * Sets whether synchronizing is in progress.
     */
    abstract void setSyncing(boolean syncing);

    /**
     * Uses to modify UI for synchronizing is actually started. 
     */
    abstract void onSyncStarted();

    /**
     * Uses to modify UI for indicating that synchronizing is failed. 
     */
    abstract void onSyncFailed();
    
    /**
     * Checks account login status.
     */
    abstract boolean isLoggedIn();

    /**
     * Returns an instance of SyncManager for getting synchronization data. 
     */
    abstract SyncManager2 getSyncManager();
    
    /**
     * Uses to modify UI for indicating that synchronizing is cancelled. 
     */
    abstract void onSyncCancelled();
    
    /**
     * Returns a localized string from the application's package's default string table
     */
    abstract String getString(int resId);
}
