/*
 * Holds one page's metadata and converts it between three forms: a versioned binary record (read
 * by readFrom, written by writeTo), a sync record copied in by the sync constructor or
 * updateFromSync, and display values such as the label and formatted modify time. writeTo always
 * emits format 4, while readFrom accepts older formats and fills their missing fields with
 * defaults. prev and next are transient links that chain records into a page list.
 */
package com.teltario.supernotepro.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.util.SuperNoteUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public final class PageRecord
{
	public static int DEFAULT_MASK = 127;

    /**
     * Version byte written by writeTo; readFrom rejects anything larger with an IOException.
     */
    private static final int FORMAT_VERSION = 4;
    public long pageId;
    public int number;
    public long createTime;
    public long modifyTime;
    public long accessTime;
    public int type;
	public long backupTime;
    public long purgeTime = -1;
    public boolean bookmarked;
    public boolean enabled;
    public boolean invalid;
    /**
     * Stored with a one-byte count; null and an empty array both serialize as count 0, which
     * readFrom turns back into null.
     */
    public long[] linkedIds;
    public transient PageRecord prev;
    public transient PageRecord next;

	public PageRecord(long id, int number, int type, boolean enabled) {
		this.pageId = id;
		this.number = number;
		this.createTime = this.modifyTime = this.accessTime = System.currentTimeMillis();
		this.type = type;
		this.enabled = enabled;
	}

	private PageRecord(long id, int number, long createTime, long modifyTime, int type, boolean bookmarked, long[] linkedIds, boolean enabled, boolean invalid) {
		this.enabled = enabled;
		this.pageId = id;
		this.number = number;
		this.createTime = createTime;
		this.modifyTime = this.accessTime = modifyTime;
		this.type = type;
		this.bookmarked = bookmarked;
		this.invalid = invalid;
		this.linkedIds = linkedIds;
	}

	/**
	 * Every timestamp takes the last change time, backupTime the notebook id, type the font size,
	 * and enabled is true only for background 1. The timestamp string is parsed as comma-separated
	 * longs; null leaves linkedIds null, and any bad part, such as the single empty part of "" or
	 * the "x" in "12,x", drops the whole array to null.
	 */
	public PageRecord(com.teltario.supernotepro.sync.PageRecord record) {
	   	pageId = record.getPageId();
	   	createTime = modifyTime = accessTime = purgeTime = record.getLastChangeTime();
	   	backupTime = record.getNotebookId();
	   	bookmarked = record.isBookmark();
	   	invalid = record.isFlagged();
	   	enabled = (record.getBackground() == 1);
	   	type = record.getFontSize();
	   	
	   	String temp = record.getTimeStamp();
	   	if (temp != null) {
		   	String[] str = temp.split(",");
		   	try {
			   	linkedIds = new long[str.length];
			   	for (int i = 0; i < str.length; i++) {
			   		linkedIds[i] = Long.parseLong(str[i]);
			   	}
		   	} catch (Exception e) {
			   	linkedIds = null;
		   	}
	   	}
	}
	
	/**
	 * Reads the layout writeTo produces, reusing the caller's buffer (at least 8 bytes) for each
	 * field. number is not in the stream and comes from the caller. A stored type of 0 becomes
	 * parent_type, and zero create or modify times become the current time.
	 */
	public static PageRecord readFrom(InputStream is, int parent_type, byte[] buffer, int number) throws IOException
	{
		int format = is.read();

		if (format > FORMAT_VERSION)
			throw new IOException();

		long id = 0;
		long create_time = 0;
		long modify_time = 0;
		int type = 0;
		boolean bookmarked = false;
		long[] linkedIds = null;
		boolean enabled = false;
		boolean invalid = false;
		long access_time = (long) 0;
		long purge_time = -1;
		long backup_time = -1;

		is.read(buffer, 0, 8);
		id = SuperNoteUtils.readLong(buffer, 0);

		is.read(buffer, 0, 8);
		create_time = SuperNoteUtils.readLong(buffer, 0);
		is.read(buffer, 0, 8);
		create_time = (create_time == 0) ? System.currentTimeMillis()
				: create_time;

		modify_time = SuperNoteUtils.readLong(buffer, 0);
		if (4 != is.read(buffer, 0, 4)) {
			throw new IOException();
		}

		modify_time = (modify_time == 0) ? System.currentTimeMillis()
				: modify_time;

		type = SuperNoteUtils.readInt(buffer, 0);
		type = (type == 0) ? parent_type : type;

		// Format 4 added access, purge and backup times; older records keep access 0, purge -1 and
		// backup -1.
		if (format > 3) {
			if (8 != is.read(buffer, 0, 8)) {
				throw new IOException();
			}
			access_time = SuperNoteUtils.readLong(buffer, 0);

			if (8 != is.read(buffer, 0, 8)) {
				throw new IOException();
			}
			purge_time = SuperNoteUtils.readLong(buffer, 0);

			if (8 != is.read(buffer, 0, 8)) {
				throw new IOException();
			}
			backup_time = SuperNoteUtils.readLong(buffer, 0);
		}

		// Format 1 added the flag byte: 0x1 bookmarked, 0x2 enabled, 0x4 invalid, so a byte of 5
		// reads as bookmarked and invalid.
		if (format > 0) {
			int flag = is.read();
			bookmarked = (flag & 0x1) == 1;
			enabled = (flag & 0x2) == 2;
			invalid = (flag & 0x4) == 4;
			if (format > 1) {
				if (8 != is.read(buffer, 0, 8)) {
					throw new IOException();
				}
				if (format > 2) {
					// Format 3 added linked ids: a one-byte count (0 to 255), then that many
					// 8-byte longs.
					int count = is.read();
					if (count > 0) {
						linkedIds = new long[count];
						for (int i = 0; i < count; i++) {
							if (8 != is.read(buffer, 0, 8)) {
								throw new IOException();
							}
							linkedIds[i] = SuperNoteUtils
									.readLong(buffer, 0);
						}
					}
				}
			}
		}

		PageRecord rec = new PageRecord(id, number, create_time, modify_time,
				type, bookmarked, linkedIds, enabled, invalid);

		// These replace what the private constructor set, so a pre-format-4 record ends with
		// accessTime 0 instead of its modify time.
		rec.accessTime = access_time;
		rec.purgeTime = purge_time;
		rec.backupTime = backup_time;

		return rec;
	}
	
	/**
	 * Path is dataDir, optional source_dir plus "/", pack_id, "/", pageId, "/01"; pack 7, no
	 * source dir and page 42 give dataDir + "7/42/01". Returns Uri.EMPTY if the file is absent.
	 */
	public final Uri getPageUri(long pack_id, String source_dir) {
		String path = (source_dir == null) ? AppSettings.dataDir + pack_id
				+ "/" : AppSettings.dataDir + source_dir + "/" + pack_id
				+ "/";

		path = path + pageId + "/01";
		File file = new File(path);

		return file.exists() ? Uri.fromFile(file) : Uri.EMPTY;
	}
	
	public final Uri getFileUri(NotePage book) {
		File file = new File(book.getDir() + pageId + "/01");
		return file.exists() ? Uri.fromFile(file) : Uri.EMPTY;
	}

	/**
	 * The copy gets the new number and invalid cleared, accessTime equal to modifyTime, purgeTime
	 * -1, backupTime 0, and shares this record's linkedIds array.
	 */
	public final PageRecord copyWithIndex(int index) {
		return new PageRecord(pageId, index, createTime, modifyTime, type,
				bookmarked, linkedIds, enabled, false);
	}

	/**
	 * number is zero-based, so 4 shows as "5"; for invalid pages the leading U+FFFC placeholder is
	 * covered by an ImageSpan of the exclamation_r drawable at its intrinsic size.
	 */
	public final CharSequence getDisplayLabel(Context context) {
		CharSequence label = null;
		if (invalid) {
			SpannableStringBuilder ssb = new SpannableStringBuilder("\uFFFC "
					+ (1 + number));

			label = ssb;

			Drawable drawable = context.getResources().getDrawable(
					R.drawable.exclamation_r);

			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());

			ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);

			ssb.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			label = number + 1 + "";
		}
		return label;
	}

	public final String formatModifyTime() {
		return AppSettings.dateFormat.format(new Date(modifyTime));
	}

	/**
	 * Same mapping as the sync constructor, applied in place; a null timestamp string leaves
	 * linkedIds at its previous value instead of null.
	 */
	public final void updateFromSync(com.teltario.supernotepro.sync.PageRecord record) {

		pageId = record.getPageId();
		createTime = modifyTime = accessTime = purgeTime = record
				.getLastChangeTime();
		backupTime = record.getNotebookId();
		bookmarked = record.isBookmark();
		invalid = record.isFlagged();
		enabled = (record.getBackground() == 1);
		type = record.getFontSize();

		String temp = record.getTimeStamp();
		try {
			if (temp != null) {
				String[] str = temp.split(",");
				linkedIds = new long[str.length];
				for (int i = 0; i < str.length; i++) {
					linkedIds[i] = Long.parseLong(str[i]);
				}
			}
		} catch (Exception e) {
			linkedIds = null;
		}
	}

	/**
	 * Layout: version byte, id, create, modify (8 bytes each), type (4), access, purge, backup (8
	 * each), flag byte, 8 reserved bytes, id count byte, then the ids. The buffer is overwritten.
	 */
	public final void writeTo(OutputStream os, byte[] buffer) throws IOException {
		os.write(FORMAT_VERSION);
		SuperNoteUtils.writeLong(buffer, 0, pageId);
		os.write(buffer, 0, 8);
		SuperNoteUtils.writeLong(buffer, 0, createTime);
		os.write(buffer, 0, 8);
		SuperNoteUtils.writeLong(buffer, 0, modifyTime);
		os.write(buffer, 0, 8);
		SuperNoteUtils.writeInt(buffer, 0, type);
		os.write(buffer, 0, 4);

		SuperNoteUtils.writeLong(buffer, 0, accessTime);
		os.write(buffer, 0, 8);

		SuperNoteUtils.writeLong(buffer, 0, purgeTime);
		os.write(buffer, 0, 8);

		SuperNoteUtils.writeLong(buffer, 0, backupTime);
		os.write(buffer, 0, 8);

		int flag = 0;
		if (bookmarked) {
			flag = flag | 0x1;
		}
		if (enabled) {
			flag = flag | 0x2;
		}
		if (invalid) {
			flag = flag | 0x4;
		}
		os.write(flag);

		// reserved 8 bytes, written from the buffer as it stands
		os.write(buffer, 0, 8);
		if (this.linkedIds == null) {
			os.write(0);
		} else {
			// write(int) keeps only the low byte of the length, matching the one-byte count
			// readFrom reads.
			os.write(this.linkedIds.length);
			for (int i = 0; i < this.linkedIds.length; i++) {
				SuperNoteUtils.writeLong(buffer, 0, this.linkedIds[i]);
				os.write(buffer, 0, 8);
			}
		}
	}

	public final void toggleBookmarked() {
		bookmarked = !bookmarked;
	}

	public final void toggleEnabled() {
		enabled = !enabled;
	}
}
