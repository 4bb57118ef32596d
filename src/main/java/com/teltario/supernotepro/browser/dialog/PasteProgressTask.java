/*
 * Pastes the selected pages into an existing notebook chosen from the adapter's list, either
 * moving them when skipCurrent is set or copying their files, while a progress dialog counts each
 * page. The selection comes from the adapter's dialog in one of three forms, checked in order.
 * noteIds holds page ids within the current note. targets holds, for each entry, a notebook id
 * with its page id at values[index]. pages holds the page id in start and the note id in end.
 * isActive does the work under the UI lock and returns true only when every index save succeeds;
 * setActive reloads the list and reports the outcome in a toast.
 */
package com.teltario.supernotepro.browser.dialog;

import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.common.PageRecord;
import com.teltario.supernotepro.ui.ActiveToggle;
import com.teltario.supernotepro.ui.ProgressTaskDialog;

import java.io.File;

final class PasteProgressTask implements ActiveToggle {
    /**
     * owner.owner.owner is the NotebookAdapter, whose dialog holds the selection, the skipCurrent
     * flag and the context.
     */
    final ProgressLauncher owner;
    private final NotePage notebook;
    /**
     * Selection size, used in the toast's %d even if some entries were skipped.
     */
    private final int count;
    private final ProgressTaskDialog progress;
    /**
     * Adapter row of the destination notebook; getItem at this position yields its note id.
     */
    private final int position;

    PasteProgressTask(ProgressLauncher progressLauncher, int position, ProgressTaskDialog progressTaskDialog, int count, NotePage notebookPage) {
        this.owner = progressLauncher;
        this.position = position;
        this.progress = progressTaskDialog;
        this.count = count;
        this.notebook = notebookPage;
    }

    @Override
    public final void setActive(boolean success) {
        // The list is reloaded after a failed save too, since pages may have moved in memory.
        this.owner.owner.owner.dialog.reloadSource();
        if (success) {
            // A single page uses the _1 message with only the notebook name. Otherwise %d is
            // replaced first by the count, for example 5, then %s by the name.
            if (this.count == 1) {
                CharSequence toastText = this.owner.owner.owner.dialog.context.getString(this.owner.owner.owner.dialog.skipCurrent ? R.string.mt_toast_1 : R.string.copy_toast_1).replace("%s", this.notebook.text);
                Toast.makeText(this.owner.owner.owner.dialog.context, toastText, Toast.LENGTH_LONG).show();
            } else {
                CharSequence toastText = this.owner.owner.owner.dialog.context.getString(this.owner.owner.owner.dialog.skipCurrent ? R.string.mt_toast : R.string.copy_toast).replace("%d", this.count + "").replace("%s", this.notebook.text);
                Toast.makeText(this.owner.owner.owner.dialog.context, toastText, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this.owner.owner.owner.dialog.context, R.string.prompt_save_err, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final boolean isActive() {
        NoteLock.lockUI();
        try {
            PageRecord pageRecord;
            PageRecord pageRecord2;
            boolean saveFailed = false;
            NoteStore noteStore = NoteStore.getInstance();
            // The adapter item is the destination note id; a missing note aborts with false before
            // anything is moved or copied.
            NotePage notePage = noteStore.findNote(((Long) this.owner.owner.owner.getItem(this.position)).longValue());
            if (notePage == null) {
                return false;
            }
            long pageId;
            NotePage src;
            if (this.owner.owner.owner.dialog.noteIds == null) {
                if (this.owner.owner.owner.dialog.targets != null) {
                    long lastNote;
                    if (this.owner.owner.owner.dialog.skipCurrent) {
                        // Move mode: entries already in the destination are skipped, and each move
                        // passes the destination's current page count as the new index.
                        for (int i = 0; i < this.owner.owner.owner.dialog.targets.length; ++i) {
                            pageId = this.owner.owner.owner.dialog.targets[i].notebook.values[this.owner.owner.owner.dialog.targets[i].index];
                            if (this.owner.owner.owner.dialog.targets[i].notebook.id != notePage.noteId) {
                                MoveToDialog.movePage(noteStore, this.owner.owner.owner.dialog.targets[i].notebook.id, pageId, notePage.pageList.size, notePage.noteId);
                                this.progress.incrementProgressBy(1);
                            }
                        }
                        lastNote = 0L;
                        // Each source note is renumbered and its index saved once per run of
                        // consecutive entries with the same note id, so a selection ordered by
                        // note touches each source once. A failed save marks the paste as failed,
                        // but the work continues.
                        for (int i = 0; i < this.owner.owner.owner.dialog.targets.length; ++i) {
                            if (this.owner.owner.owner.dialog.targets[i].notebook.id != lastNote) {
                                lastNote = this.owner.owner.owner.dialog.targets[i].notebook.id;
                                src = noteStore.findNote(lastNote);
                                if (src != null) {
                                    src.renumberPages();
                                    try {
                                        src.saveIndex();
                                    } catch (Exception e) {
                                        saveFailed = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Copy mode: each existing page gets a new page id and directory in the
                        // destination. Its files are copied before the record takes the new id,
                        // and the copy is appended, cached against the destination and charged one
                        // page of the page limit.
                        for (int i = 0; i < this.owner.owner.owner.dialog.targets.length; ++i) {
                            src = noteStore.findNote(this.owner.owner.owner.dialog.targets[i].notebook.id);
                            if (src != null) {
                                pageRecord = src.findPage(this.owner.owner.owner.dialog.targets[i].notebook.values[this.owner.owner.owner.dialog.targets[i].index]);
                                if (pageRecord != null) {
                                    // lastNote here holds the new page id, not a note id.
                                    lastNote = noteStore.createChildDir(notePage);
                                    // The copy carries the destination's current page count as its
                                    // index.
                                    pageRecord2 = pageRecord.copyWithIndex(notePage.pageList.size);
                                    // pageRecord2 still holds the source page id at this point; it
                                    // is replaced only after the files are copied.
                                    NoteStore.copyNoteFiles(new File(src.getDir()), pageRecord2.pageId, new File(notePage.getDir()), lastNote);
                                    pageRecord2.pageId = lastNote;
                                    notePage.pageList.append(pageRecord2);
                                    noteStore.cache.put(pageRecord2.pageId, notePage);
                                    this.progress.incrementProgressBy(1);
                                    AppSettings.consumePageLimit(this.owner.owner.owner.dialog.context, 1);
                                }
                            }
                        }
                    }
                } else {
                    long lastNote;
                    if (this.owner.owner.owner.dialog.skipCurrent) {
                        for (int i = 0; i < this.owner.owner.owner.dialog.pages.length; ++i) {
                            pageId = this.owner.owner.owner.dialog.pages[i].start;
                            // Same move as above with the pages form: start is the page id and end
                            // is the source note id.
                            if (this.owner.owner.owner.dialog.pages[i].end != notePage.noteId) {
                                MoveToDialog.movePage(noteStore, this.owner.owner.owner.dialog.pages[i].end, pageId, notePage.pageList.size, notePage.noteId);
                                this.progress.incrementProgressBy(1);
                            }
                        }
                        lastNote = 0L;
                        for (int i = 0; i < this.owner.owner.owner.dialog.pages.length; ++i) {
                            if (this.owner.owner.owner.dialog.pages[i].end != lastNote) {
                                lastNote = this.owner.owner.owner.dialog.pages[i].end;
                                src = noteStore.findNote(lastNote);
                                if (src != null) {
                                    src.renumberPages();
                                    try {
                                        src.saveIndex();
                                    } catch (Exception e) {
                                        saveFailed = true;
                                    }
                                }
                            }
                        }
                    } else {
                        for (int i = 0; i < this.owner.owner.owner.dialog.pages.length; ++i) {
                            // Same copy as above; an entry whose note or page no longer exists is
                            // skipped without advancing the progress.
                            src = noteStore.findNote(this.owner.owner.owner.dialog.pages[i].end);
                            if (src != null) {
                                pageRecord = src.findPage(this.owner.owner.owner.dialog.pages[i].start);
                                if (pageRecord != null) {
                                    lastNote = noteStore.createChildDir(notePage);
                                    pageRecord2 = pageRecord.copyWithIndex(notePage.pageList.size);
                                    NoteStore.copyNoteFiles(new File(src.getDir()), pageRecord2.pageId, new File(notePage.getDir()), lastNote);
                                    pageRecord2.pageId = lastNote;
                                    notePage.pageList.append(pageRecord2);
                                    noteStore.cache.put(pageRecord2.pageId, notePage);
                                    this.progress.incrementProgressBy(1);
                                    AppSettings.consumePageLimit(this.owner.owner.owner.dialog.context, 1);
                                }
                            }
                        }
                    }
                }
            } else {
                // noteIds are page ids of the current note; if that note is gone the task returns
                // true without saving anything.
                src = noteStore.findNote(AppSettings.current.currentNoteId);
                if (src == null) {
                    return true;
                } else if (this.owner.owner.owner.dialog.skipCurrent) {
                    // Every listed page is moved out of the current note, then the current note is
                    // renumbered and its index saved once.
                    for (int i = 0; i < this.owner.owner.owner.dialog.noteIds.length; ++i) {
                        MoveToDialog.movePage(noteStore, src.noteId, this.owner.owner.owner.dialog.noteIds[i], notePage.pageList.size, notePage.noteId);
                        this.progress.incrementProgressBy(1);
                    }
                    src.renumberPages();
                    try {
                        src.saveIndex();
                    } catch (Exception e) {
                        saveFailed = true;
                    }
                } else {
                    // Copies pass the listed id directly as the source id to copyNoteFiles, and
                    // copyWithIndex is applied after the files are copied.
                    File oldDir = new File(src.getDir());
                    for (int i = 0; i < this.owner.owner.owner.dialog.noteIds.length; ++i) {
                        pageRecord2 = src.findPage(this.owner.owner.owner.dialog.noteIds[i]);
                        if (pageRecord2 != null) {
                            long newPageId = noteStore.createChildDir(notePage);
                            NoteStore.copyNoteFiles(oldDir, this.owner.owner.owner.dialog.noteIds[i], new File(notePage.getDir()), newPageId);
                            PageRecord withIndex = pageRecord2.copyWithIndex(notePage.pageList.size);
                            withIndex.pageId = newPageId;
                            notePage.pageList.append(withIndex);
                            noteStore.cache.put(withIndex.pageId, notePage);
                            this.progress.incrementProgressBy(1);
                            AppSettings.consumePageLimit(this.owner.owner.owner.dialog.context, 1);
                        }
                    }
                }
                // Only this branch resets lastSyncTime to -1 and makes the destination the current
                // note.
                AppSettings.lastSyncTime = -1L;
                AppSettings.setCurrentNoteId(this.owner.owner.owner.dialog.context, notePage.noteId);
            }
            try {
                // If saveIndex throws, the folder timestamp and root save are skipped as well,
                // and the paste is reported as failed.
                notePage.saveIndex();
                // A notebook inside a folder also gets its modified time set to now and the
                // folder's root saved.
                if (notePage.folder != null) {
                    notePage.modifiedTime = System.currentTimeMillis();
                    noteStore.saveRoot(notePage.folder);
                }
            } catch (Exception e) {
                saveFailed = true;
            }
            // True only if the destination save and every source save succeeded.
            return !saveFailed;
        } finally {
            NoteLock.unlockUI();
        }
    }
}
