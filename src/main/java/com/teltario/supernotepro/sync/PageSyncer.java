/*
 * Reconciles local notebook pages and attachments with the page records a NoteServer returns, and
 * applies changes both ways. performSync snapshots local state into the static localPages under
 * NoteLock, fills the static remotePages and a fileMap through SyncFileHelper, and may stop on a
 * monthly page quota. It then calls applyChanges, which pairs each remote record with its local
 * entry by id and chooses to store, upload, duplicate on conflict, delete or move. syncPage runs
 * the same choices for one page id. Every NoteStore access sits between tryLockShared and
 * unlockSync, and a failed lock throws.
 */
package com.teltario.supernotepro.sync;

import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.remote.NoteServer;
import com.teltario.supernotepro.remote.RemoteException;
import com.teltario.supernotepro.util.SuperNoteUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

public final class PageSyncer {

	/**
	 * Rebuilt by collectLocalPages on every performSync. It is static, so all PageSyncer instances
	 * share it, and applyChanges must run only after it is filled.
	 */
	private static ArrayList<ItemSyncState> localPages;
	/**
	 * Filled by SyncFileHelper.fetchFileList inside performSync; static and shared like
	 * localPages.
	 */
	private static ArrayList<PageRecord> remotePages;
	private final SyncService service;
	/**
	 * Holds progressTotal and progressDone, which applyChanges advances, and the syncing flag that
	 * syncPage sets.
	 */
	private final SyncEntry progress;

	public PageSyncer(SyncService syncService, SyncEntry syncProgress) {
		this.service = syncService;
		this.progress = syncProgress;
	}

	private static PageRecord fillRecord(NotePage notebook,
			ItemSyncState syncPage, PageRecord record) {
		// A null record means a page the server has no record for; otherwise the remote record's
		// fields are overwritten with local values.
		if (record == null)
			record = new PageRecord();
		record.setPageId(syncPage.getItemId());
		record.setLastChangeTime(syncPage.getChangeTime());
		record.setNotebookId(syncPage.getNotebookId());
		record.setBookmark(syncPage.isChecked());
		// A dirty local entry is sent with the deleted flag set.
		record.setDeleted(syncPage.isDirty());
		record.setTimeStamp(syncPage.getLabelIds());
		record.setFontSize(syncPage.getPageType());
		record.setBackground(syncPage.getFlag());
		record.setNotebookTitle(notebook.text);
		record.setNoteFontSize(notebook.kind);
		record.setNoteType(notebook.mode);
		record.setDefaultBackground(notebook.color);
		return record;
	}

	/**
	 * lastCheckTime is performSync's sinceTime: 0 means the remote list is complete, otherwise it
	 * holds only recent changes. Failures are collected in anyFailure so one bad page does not
	 * stop the rest; a single exception is thrown at the end.
	 */
	private void applyChanges(NoteServer server,
			long lastCheckTime, HashMap<Long, String> fileMap)
			throws Exception {

		boolean anyFailure = false;
		// With 3 remote records and 5 local entries the total is 9. progressDone rises once per
		// remote record and once per local entry that passes the filter in the second loop, so it
		// can end below the total.
		progress.progressTotal = remotePages.size() + 1 + localPages.size();
		Iterator iterator;
		
		// Each remote record is matched against localPages by a linear scan on page id.
		for (int i = 0; i < remotePages.size(); i++) {
			progress.progressDone ++;
			PageRecord remote = remotePages.get(i);
			ItemSyncState local = null;
			
			iterator = localPages.iterator();
			while (true) {
				if (!iterator.hasNext())
					break;
		
				ItemSyncState target = (ItemSyncState) iterator.next();
				if (target.getItemId() != remote.getPageId())
					continue;
				local = target;
				break;
			}

			// Unknown locally: a remote deletion needs nothing; otherwise the file is downloaded,
			// extracted and stored as a new page, with syncPage null.
			if (local == null) {
				if(remote.isDeleted())
					continue;
				SyncFileHelper.downloadPageFile(server, remote);
				SyncFileHelper.extractSyncFile(remote.getPageId());
				storePage(null, remote, true, false);
				continue;
			}
			
			if(remote.isDeleted() || local.isDirty()){
				// Deleted remotely while the local entry is a normal page.
				if(remote.isDeleted() && !local.isDirty()){
					// The local page is unchanged since the last sync, so the remote deletion is
					// applied here. A page matching store.scratch.id gets state 2 and a close
					// broadcast.
					if (local.getChangeTime() == local.getSyncedChangeTime()) {
						if (!NoteLock.tryLockShared()){
							throw new Exception();	
						}
						try {
							NoteStore store = NoteStore.getInstance();
							NotePage notebook = store.userRoot.findById(local.getNotebookId());
							if (notebook != null) {
								com.teltario.supernotepro.common.PageRecord page = notebook.pageList.findById(local.getItemId());
								if (page != null) {
									notebook.removePage(store, page);
									if (page.pageId == store.scratch.id) {
										service.setState(2);
										service.sendBroadcast(new Intent("com.teltario.supernotepro.sync.ACTION_PAGE_CLOSE"));
									}else{
										service.sendBroadcast(new Intent("com.teltario.supernotepro.sync.ACTION_OTHER"));
									}
									// This continue runs the finally block first, so the lock is
									// released.
									continue;
								}
							}
						}finally{
							NoteLock.unlockSync();
						}
						// Reached when the notebook or page can no longer be found locally.
						anyFailure = true;
						continue;
					}
					// Deleted remotely but changed locally: upload the local page
					if(!uploadPage(server, local, remote, fileMap)){
						anyFailure = true;
					}
					continue;
				}else if(local.isDirty() && !remote.isDeleted()){
					// A dirty local entry whose remote copy changed since the last sync is
					// replaced by the remote version. Otherwise downloadPage sends the local
					// record, which carries the deleted flag, and then removes the local entry.
					if (remote.getLastChangeTime() != local.getSyncedChangeTime()) {
						SyncFileHelper.downloadPageFile(server, remote);
						SyncFileHelper.extractSyncFile(remote.getPageId());
						storePage(local, remote, true, false);
						continue;
					}else{
						if(!downloadPage(server, local, remote, fileMap)){
							anyFailure = true;
						}
						continue;
					}
				}
				// Deleted on both sides: drop the local entry
				removePage(local);
				continue;
			}
			//Page in sync, incoming change is modification, apply change
			if (remote.getLastChangeTime() != local.getSyncedChangeTime()) {
				if (local.getChangeTime() == local.getSyncedChangeTime()) {
					SyncFileHelper.downloadPageFile(server, remote);
					SyncFileHelper.extractSyncFile(remote.getPageId());
					storePage(local, remote, true, false);
					continue;
				}
				// The download and extraction must come first, because duplicatePage ends with
				// storePage, which moves the extracted files into place.
				SyncFileHelper.downloadPageFile(server, remote);
				SyncFileHelper.extractSyncFile(remote.getPageId());
				if(!duplicatePage(server, local, remote, fileMap)){
					anyFailure = true;
				}
				continue;
			}
			
			// Remote unchanged, local page modified: upload it
			if (local.getChangeTime() != local.getSyncedChangeTime()) {
				if(!uploadPage(server, local, remote, fileMap)){
					anyFailure = true;
				}
				continue;
			}
			
			// Remote unchanged, local page moved to another notebook: upload it
			if(local.getNotebookId() != local.getSyncedNotebookId()){
				if(!uploadPage(server, local, remote, fileMap)){
					anyFailure = true;
				}
				continue;
			}
			//Page is in sync, incoming change is move, apply incoming changes
			if (remote.getNotebookId() != local.getSyncedNotebookId()) {
				if (!NoteLock.tryLockShared()){
					throw new Exception();	
				}
				try {
					NoteStore store = NoteStore.getInstance();
					NotePage fromNotebook = store.userRoot.findById(local.getNotebookId());
					if (fromNotebook != null) {						
						com.teltario.supernotepro.common.PageRecord page = fromNotebook.pageList.findById(local.getItemId());
						if (page != null) {
							NotePage toNotebook = store.userRoot.findById(remote.getNotebookId());
							if (toNotebook == null) {
								toNotebook = NoteStore.findById(store.userTrash, remote.getNotebookId());
								if (toNotebook != null) {
									store.userTrash.remove(toNotebook);
								}else{
									toNotebook = new NotePage(remote);
								}
								store.userRoot.append(toNotebook);
								try {
									store.saveRoot(SyncState.accountId);
								} catch (Exception ignored) {
									;
								}
							}
							fromNotebook.pageList.remove(page);
							fromNotebook.moveAttachments(page, toNotebook);
							toNotebook.pageList.append(page);
							store.cache.put(page.pageId, toNotebook);
							// Numbering is zero-based, so the appended page takes the last index.
							page.number = toNotebook.pageList.size - 1;
							// backupTime set to the new notebook id matches the check in
							// collectLocalPages, so the next scan does not see a pending move.
							page.backupTime = remote.getNotebookId();							
							try {
								fromNotebook.saveIndex();
							} catch (Exception ignored) {
								;
							}							
							try {
								toNotebook.saveIndex();
							} catch (Exception ignored) {
								;
							}
							service.sendBroadcast(new Intent("com.teltario.supernotepro.sync.ACTION_OTHER"));
							continue;
						}
					}
				}finally{
					NoteLock.unlockSync();	
				}
				// The source notebook or the page was not found.
				anyFailure = true;
			}
		}
		
		Log.v("robin", "compare page is now replaced!!");
		// Local pages missing from the remote list: drop deleted ones, upload the rest
		for (ItemSyncState local : localPages) {
			// For a full list every local entry is checked; for an incremental list only entries
			// with unsynced changes are. Entries found in remotePages were handled by the first
			// loop.
			if ((lastCheckTime <= 0) || (local.getChangeTime() != local.getSyncedChangeTime())) {
				progress.progressDone ++;
				boolean found = false;
				iterator = remotePages.iterator();
	
				while (iterator.hasNext()) {
					PageRecord loopPage = (PageRecord) iterator.next();
					if (loopPage.getPageId() == local.getItemId()) {
						found = true;
						break;
					}
				}
	
				if (found)
					continue;
				// A dirty entry missing on the server is removed locally. Any other entry is
				// uploaded with a null remote record, which clears its file hash.
				if (local.isDirty()) {
					removePage(local);
					continue;
				}
				if (!uploadPage(server, local, null, fileMap)) {
					anyFailure = true;
				}
			}			
		}
		
		if (anyFailure){
			throw new Exception();	
		}		
	}

	/**
	 * Searches userRoot and then userTrash for the notebook, and removes the id from pageList or,
	 * if it is absent there, from attachments. deletePage then runs for the id in either case. If
	 * the notebook is missing, nothing happens.
	 */
	private static void removePage(ItemSyncState syncPage) throws Exception {
		if (!NoteLock.tryLockShared()){
			throw new Exception();	
		}
		try {
			NoteStore store = NoteStore.getInstance();
			NotePage notebook = store.userRoot.findById(syncPage.getNotebookId());
			if (notebook == null) {
				notebook = store.userTrash.findById(syncPage.getNotebookId());
			}
			if (notebook != null) {
				com.teltario.supernotepro.common.PageRecord page = notebook.pageList.findById(syncPage.getItemId());
				if(page == null){
					com.teltario.supernotepro.common.PageRecord attach = notebook.attachments.findById(syncPage.getItemId());
					if (attach != null) {
						notebook.attachments.remove(attach);
					}
				}else{
					notebook.pageList.remove(page);
				}
				notebook.deletePage(syncPage.getItemId());
				try {
					notebook.saveIndex();
				} catch (Exception ignored) {
					;
				}
			}
		}finally{
			NoteLock.unlockSync();	
		}
	}

	/**
	 * Installs a downloaded page. An existing local entry is first unlinked from its old place,
	 * then the target notebook is resolved, the extracted files are moved into the data folder,
	 * and the page record is added or updated. isModified controls the broadcast, and flag becomes
	 * the record's invalid field.
	 */
	private void storePage(ItemSyncState syncPage, PageRecord remotePage, boolean isModified, boolean flag) throws Exception {
		if (!NoteLock.tryLockShared()){
			throw new Exception();	
		}
		try {
			NoteStore store = NoteStore.getInstance();
			long pageId = remotePage.getPageId();
			if (syncPage != null) {
				NotePage fromNotebook;
				com.teltario.supernotepro.common.PageRecord page;
				// A normal page is looked up in userRoot. It is unlinked only when the remote
				// record names a different notebook, so a same-notebook update keeps its list
				// position.
				if (!syncPage.isDirty()) {
					fromNotebook = NoteStore.findById(store.userRoot, syncPage.getNotebookId());
					page = fromNotebook.pageList.findById(pageId);
					if (page == null) {
						throw new Exception();						
					}
					if (remotePage.getNotebookId() != syncPage.getNotebookId()) {
						fromNotebook.removePage(store, page);
					}
				}else{ 
					// A dirty entry is looked up in attachments, in userRoot or userTrash, and is
					// always removed there before the remote page is stored.
					fromNotebook = store.userRoot.findById(syncPage.getNotebookId());
					if (fromNotebook == null) {
						fromNotebook = store.userTrash.findById(syncPage.getNotebookId());
					}
					page = fromNotebook.attachments.findById(pageId);
					if (page == null) {
						throw new Exception();							
					}
					fromNotebook.attachments.remove(page);
					try {
						fromNotebook.saveIndex();
					} catch (Exception ignored) {
						;
					}					
				}				
			}			
			
			NotePage toNotebook = NoteStore.findById(store.userRoot, remotePage.getNotebookId());
			// The same resolution as in applyChanges: userRoot first, then a notebook restored
			// from userTrash, else a new NotePage built from the remote record. The root is saved
			// only when it changed.
			if (toNotebook == null) {
				toNotebook = NoteStore.findById(store.userTrash, remotePage.getNotebookId());
				if (toNotebook != null) {
					store.userTrash.remove(toNotebook);
				} else {
					toNotebook = new NotePage(remotePage);
				}
				store.userRoot.append(toNotebook);
				try {
					store.saveRoot(SyncState.accountId);
				} catch (Exception ignored) {
					;
				}				
			}
			if(syncPage != null){
				syncPage.setNotebookId(remotePage.getNotebookId());
				syncPage.setSyncedNotebookId(remotePage.getNotebookId());					
			}

			// The final path is dataDir + accountId + "/" + noteId + "/" + pageId; any old copy is
			// deleted before the rename puts the new one there.
			File targetZipFile = new File(AppSettings.dataDir + SyncState.accountId + "/" + toNotebook.noteId + "/"+ remotePage.getPageId() + "");
			SuperNoteUtils.deleteRecursively(targetZipFile);
			new File(AppSettings.dataDir + SyncState.accountId + "/" + toNotebook.noteId).mkdirs();
			// The source is the folder in the external temp sync directory named by page id.
			new File(Environment.getExternalStorageDirectory() + "/supernotepro_temp/sync/" + remotePage.getPageId()).renameTo(targetZipFile);
			com.teltario.supernotepro.common.PageRecord loadPage = toNotebook.findPage(pageId);
			// A page not yet in the notebook is appended with the next index and cached under its
			// id. A known page is updated in place.
			if (loadPage == null) {
				loadPage = new com.teltario.supernotepro.common.PageRecord(remotePage);
				loadPage.invalid = flag;					
				toNotebook.pageList.append(loadPage);
				loadPage.number = toNotebook.pageList.size - 1;
				store.cache.put(loadPage.pageId, toNotebook);
			}else{
				loadPage.updateFromSync(remotePage);
				loadPage.invalid = flag;
				store.cache.put(loadPage.pageId, toNotebook);
			}
			try {
				toNotebook.saveIndex();
			} catch (Exception ignored) {
				;
			}
			
			// duplicatePage passes false here and sends its own broadcast.
			if (isModified) {
				if (pageId == store.scratch.id) {
					service.setState(1);
					service.sendBroadcast(new Intent("com.teltario.supernotepro.sync.ACTION_PAGE_RELOAD"));
				} else {
					service.sendBroadcast(new Intent("com.teltario.supernotepro.sync.ACTION_OTHER"));
				}
			}
			
		}finally{
			NoteLock.unlockSync();	
		}
	}

	/**
	 * Returns true if any page changed (purgeTime against accessTime, or a notebook move) or any
	 * attachment exists. False lets performSync request only changes since
	 * SyncState.uploadedBytes.
	 */
	private static boolean collectLocalPages() throws Exception {
		boolean result = false;
		// Pages are read only from notebooks in userRoot, while attachments come from both
		// userRoot and userTrash notebooks.
		localPages = new ArrayList();
		if (!NoteLock.tryLockShared()){
			throw new Exception();	
		}
		try {
			NoteStore store = NoteStore.getInstance();
			NotePage notebook = store.userRoot.head;
			while (notebook != null) {
				com.teltario.supernotepro.common.PageRecord page = notebook.pageList.head;
				while (page != null) {
					localPages.add(new ItemSyncState(page, false, notebook.noteId));
					// The page counts as changed when purgeTime differs from accessTime, or when
					// backupTime differs from its current notebook id.
					if (page.purgeTime != page.accessTime){
						result = true;
					}else if(page.backupTime != notebook.noteId){
						result = true;
					}
					page = page.next;
				}
				page = notebook.attachments.head;
				while (page != null) {
					localPages.add(new ItemSyncState(page, true, notebook.noteId));
					// Any attachment alone makes the result true.
					page = page.next;
					result = true;
				}
				notebook = notebook.nextPage;
			}
			notebook = store.userTrash.head;
			while (notebook != null) {
				com.teltario.supernotepro.common.PageRecord page = notebook.attachments.head;			
				while (page != null) {
					localPages.add(new ItemSyncState(page, true, notebook.noteId));
					page = page.next;
					result = true;
				}			
				notebook = notebook.nextPage;
			}		
			return result;
		}finally{
			NoteLock.unlockSync();	
		}
	}

	/**
	 * Returns false when packing, the notebook lookup or the upload fails, and also when the id is
	 * not in the notebook's pageList. The lock is released during packing and the network call.
	 */
	private static boolean uploadPage(NoteServer server, ItemSyncState syncPage, PageRecord remotePage, HashMap<Long, String> fileMap) throws Exception {
		
		try{
			// The notebook folder under dataDir is packed, with the item id as both source and
			// target id.
			SyncFileHelper.packSyncFile(AppSettings.dataDir + SyncState.accountId + "/" + syncPage.getNotebookId() + "/",
					syncPage.getItemId(), syncPage.getItemId());	
		}catch (Exception ex){
			return false;	
		}		
		
		if (!NoteLock.tryLockShared()){
			throw new Exception();	
		}
		NotePage notebook = null;
		try {
			notebook = NoteStore.getInstance().userRoot.findById(syncPage.getNotebookId());
		}finally{
			NoteLock.unlockSync();	
		}
		
		if (notebook == null) {
			return false;
		}
		boolean success = false;
		PageRecord info = fillRecord(notebook, syncPage, remotePage);
		// With no remote record, or a deleted one, the hash is cleared.
		if (remotePage == null || remotePage.isDeleted())
			info.setFileSha("");
		try {
			SyncFileHelper.uploadPage(server, info, fileMap);
			success = true;
		} catch (Exception ignored) {
		    ;
		}
		if (!success) {
			return false;
		} else {
			// This is set as soon as the upload succeeds, before the lookups below that can still
			// return false.
			syncPage.setSyncedNotebookId(syncPage.getNotebookId());
			if (!NoteLock.tryLockShared()) {
				throw new Exception();	
			}
			try {
				NoteStore store = NoteStore.getInstance();
				notebook = store.userRoot.findById(syncPage.getNotebookId());
				if (notebook == null) {
					return false;
				}
				com.teltario.supernotepro.common.PageRecord existingPage = notebook.pageList.findById(syncPage.getItemId());
				if (existingPage == null) {
					return false;
				}
				
				// Setting purgeTime and accessTime equal, and backupTime to the current notebook,
				// makes the next collectLocalPages treat the page as unchanged.
				existingPage.purgeTime = syncPage.getChangeTime();
				existingPage.accessTime = syncPage.getChangeTime();
				existingPage.backupTime = syncPage.getNotebookId();
				try {
					notebook.saveIndex();
				} catch (Exception ignored) {
					;
				}
				return true;
			}finally{
				NoteLock.unlockSync();	
			}			
		}
	}

	/**
	 * Resolves a conflict where both sides changed. The local edits are packed under a new page id
	 * and uploaded as a separate page. The local files are then renamed to that id, and the remote
	 * version is stored under the original id. Returns false on pack, lookup or upload failure.
	 */
	private boolean duplicatePage(NoteServer server, ItemSyncState syncPage, PageRecord remotePage, HashMap<Long, String> fileMap) throws Exception {
		
		NotePage notebook;
		
		// createNoteDir supplies the new page id, and the pack and upload use it.
		long folderId = NoteStore.getInstance().createNoteDir(AppSettings.dataDir + SyncState.accountId + "/" + syncPage.getNotebookId() + "/");
		PageRecord duplicate = new PageRecord(remotePage);
		boolean success = false;
		try {
			// The local page's contents are packed under the new id.
			SyncFileHelper.packSyncFile(AppSettings.dataDir + SyncState.accountId + "/" + syncPage.getNotebookId() + "/", syncPage.getItemId(), folderId);
			success = true;
		} catch (IOException ignored) {
			;
		}		
		if (!success) {
			return false;
		}
		
		duplicate.setPageId(folderId);
		// The hash and remote id are cleared so the record does not carry the remote page's
		// values.
		duplicate.setFileSha("");
		duplicate.setLastChangeTime(syncPage.getChangeTime());
		duplicate.setNotebookId(syncPage.getNotebookId());
		duplicate.setBookmark(syncPage.isChecked());
		duplicate.setBackground(syncPage.getFlag());
		duplicate.setDeleted(false);
		duplicate.setTimeStamp(syncPage.getLabelIds());
		duplicate.setFontSize(syncPage.getPageType());
		duplicate.setRemoteId("");
		
		if (!NoteLock.tryLockShared()){
			throw new Exception();	
		}
		try {
			notebook = NoteStore.getInstance().userRoot.findById(syncPage.getNotebookId());
			if(notebook == null){
				return false;
			}
			duplicate.setNotebookTitle(notebook.text);
			duplicate.setDefaultBackground(notebook.color);
			duplicate.setNoteFontSize(notebook.kind);
			duplicate.setNoteType(notebook.mode);
		}finally{
			NoteLock.unlockSync();	
		}
		
		success = false;
		try {
			SyncFileHelper.uploadPage(server, duplicate, fileMap);
			success = true;
		} catch (Exception ignored) {
		    ;
		}
		if (!success) {
			return false;
		} else {
			if (!NoteLock.tryLockShared()) {
				throw new Exception();
			}
			
			try {
				NoteStore store = NoteStore.getInstance();
				notebook = store.userRoot.findById(syncPage.getNotebookId());
				if (notebook == null) 
					return false;
				
				com.teltario.supernotepro.common.PageRecord existingPage = notebook.pageList.findById(syncPage.getItemId());
				if (existingPage == null) 
					return false;
				
				// Keep the local version as a new page under the freshly allocated id
				File duplicateFile = new File(notebook.getDir() + "/" + folderId);
				duplicateFile.delete();
				// The copy keeps the local content and goes right after the original, and the
				// notebook is renumbered.
				com.teltario.supernotepro.common.PageRecord replacePage = existingPage.copyWithIndex(0);
				new File(notebook.getDir() + "/" + replacePage.pageId).renameTo(duplicateFile);
				replacePage.pageId = folderId;
				// Equal times make the next collectLocalPages treat the copy as unchanged.
				replacePage.accessTime = replacePage.purgeTime = duplicate.getLastChangeTime();
				replacePage.invalid = true;
				notebook.pageList.insertAfter(existingPage, replacePage);
				store.cache.put(replacePage.pageId, notebook);
				notebook.renumberPages();
				
				notebook.modifiedTime = System.currentTimeMillis();
				try {
					store.saveRoot(SyncState.accountId);
				} catch (Exception ignored) {
					;
				}
				
				// The original page is marked unchanged, since storePage below overwrites it with
				// the remote version.
				existingPage.purgeTime = existingPage.accessTime;
				existingPage.invalid = true;

				try {
					notebook.saveIndex();
				} catch (Exception ignored) {
					;
				}
							
				// Called while this method still holds NoteLock. storePage calls tryLockShared again, so
				// it only proceeds if the lock allows re-entry.
				storePage(syncPage, remotePage, false, true);
				
				if (existingPage.pageId == store.scratch.id) {
					service.setState(1);
					service.sendBroadcast(new Intent("com.teltario.supernotepro.sync.ACTION_PAGE_RELOAD"));
				} else {
					service.sendBroadcast(new Intent("com.teltario.supernotepro.sync.ACTION_OTHER"));
				}
				
			}finally{
				NoteLock.unlockSync();
			}
		}		
		
		return true;
	}

	/**
	 * Creates an empty id.file in the temp sync folder, then sends the record built from the local
	 * entry, which carries the deleted flag. On success it removes the local entry. An upload
	 * exception of any kind gives false.
	 */
	private static boolean downloadPage(NoteServer server, ItemSyncState syncPage, PageRecord remotePage, HashMap<Long, String> fileMap) throws Exception {
		
		String targetFolder = Environment.getExternalStorageDirectory() + "/supernotepro_temp/sync";
		File target = new File(targetFolder);
		
		if (!target.exists()) {
			target.mkdirs();
		}
		
		File targetFile = new File(targetFolder, syncPage.getItemId() + ".file");
		
		try {
			targetFile.createNewFile();
		} catch (IOException ignored) {
			return false;
		}
		
		if (!NoteLock.tryLockShared()) {
			throw new Exception();	
		}
		NotePage notebook = null;
		try {
			NoteStore store = NoteStore.getInstance();
			notebook = store.userRoot.findById(syncPage.getNotebookId());		
			// The notebook may be in the trash, because dirty entries also come from trashed
			// notebooks.
			if (notebook == null) {
				notebook = store.userTrash.findById(syncPage.getNotebookId());
				if(notebook == null)
					return false;				
			}
			
		}finally{
			NoteLock.unlockSync();	
		}
		
		PageRecord remote = fillRecord(notebook, syncPage, remotePage);
		boolean success = false;
		try {
			SyncFileHelper.uploadPage(server, remote, fileMap);
			success = true;
		} catch (RemoteException e) {
		    ;
		} catch (Exception e) {
		    ;
		}
		
		if (!success ) {
			return false;
		} else {
			removePage(syncPage);
			return true;
		}
	}

	public final long performSync(NoteServer server) throws RemoteException,	SyncException, SyncFailureException {
		try {
			// Reset so that the quota check below runs only if lastCheckTime is nonzero after
			// fetchFileList.
			SyncState.lastCheckTime = 0;
			long sinceTime = 0L;
			// sinceTime stays 0, which requests the full remote list, whenever any local page
			// changed or any attachment exists.
			if (!collectLocalPages())
				sinceTime = SyncState.uploadedBytes;
				
			HashMap<Long, String> fileMap = new HashMap();
			remotePages = new ArrayList();
			long listTime = SyncFileHelper.fetchFileList(server, progress, sinceTime, remotePages, fileMap);
			SyncEntry2 syncInfo = null;
			int currentVersion = 0;
			if (SyncState.lastCheckTime != 0) {
				syncInfo = SyncState.findEntry();
				boolean forceSync = SyncState.shouldSync(SyncState.lastCheckTime);
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(SyncState.lastCheckTime);
				// Year × 12 + month gives a month index, so subtracting two indexes counts months.
				currentVersion = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
				
				if (syncInfo != null) {
					if (!forceSync) {
						// Allow 20 pages per month since the recorded entry
						int months = currentVersion - syncInfo.lastSyncedVersion + 1;
						// For example, a stored lastSyncedVersion 1 month back gives months 2 and
						// allows 40 items. With countItems 150 and pendingVersion 100, 50 exceeds
						// 40 and the sync fails before any change is applied.
						if (months * 20 < NoteStore.countItems() - syncInfo.pendingVersion)
							throw new SyncFailureException();
					}
				}
			}
			
			Log.d("SuperNote", sinceTime + "---------" + listTime);
			applyChanges(server, sinceTime, fileMap);
			// An entry is recorded only if none existed, and only after applyChanges finished
			// without throwing.
			if (syncInfo == null){
				if (SyncState.lastCheckTime != 0){
					SyncState.updateEntry(currentVersion, NoteStore.countItems());					
				}
			}	
			return listTime;
		} catch (Exception e) {
			// The original exception propagates with its own type.
			throw sneakyThrow(e);
		}
	}

	public final void syncPage(NoteServer server, long pageId) throws RemoteException, SyncException, SyncFailureException {
		try {
			HashMap<Long, String> fileMap = new HashMap();
			// remotePage may be null, which below means the server has no copy.
			PageRecord remotePage = SyncFileHelper.fetchPage(server, pageId, fileMap);
			this.progress.syncing = true;
			
			if (!NoteLock.tryLockShared()){
				throw new Exception();	
			}
			ItemSyncState localPage = null;
			try {
				NoteStore store = NoteStore.getInstance();
				NotePage notebook = store.userRoot.head;
				// break leaves only the inner loop, so the scan goes on through later notebooks.
				// Only pages in userRoot are searched, and an id not found leaves localPage null
				// and nothing is done.
				while ((notebook) != null) {
					com.teltario.supernotepro.common.PageRecord page = notebook.pageList.head;
					while (page != null) {
						if (pageId == page.pageId) {
							localPage = new ItemSyncState(page, false, notebook.noteId);
							break;
						}
						page = page.next;
					}
					notebook = notebook.nextPage;
				}			
			}finally{
				NoteLock.unlockSync();	
			}
			

			if (localPage != null) {
				// The same decisions as in applyChanges for a matched page, but a failure throws
				// at once instead of being collected.
				if (remotePage == null) {
					if (!uploadPage(server, localPage, null, fileMap)){
						throw new Exception();
					}
				} else if (!remotePage.isDeleted()) {
					if(remotePage.getLastChangeTime() != localPage.getSyncedChangeTime()){
						if (localPage.getChangeTime() == localPage.getSyncedChangeTime()) {
							SyncFileHelper.downloadPageFile(server, remotePage);
							SyncFileHelper.extractSyncFile(remotePage.getPageId());
							storePage(localPage, remotePage, true, false);
						}else {
							SyncFileHelper.downloadPageFile(server, remotePage);
							SyncFileHelper.extractSyncFile(remotePage.getPageId());
							if (!duplicatePage(server, localPage, remotePage, fileMap)){
								throw new Exception();
							}
						}
					}else{
						if(localPage.getChangeTime() != localPage.getSyncedChangeTime()){
							if(!uploadPage(server, localPage, remotePage, fileMap)){
								throw new Exception();
							}
						}
					}
				}else{
					// Deleted remotely: an unchanged local page is removed, and a changed one is
					// uploaded again.
					if(localPage.getChangeTime() == localPage.getSyncedChangeTime()){
						if (!NoteLock.tryLockShared()){
							throw new Exception();	
						}
						try {
							NoteStore store = NoteStore.getInstance();
							NotePage notebook = store.userRoot.findById(localPage.getNotebookId());
							if (notebook == null) {
								// This return still runs the finally block and releases the lock.
								return;
							}
							com.teltario.supernotepro.common.PageRecord page = notebook.pageList.findById(localPage.getItemId());
							if (page == null) {
								return;
							}
							notebook.removePage(store, page);
							if (page.pageId == store.scratch.id) {
								service.setState(2);
								service.sendBroadcast(new Intent("com.teltario.supernotepro.sync.ACTION_PAGE_CLOSE"));
							} else {
								service.sendBroadcast(new Intent("com.teltario.supernotepro.sync.ACTION_OTHER"));
							}
							return;						
						}finally{
							NoteLock.unlockSync();						
						}		
					}else{
						if(!uploadPage(server, localPage, remotePage, fileMap)){
							throw new Exception();
						}					
					}								
				}
			}
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// At each call site T is inferred as RuntimeException, and the cast is erased, so the
		// checked exception passes through unwrapped. The RuntimeException return type lets
		// callers write throw sneakyThrow(e).
		throw (T) thrown;
	}
}
