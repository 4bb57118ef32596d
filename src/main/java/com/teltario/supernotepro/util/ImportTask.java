/*
 * Imports one or more note archives. For each path, isActive holds the UI lock while it extracts
 * the zip into extractDir and reads a 10-byte header from the extracted mf.fn. It then creates a
 * uniquely named note in NoteStore, moves the extracted folder into that note's directory, and
 * upgrades or compacts the note depending on the format byte. Any failure returns false at once,
 * leaving earlier archives already imported. setActive then reloads whichever page list the
 * activity shows and confirms, or shows an error toast; for a SuperNote activity it only deletes
 * tutorial.zip.
 */
package com.teltario.supernotepro.util;

import android.app.Activity;
import android.os.Environment;
import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.SuperNote;
import com.teltario.supernotepro.browser.AllPages;
import com.teltario.supernotepro.browser.Favorites;
import com.teltario.supernotepro.browser.JumpPages;
import com.teltario.supernotepro.browser.Pages;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.ui.ActiveToggle;
import com.teltario.supernotepro.ui.ProgressTaskDialog;

import java.io.File;
import java.io.FileInputStream;

final class ImportTask implements ActiveToggle {
	private final String[] filePaths;
	private final Activity activity;
	private final File extractDir;
	private final ProgressTaskDialog progressDialog;
	private final String accountId;
	
	ImportTask(String[] importFilePaths, Activity caller, File extractFolder, ProgressTaskDialog progressTaskDialog, String accountId) {
		filePaths = importFilePaths;
		activity = caller;
		extractDir = extractFolder;
		progressDialog = progressTaskDialog;
		this.accountId = accountId;
	}
	
	@Override
	public void setActive(boolean result) {
		if (result) {
			// For SuperNote the tutorial archive is deleted and the method returns, so no page
			// reload or confirmation follows.
			if ((activity instanceof SuperNote))
			{
				File tutorial = new File(Environment.getExternalStorageDirectory() + "/tutorial.zip");
				tutorial.delete();
				return;
			}
			// Reloading happens under the UI lock, which finally releases even if a load throws.
			NoteLock.lockUI();
			try {
				NoteStore store = NoteStore.getInstance();
				if (activity instanceof JumpPages)
					((JumpPages) activity).loadPages(store);
				else {
					// Other activities are chosen by lastOpened: 0 or below means Pages, 1
					// AllPages, 2 Favorites, and any other value reloads nothing. Each cast
					// requires the activity to be that class.
					if (AppSettings.lastOpened <= 0)
						((Pages) activity).loadPages();
					else if (AppSettings.lastOpened == 1)
						((AllPages) activity).loadPages(store);
					else if (AppSettings.lastOpened == 2)
						((Favorites) activity).showPages(store);
				}
			} finally {
				NoteLock.unlockUI();
			}
			SuperNoteUtils.showMessageDialog(activity, R.string.pg_import, R.string.prompt_import_ok);
		} else
			Toast.makeText(activity, R.string.prompt_save_err, Toast.LENGTH_LONG).show();                    		
	}

	@Override
	public boolean isActive() {
		for (int i = 0; i < filePaths.length; i++) {
			// The lock is taken per archive and released in the finally below, including on every
			// early return false.
			NoteLock.lockUI();
			try {
				NoteStore store = NoteStore.getInstance();
				if (null == store.localRoot)
					store.cleanupPreferences(activity);

				// A failed extraction ends the whole import with false.
				if (!SuperNoteUtils.extractZip(new FileInputStream(filePaths[i]), extractDir.getAbsolutePath(), progressDialog))
					return false;

				FileInputStream fIn = new FileInputStream(new File(extractDir, "mf.fn"));
				try {
					// Header: format byte, two ints and a flag byte
					byte[] buf = new byte[10];
					// If read returns fewer than 10 bytes, or -1 for an empty file, the archive is
					// rejected.
					if (buf.length != fIn.read(buf))
						return false;

					// Only format bytes 0 and 2 pass; 0 takes the upgrade path below and 2 the
					// compact path.
					if (buf[0] != 0 && buf[0] != 2)
						return false;

					// The two ints sit at offsets 1 and 5, four bytes each, leaving byte 9 as the
					// flag byte.
					int font = SuperNoteUtils.readInt(buf, 1);
					if (0 == font)
						font = 35;

					int pageCount = SuperNoteUtils.readInt(buf, 5);
					// Bit 0x1 of the flag byte marks fixed width and bit 0x4 vertical; a flag of 5
					// sets both.
					boolean fixedWidth = ((byte) 1 == (buf[9] & 0x1));
					boolean vertical = ((byte) 4 == (buf[9] & 0x4));

					String fileName = new File(filePaths[i]).getName();
					// Strips a four-character extension: for notes.zip the dot sits at length 9
					// minus 4, so notes remains. Names of four characters or fewer stay whole.
					if (fileName.length() > 4 && ('.' == fileName.charAt(fileName.length() - 4)))
						fileName = fileName.substring(0, fileName.length() - 4);

					fileName = store.uniqueName(fileName, accountId != null);
                                
					// The orientation argument is 4 for vertical notes, matching the header bit,
					// and 0 otherwise; a null note aborts the import.
					NotePage pagePackage = store.createNote(fileName, font, pageCount, accountId, (vertical ? 4 : 0));
					if (pagePackage == null)
						return false;

					// The note directory is emptied, then extractDir is renamed onto it, so on
					// success the extracted files become the note's content.
					SuperNoteUtils.deleteRecursively(new File(pagePackage.getDir()));
					File newDir = new File(pagePackage.getDir());                                
					extractDir.renameTo(newDir);
					// In format 0, the note's attach folder is moved into the shared attach
					// directory under dataDir, ignoring errors. upgradeNoteFolder runs between
					// that move and the deletion of the shared directory.
					if (buf[0] == 0) {
						try {
							String attachPath = AppSettings.dataDir + "attach";
							SuperNoteUtils.moveDirectoryContents(new File(newDir, "attach"), new File(attachPath));
						} catch (Exception e) {
						}
							
						SuperNoteUtils.deleteRecursively(new File(newDir, "attach"));
                                
						SuperNoteUtils.upgradeNoteFolder(pagePackage, fixedWidth);

						String path = AppSettings.dataDir + "attach";
						SuperNoteUtils.deleteRecursively(new File(path));
                        
						// pageList is cleared so loadIndex starts from null rather than an earlier
						// list.
						pagePackage.pageList = null;
						pagePackage.loadIndex(store);
					} else {
						SuperNoteUtils.compactNote(store, pagePackage);
					}
						
					AppSettings.lastSyncTime = -1L;
				} finally {
					try {                                    
						fIn.close();
					} catch (Exception e2) {                                
					}
				}
			} catch (Exception e) {
				// Any exception, including a missing mf.fn, ends the import with false.
				return false;
			} finally {
				NoteLock.unlockUI();
			}			
		}

		return true;
	}	
}
