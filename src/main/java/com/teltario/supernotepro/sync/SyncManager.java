/*
 * Reconciles the notebooks held in NoteStore with a task table kept by SyncStore and uploaded
 * through NoteServer. syncTable is the entry point: loadLocalTasks snapshots each notebook in the
 * root and trash lists as a NoteSyncState, and the stored table is loaded into the static
 * pendingTasks list. Then either the local states are appended and uploaded, or the remote table
 * is downloaded and syncAll merges both sides before the upload. Afterwards updateModifiedTime
 * stamps the local pages. Code that touches NoteStore runs between NoteLock.tryLockShared and
 * unlockSync in a finally block, and a failed lock attempt becomes a plain Exception.
 */
package com.teltario.supernotepro.sync;

import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.teltario.supernotepro.common.IndexList;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.common.PageRecord;
import com.teltario.supernotepro.remote.NoteServer;
import com.teltario.supernotepro.remote.RemoteException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SyncManager {
	private final SyncService service;
	/**
	 * Remote side of the merge: tasks loaded from SyncStore, static so the static helpers can
	 * reach it.
	 */
	private static ArrayList pendingTasks;
	private SyncStore store;
	/**
	 * Local side: one NoteSyncState per root or trash notebook, filled by loadLocalTasks.
	 */
	private static ArrayList items;

	public SyncManager(SyncService service) {
		items = new ArrayList();
		store = new SyncStore();
		this.service = service;
	}

	/**
	 * Linear search by note id; a null list yields null, so syncAll can pass a missing table.
	 */
	private static NoteSyncState findTaskById(ArrayList list, long id) {
		if (list != null) {
			Iterator iterator = list.iterator();
			while (iterator.hasNext()) {
				NoteSyncState task = (NoteSyncState) iterator.next();
				if (task.getNoteId() == id)
					return task;
			}
		}
		return null;
	}

	private static void updateModifiedTime(NoteStore store, NoteSyncState state) {
		// Runs only after an upload. A changed root notebook gets its modified and synced times
		// set to the state's created time. A changed notebook found only in the trash is deleted
		// from disk and removed from the trash list.
		if (state.isTimestampChanged(state.getCreatedTime().longValue())) {
			NotePage notePage = store.userRoot.findById(state.getNoteId());
			if (notePage == null) {
				notePage = store.userTrash.findById(state.getNoteId());
				if (notePage != null) {
					notePage.deleteDir();
					store.userTrash.remove(notePage);
				}
			} else {
				notePage.modifiedTime = state.getCreatedTime().longValue();
				notePage.syncedAt = state.getCreatedTime().longValue();
			}
		}
	}

	/**
	 * The task looked up by id must exist, or a NullPointerException follows. syncAll only calls
	 * this for ids it matched in a clone of pendingTasks, so the lookup returns that same object.
	 */
	private static void mergeIntoExisting(NoteSyncState state) {
		NoteSyncState pending = findTaskById(pendingTasks, state.getNoteId());
		pending.copyFrom(state);
		pending.setTimestamp(state.getCreatedTime().longValue());
	}

	/**
	 * Walks every notebook, not just the current one. A record's bookmark becomes true exactly
	 * when its page id is in the pending dirty-item list. Records outside that list are only reset
	 * if they belong to the current note. An index is saved only when a flag changed, and save
	 * errors are ignored.
	 */
	private static void applyLabelFlags(NoteStore store, NoteSyncState pending,
			NoteSyncState current) {
		List dirtyIds = pending.getDirtyItemIds();
		for (NotePage page = store.userRoot.head; page != null; page = page.nextPage) {
			boolean changed = false;

			for (PageRecord rec = page.pageList.head; rec != null; rec = rec.next) {
				boolean flag = dirtyIds.contains(rec.pageId);
				if ((flag || page.noteId == current.getNoteId())
						&& rec.bookmarked != flag) {
					changed = true;
					rec.bookmarked = flag;
				}
			}
			if (changed) {
				try {
					page.saveIndex();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Same walk as applyLabelFlags, but it drives the invalid flag from the pending deleted-item
	 * list.
	 */
	private static void applyCategoryFlags(NoteStore store,
			NoteSyncState pending, NoteSyncState current) {
		List removedIds = pending.getDeletedItemIds();
		for (NotePage page = store.userRoot.head; page != null; page = page.nextPage) {
			boolean changed = false;

			for (PageRecord rec = page.pageList.head; rec != null; rec = rec.next) {
				boolean flag = removedIds.contains(rec.pageId);
				if ((flag || page.noteId == current.getNoteId())
						&& rec.invalid != flag) {
					changed = true;
					rec.invalid = flag;
				}
			}
			if (changed) {
				try {
					page.saveIndex();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Reorders the local notebook to the pending order. Listed pages move first in that order, and
	 * any unlisted pages keep their old order behind them. Example: pending [3,1] and local
	 * [1,2,3] give [3,1,2]. Returns false when either list is null, the lists are equal, or the
	 * notebook is missing.
	 */
	private static boolean replaceTableContents(NoteStore store,
			NoteSyncState pending, NoteSyncState current) {
		List pendingIds = pending.getItemIds();
		List currentIds = current.getItemIds();
		if (pendingIds != null && currentIds != null
				&& !pendingIds.equals(currentIds)) {
			NotePage notePage = store.userRoot
					.findById(current.getNoteId());
			if (notePage != null) {
				IndexList indexList = new IndexList();

				for (Iterator iterator = pendingIds.iterator(); iterator
						.hasNext();) {
					PageRecord rec = notePage.pageList
							.findById(((Long) iterator.next()).longValue());
					if (rec != null) {
						notePage.pageList.remove(rec);
						indexList.append(rec);
					}
				}

				indexList.appendAll(notePage.pageList);
				notePage.pageList = indexList;
				notePage.renumberPages();
				try {
					notePage.saveIndex();
				} catch (Exception e) {
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Permanently removes a trashed notebook; returning early inside try still releases the lock.
	 */
	private static void deleteFromDeleted(NoteSyncState state) throws Exception {
		if (NoteLock.tryLockShared()) {
			try {
				NoteStore store = NoteStore.getInstance();
				NotePage notePage = store.userTrash.findById(state
						.getNoteId());
				if (notePage == null)
					return;
				notePage.deleteDir();
				store.userTrash.remove(notePage);
				try {
					store.saveRoot(SyncState.accountId);
				} catch (Exception e) {
				}
			} finally {
				NoteLock.unlockSync();
			}
		} else
			throw new Exception();
	}

	/**
	 * Copies a remote task onto local notebooks. Deleted tasks are skipped. isNew must match
	 * reality: true requires that no notebook has the id yet, and false requires that one exists.
	 * A mismatch throws, and the finally block releases the lock.
	 */
	private void pushTask(NoteSyncState state, boolean isNew) throws Exception {
		if (state.isDirty())
			return;
		if (NoteLock.tryLockShared()) {
			try {
				NoteStore store = NoteStore.getInstance();
				NotePage notePage = store.userRoot.findById(state.getNoteId());

				if (notePage == null) {
					if (isNew == false) {
						throw new Exception();
					}

					notePage = new NotePage(state);
					store.userRoot.append(notePage);
				} else {
					if (isNew == true) {
						throw new Exception();
					}
					notePage.noteId = state.getNoteId();
					notePage.color = state.getRevision();
					notePage.text = state.getSyncKey();
					notePage.folder = SyncState.accountId;
					notePage.kind = state.getStyle();
					notePage.mode = state.getFolderId();
					notePage.modifiedTime = state.getTimestamp();
					notePage.syncedAt = state.getTimestamp();
					notePage.locked = state.isLocked();
				}
				try {
					store.saveRoot(SyncState.accountId);
				} catch (Exception e) {
				}
				// Tells other components that the notebook list changed.
				service.sendBroadcast(new Intent("com.teltario.supernotepro.sync.ACTION_OTHER"));
			} finally {
				NoteLock.unlockSync();
			}
		} else
			throw new Exception();
	}

	/**
	 * Returns true if any root or trash notebook reports a timestamp change; every notebook is
	 * still added to items.
	 */
	private static boolean loadLocalTasks() throws Exception {
		boolean ret = false;
		if (NoteLock.tryLockShared()) {
			try {
				NoteStore store = NoteStore.getInstance();

				for (NotePage notePage = store.userRoot.head; notePage != null; notePage = notePage.nextPage) {
					NoteSyncState state = new NoteSyncState(notePage, false);
					if (!ret)
						ret = state.isTimestampChanged(state.getCreatedTime()
								.longValue());
					items.add(state);
				}

				for (NotePage notePage = store.userTrash.head; notePage != null; notePage = notePage.nextPage) {
					NoteSyncState state = new NoteSyncState(notePage, true);
					if (!ret)
						ret = state.isTimestampChanged(state.getCreatedTime()
								.longValue());
					items.add(state);
				}

				return ret;
			} finally {
				NoteLock.unlockSync();
			}
		} else
			throw new Exception();
	}

	/**
	 * Always returns true when it returns. Any RemoteException other than code 10 or the code 8
	 * raised by a failed download is swallowed.
	 */
	private boolean downloadTableInfo(NoteServer server) throws RemoteException,
			IOException {
		try {
			Log.v("mira", "downloadTableInfo: ");
			// The previous book.info is deleted first so that reload never reads stale data if the
			// download fails.
			String bookDir = Environment.getExternalStorageDirectory() + "/supernotepro_temp/sync";
			File localBookDir = new File(bookDir);
			if (localBookDir.exists() == false) {
				localBookDir.mkdirs();
			}

			String localFilePath = bookDir + "/" + "book.info";
			File fileLocalBook = new File(localFilePath);
			if (fileLocalBook.exists())
				fileLocalBook.delete();

			int ret = server.download(SyncState.pendingUrl, localFilePath);
			// Any result other than 1 becomes code 8, which the catch below rethrows.
			if (ret != 1)
				throw new RemoteException(8);
			this.store.reload();
		} catch (RemoteException e) {
			if (e.getCode() == 10 || e.getCode() == 8)
				throw e;
		}
		return true;
	}

	public final String syncTable(NoteServer server, String accessKey) {
		try {
			boolean someTasksModified = loadLocalTasks();
			// Nothing happens unless a local change exists or a pending token is set.
			if (someTasksModified || (SyncState.pendingToken != null && SyncState.pendingToken.length() > 0)) {
				boolean isSafe = store.checkRemote(server);
				String token = SyncState.pendingToken;
				boolean isTokenEmpty = token == null || token.length() == 0;
				String result = null;
				pendingTasks = (ArrayList) store.loadTasks();

				// Fast path: the remote table passes checkRemote and the token is absent or equals
				// the caller's key. Local states are then appended and uploaded without a merge.
				// With no local change, the method returns null without uploading.
				if (isSafe
						&& (isTokenEmpty || token.equals(accessKey) == true)) {
					if (someTasksModified) {
						Iterator iterator = items.iterator();
						while (iterator.hasNext()) {
							NoteSyncState item = (NoteSyncState) iterator.next();
							addToPending(item);
						}
					}else{
						return null;
					}
					store.save();
					result = store.upload(server);
					// Stamps local pages only after the upload has produced a result.
					if (NoteLock.tryLockShared()) {
						try {
							NoteStore noteStore = NoteStore.getInstance();
							Iterator iterator2 = items.iterator();
							while (iterator2.hasNext()) {
								NoteSyncState item = (NoteSyncState) iterator2
										.next();
								updateModifiedTime(noteStore, item);
							}
							try {
								noteStore.saveRoot(SyncState.accountId);
							} catch (Exception e) {
							}
						} finally {
							NoteLock.unlockSync();
						}
					} else
						throw new Exception();
				} else {

					// Otherwise the remote table is fetched and merged before uploading.
					downloadTableInfo(server);
					syncAll();
					store.save();
					result = store.upload(server);
					if (NoteLock.tryLockShared()) {
						try {
							NoteStore noteStore = NoteStore.getInstance();
							Iterator iterator2 = items.iterator();
							while (iterator2.hasNext()) {
								NoteSyncState item = (NoteSyncState) iterator2
										.next();
								updateModifiedTime(noteStore, item);
							}
							try {
								noteStore.saveRoot(SyncState.accountId);
							} catch (Exception e) {
							}
						} finally {
							NoteLock.unlockSync();
						}
					} else
						throw new Exception();
				}
				return result;
			}
			return null;
		} catch (Exception e) {
			// Wraps checked and unchecked exceptions alike so that syncTable needs no throws
			// clause.
			throw sneakyThrow(e);
		}
	}

	/**
	 * Adds a copy stamped with the created time, leaving the local item untouched.
	 */
	private static void addToPending(NoteSyncState state) {
		NoteSyncState temp = new NoteSyncState(state);
		temp.setTimestamp(state.getCreatedTime().longValue());
		pendingTasks.add(temp);
	}

	private void syncAll() throws Exception {
		if (items != null || pendingTasks != null) {
			ArrayList tmpList = null;
			if (pendingTasks != null)
				tmpList = (ArrayList) pendingTasks.clone();
			Iterator iterator = items.iterator();

			while (iterator.hasNext()) {
				NoteSyncState state = (NoteSyncState) iterator.next();
				boolean isDeleted = state.isDirty();
				boolean isModified = state.isTimestampChanged(state
						.getCreatedTime().longValue());
				NoteSyncState moveTask = findTaskById(tmpList,
						state.getNoteId());

				// No remote task exists for this id. A local deletion is purged from the trash,
				// and anything else is queued for upload.
				if (moveTask == null) {
					if (isDeleted) {
						deleteFromDeleted(state);
					} else {
						addToPending(state);
					}
				} else {
					boolean toDeleted = moveTask.isDirty();
					boolean toModified = moveTask.isTimestampChanged(state
							.getTimestamp());
					// Deleted on both sides: the trash copy is purged and the switch is skipped,
					// so cases 12 to 15 never occur.
					if (toDeleted && isDeleted) {
						deleteFromDeleted(state);
					} else {
						// bit 0: toModified, bit 1: isModified,
						// bit 2: toDeleted, bit 3: isDeleted
						switch ((toModified ? 1 : 0)
								| (isModified ? 1 : 0) << 1
								| (toDeleted ? 1 : 0) << 2
								| (isDeleted ? 1 : 0) << 3) {
						// Case 0, unchanged on both sides, needs no action.
						default:
							break;

						// Only the remote task changed. Example: toModified true and the rest
						// false gives 1. The remote order and flags are applied locally, then
						// pushTask copies the metadata.
						case 1:
							if (NoteLock.tryLockShared()) {
								try {
									NoteStore noteStore = NoteStore
											.getInstance();
									replaceTableContents(noteStore, moveTask,
											state);
									applyLabelFlags(noteStore, moveTask, state);
									applyCategoryFlags(noteStore, moveTask,
											state);
									pushTask(moveTask, false);
								} finally {
									NoteLock.unlockSync();
								}
							} else
								throw new Exception();
							break;

						// The local side changed and the remote side is not deleted, so local data
						// overwrites the remote task.
						case 2: // fall through
						case 3:
							mergeIntoExisting(state);
							break;

						// Deleted remotely and unchanged locally. An empty local notebook is
						// deleted; a non-empty one is merged back into the table. A missing
						// notebook skips both, and the break still unlocks through finally.
						case 4: // fall through
						case 5:
							if (NoteLock.tryLockShared()) {
								try {
									NoteStore noteStore = NoteStore
											.getInstance();
									NotePage notePage = noteStore.userRoot
											.findById(state.getNoteId());
									if (notePage == null)
										break;
									if (notePage.pageList.size == 0) { // count == 0
										notePage.deleteDir();
										noteStore.userRoot.remove(notePage);
										try {
											noteStore
													.saveRoot(SyncState.accountId);
										} catch (Exception e) {
										}
										service.sendBroadcast(new Intent("com.teltario.supernotepro.sync.ACTION_OTHER"));
									} else {
										mergeIntoExisting(state);
									}
								} finally {
									NoteLock.unlockSync();
								}
							} else
								throw new Exception();
							break;
						// Deleted remotely but edited locally: the local edit wins.
						case 6: // fall through
						case 7:
							mergeIntoExisting(state);
							break;

						// Deleted locally and the remote task is not modified. The local deletion
						// is merged into the table.
						case 8: // fall through
						case 0xa:
							mergeIntoExisting(state);
							Log.v("mira", "No.4");
							break;

						// Deleted locally while the remote task was modified, e.g. 1|0|0|8 = 9.
						// The local state still overwrites the remote task.
						case 9: // fall through
						case 0xb:
							mergeIntoExisting(state);
							Log.v("mira", "No.5");
							break;

						}
					}
					tmpList.remove(moveTask);
				}
			}

			// Tasks left only on the remote side become new local notebooks unless they are marked
			// deleted.
			Iterator it = tmpList.iterator();
			while (it.hasNext()) {
				NoteSyncState task = (NoteSyncState) it.next();
				if (!task.isDirty())
					pushTask(task, true);
			}
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
