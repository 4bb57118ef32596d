/*
 * Records what the app last placed on the clipboard, either text with spans in clipText or a page
 * and file in clipSource and clipFile, so a paste can recover rich content. copyToClipboard and
 * setClipSource each clear the other path's fields and rebuild the "clip" folder under dataDir
 * with the files that content needs. getClipText compares the system clipboard text with clipText
 * to choose between a span copy and filtered plain text. init must run first, since
 * clipboardManager is used unchecked.
 */
package com.teltario.supernotepro.common;

import android.content.Context;
import android.text.ClipboardManager;
import android.text.Editable;

import com.teltario.supernotepro.stroke.Page;
import com.teltario.supernotepro.text.AttachmentSpan;
import com.teltario.supernotepro.util.SuperNoteUtils;

import java.io.File;

public final class ClipboardHelper {
	private static ClipboardManager clipboardManager;
	public static Page clipSource;
	public static Editable clipText;
	public static File clipFile;

	/**
	 * Empty or missing clipboard text forgets clipText and returns null.
	 */
	public static CharSequence getClipText() {
		CharSequence text = clipboardManager.getText();
		if (text != null && text.length() != 0) {
			if (clipText == null)
				return filterPlainText(text);
			// the clipboard still holds our own text, so hand back a copy with its spans
			else if (text.toString().equals(clipText.toString()))
				return SuperNoteUtils.copySpans(clipText);
			else
				clipText = null;

			return filterPlainText(text);
		}
		else
			clipText = null;
		return null;
	}

	// returns null when the text contains an object replacement character
	private static CharSequence filterPlainText(CharSequence src) {
		for (int i = 0; i < src.length(); i++) {
			if (src.charAt(i) == '\uFFFC') {
				src = null;
				break;
			}
		}

		return src;
	}

	public static void init(Context context) {
		clipboardManager = (ClipboardManager) context.getSystemService("clipboard");
	}

	public static void copyToClipboard(Editable paragraph) {
		File file = new File((new StringBuilder()).append(AppSettings.dataDir).append("clip").toString());
		// The folder is emptied and recreated so it holds only this copy's attachments.
		SuperNoteUtils.deleteRecursively(file);
		file.mkdirs();
		clipboardManager.setText(paragraph.toString());
		clipText = paragraph;
		clipSource = null;
		clipFile = null;
		AttachmentSpan aspans[] = paragraph.getSpans(0, paragraph.length(), AttachmentSpan.class);
		if (aspans != null) {
			String attach;
			// The UI lock covers only the cache lookup; returning early still unlocks through
			// finally, and the text stays on the clipboard without attachments.
			NoteLock.lockUI();
			try {
				NotePage page = NoteStore.getInstance().cache.get(NoteStore.getInstance().scratch.id);
				if (page == null)
					return;
				attach = (new StringBuilder()).append(page.getDir()).append(NoteStore.getInstance().scratch.id).append("/attach/").toString();
			} finally {
				NoteLock.unlockUI();
			}
			// copy the attachments with relative paths into the clip folder
			int i = 0;
			while (i < aspans.length) {
				String fileName = aspans[i].fileName;
				// Names starting with '/' are absolute and left in place; others are copied from
				// the page's attach folder, and copy failures are ignored.
				if (fileName.charAt(0) != '/')
					try {
						SuperNoteUtils.copyFiles(new File((new StringBuilder()).append(attach).append(fileName).toString()), new File((new StringBuilder()).append(AppSettings.dataDir).append("clip/").append(fileName).toString()), false, null);
					} catch (Exception exception) {
					}
				i++;
			}
		}
	}

	/**
	 * With a file, it is copied into a fresh clip folder; on failure false is returned and
	 * clipSource keeps its old value. Without a file, only the page is recorded.
	 */
	public static boolean setClipSource(Page page, File file) {
		clipFile = null;
		if (file != null) {
			File file1 = new File((new StringBuilder()).append(AppSettings.dataDir).append("clip").toString());
			SuperNoteUtils.deleteRecursively(file1);
			file1.mkdirs();
			clipFile = new File((new StringBuilder()).append(AppSettings.dataDir).append("clip/").append(file.getName()).toString());
			try {
				SuperNoteUtils.copyFiles(file, clipFile, false, null);
			} catch (Exception exception) {
				clipFile = null;
				return false;
			}
		}
		clipSource = page;
		clipText = null;

		return true;
	}
}
