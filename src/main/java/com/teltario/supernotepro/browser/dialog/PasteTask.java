/*
 * Pastes the selected pages into the notebook handed in by NewNotebookNameListener, moving them
 * when skipCurrent is set and otherwise copying their files, with a progress dialog advanced once
 * per page. It reads the same three selection forms from the adapter's dialog, in the order
 * noteIds, targets, pages. isActive does the work under the UI lock and returns true only when the
 * destination index and each source index save succeed. setActive reloads the list and shows a
 * toast. Each page's index is its position i in the selection rather than the destination's page
 * count.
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

final class PasteTask implements ActiveToggle {
    /**
     * owner.parent.adapter.dialog holds the selection, the skipCurrent flag and the context used
     * for strings and toasts.
     */
    final NewNotebookNameListener owner;
    /**
     * Destination notebook for every moved or copied page.
     */
    private final NotePage notebook;
    private final ProgressTaskDialog progress;
    /**
     * Selection size shown as %d in the toast.
     */
    private final int count;

    PasteTask(NewNotebookNameListener newNotebookNameListener,
            NotePage notebookPage, ProgressTaskDialog progressTaskDialog, int count) {
        this.owner = newNotebookNameListener;
        this.notebook = notebookPage;
        this.progress = progressTaskDialog;
        this.count = count;
    }

    @Override
    public final void setActive(boolean success) {
        this.owner.parent.adapter.dialog.reloadSource();
        if (success) {
            // With one page the _1 message names only the notebook; otherwise %d becomes the count
            // and %s the notebook name, and each case returns after its toast.
            if (this.count == 1) {
                CharSequence toastText = this.owner.parent.adapter.dialog.context.getString(this.owner.parent.adapter.dialog.skipCurrent ? R.string.mt_toast_1 : R.string.copy_toast_1).replace("%s", this.notebook.text);
                Toast.makeText(this.owner.parent.adapter.dialog.context, toastText, Toast.LENGTH_LONG).show();
                return;
            }
            CharSequence toastText = this.owner.parent.adapter.dialog.context.getString(this.owner.parent.adapter.dialog.skipCurrent ? R.string.mt_toast : R.string.copy_toast).replace("%d", this.count + "").replace("%s", this.notebook.text);
            Toast.makeText(this.owner.parent.adapter.dialog.context, toastText, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this.owner.parent.adapter.dialog.context, R.string.prompt_save_err, Toast.LENGTH_LONG).show();
    }

    @Override
    public final boolean isActive() {
        NotePage src;
        PageRecord pageRecord;
        long pageId;
        boolean saved = true;
        // saved starts true and only turns false when a source index fails to save. The body runs
        // under the UI lock, which the finally releases even on early returns.
        NoteLock.lockUI();
        try {
            NoteStore noteStore = NoteStore.getInstance();
            if (this.owner.parent.adapter.dialog.noteIds != null) {
                src = noteStore.findNote(AppSettings.current.currentNoteId);
                // If the current note is gone, nothing is moved or copied and true is returned
                // without saving the destination.
                if (src == null) {
                    return true;
                } else if (this.owner.parent.adapter.dialog.skipCurrent) {
                    // Pages are moved from the current note with index i, so the third listed page
                    // gets index 2; the current note is then renumbered and saved once.
                    for (int i = 0; i < this.owner.parent.adapter.dialog.noteIds.length; ++i) {
                        MoveToDialog.movePage(noteStore, src.noteId, this.owner.parent.adapter.dialog.noteIds[i], i, this.notebook.noteId);
                        this.progress.incrementProgressBy(1);
                    }
                    src.renumberPages();
                    try {
                        src.saveIndex();
                    } catch (Exception ignored) {
                        saved = false;
                    }
                } else {
                    // Copy mode: each existing page gets a new id and directory in the
                    // destination, and its files are copied from the listed source id. A record
                    // with index i and the new id is then appended and cached against the
                    // destination.
                    File oldDir = new File(src.getDir());
                    for (int i = 0; i < this.owner.parent.adapter.dialog.noteIds.length; ++i) {
                        pageRecord = src.findPage(this.owner.parent.adapter.dialog.noteIds[i]);
                        if (pageRecord != null) {
                            NotePage notePage = notebook;
                            long newPageId = noteStore.createChildDir(notePage);
                            NoteStore.copyNoteFiles(oldDir, this.owner.parent.adapter.dialog.noteIds[i], new File(notePage.getDir()), newPageId);
                            PageRecord withIndex = pageRecord.copyWithIndex(i);
                            withIndex.pageId = newPageId;
                            notePage.pageList.append(withIndex);
                            noteStore.cache.put(withIndex.pageId, notePage);
                            this.progress.incrementProgressBy(1);
                            // Each copied page is charged one unit of the page limit.
                            AppSettings.consumePageLimit(this.owner.parent.adapter.dialog.context, 1);
                        }
                    }
                }
                // For the current-note form only, lastSyncTime is reset to -1 and the destination
                // becomes the current note.
                AppSettings.lastSyncTime = -1L;
                AppSettings.setCurrentNoteId(this.owner.parent.adapter.dialog.context, this.notebook.noteId);
            } else if (this.owner.parent.adapter.dialog.targets != null) {
                if (this.owner.parent.adapter.dialog.skipCurrent) {
                    for (int i = 0; i < this.owner.parent.adapter.dialog.targets.length; ++i) {
                        // A target holds its note id in notebook.id and its page id at
                        // notebook.values[index].
                        pageId = this.owner.parent.adapter.dialog.targets[i].notebook.values[this.owner.parent.adapter.dialog.targets[i].index];
                        MoveToDialog.movePage(noteStore, this.owner.parent.adapter.dialog.targets[i].notebook.id, pageId, i, this.notebook.noteId);
                        this.progress.incrementProgressBy(1);
                    }
                    // Source notes are renumbered and saved once per run of consecutive entries
                    // with the same note id; a selection ordered by note id touches each source
                    // once.
                    long lastNote = 0L;
                    for (int i = 0; i < this.owner.parent.adapter.dialog.targets.length; ++i) {
                        if (this.owner.parent.adapter.dialog.targets[i].notebook.id != lastNote) {
                            lastNote = this.owner.parent.adapter.dialog.targets[i].notebook.id;
                            src = noteStore.findNote(lastNote);
                            if (src != null) {
                                src.renumberPages();
                                try {
                                    src.saveIndex();
                                } catch (Exception ignored) {
                                    saved = false;
                                }
                            }
                        }
                    }
                } else {
                    // Missing notes or pages are skipped and do not advance the progress bar.
                    for (int i = 0; i < this.owner.parent.adapter.dialog.targets.length; ++i) {
                        src = noteStore.findNote(this.owner.parent.adapter.dialog.targets[i].notebook.id);
                        if (src != null) {
                            pageRecord = src.findPage(this.owner.parent.adapter.dialog.targets[i].notebook.values[this.owner.parent.adapter.dialog.targets[i].index]);
                            if (pageRecord != null) {
                                // copyWithIndex runs first, so withIndex.pageId still names the
                                // source page when the files are copied, and is then overwritten
                                // with the new id.
                                PageRecord withIndex = pageRecord.copyWithIndex(i);
                                File oldDir = new File(src.getDir());
                                NotePage notePage = notebook;
                                long newPageId = noteStore.createChildDir(notePage);
                                NoteStore.copyNoteFiles(oldDir, withIndex.pageId, new File(notePage.getDir()), newPageId);
                                withIndex.pageId = newPageId;
                                notePage.pageList.append(withIndex);
                                noteStore.cache.put(withIndex.pageId, notePage);
                                this.progress.incrementProgressBy(1);
                                AppSettings.consumePageLimit(this.owner.parent.adapter.dialog.context, 1);
                            }
                        }
                    }
                }
            } else if (this.owner.parent.adapter.dialog.skipCurrent) {
                for (int i = 0; i < this.owner.parent.adapter.dialog.pages.length; ++i) {
                    pageId = this.owner.parent.adapter.dialog.pages[i].start;
                    MoveToDialog.movePage(noteStore, this.owner.parent.adapter.dialog.pages[i].end, pageId, i, this.notebook.noteId);
                    this.progress.incrementProgressBy(1);
                }
                long lastNote = 0L;
                for (int i = 0; i < this.owner.parent.adapter.dialog.pages.length; ++i) {
                    if (this.owner.parent.adapter.dialog.pages[i].end != lastNote) {
                        lastNote = this.owner.parent.adapter.dialog.pages[i].end;
                        src = noteStore.findNote(lastNote);
                        if (src != null) {
                            src.renumberPages();
                            try {
                                src.saveIndex();
                            } catch (Exception ignored) {
                                saved = false;
                            }
                        }
                    }
                }
            } else {
                // Copies mirror the targets form; entries whose note or page no longer exists are
                // skipped, leaving their index i unused.
                for (int i = 0; i < this.owner.parent.adapter.dialog.pages.length; ++i) {
                    src = noteStore.findNote(this.owner.parent.adapter.dialog.pages[i].end);
                    if (src != null) {
                        pageRecord = src.findPage(this.owner.parent.adapter.dialog.pages[i].start);
                        if (pageRecord != null) {
                            NotePage notePage = notebook;
                            PageRecord withIndex = pageRecord.copyWithIndex(i);
                            long newPageId = noteStore.createChildDir(notePage);
                            NoteStore.copyNoteFiles(new File(src.getDir()), withIndex.pageId, new File(notePage.getDir()), newPageId);
                            withIndex.pageId = newPageId;
                            notePage.pageList.append(withIndex);
                            noteStore.cache.put(withIndex.pageId, notePage);
                            progress.incrementProgressBy(1);
                            AppSettings.consumePageLimit(this.owner.parent.adapter.dialog.context, 1);
                        }
                    }
                }
            }
            try {
                // The target's index is written once, after all pages have been added. A failure
                // here is reported as an unsuccessful save.
                notebook.saveIndex();
            } catch (Exception ignored) {
                return false;
            }
            // Reaching here means the destination saved; the result then reflects the source
            // saves.
            return saved;
        } finally {
            NoteLock.unlockUI();
        }
    }
}
