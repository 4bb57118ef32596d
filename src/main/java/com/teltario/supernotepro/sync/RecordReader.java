/*
 * Reads a binary stream of records for sync. Each record is an int kind, then an int type tag,
 * then a payload whose shape the tag decides. readNext returns one record as a DataItem, or null
 * when the stream ends cleanly before a record. bufferLimit caps array lengths and raw block
 * sizes.
 */
package com.teltario.supernotepro.sync;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class RecordReader {
	private SyncCallback cache;
	private int bufferLimit;
	private InputStream input;

	public RecordReader(InputStream inputStream) {
		this.cache = null;
		this.input = inputStream;
		this.bufferLimit = 81920;
	}

	private DataItem readRecord(InputStream inputStream) throws IOException {
		// A new DataInputStream for each record is possible because DataInputStream buffers
		// nothing, so no bytes of the next record are lost.
		DataInputStream in = new DataInputStream(inputStream);
		int kind;
		try {
			kind = in.readInt();
		} catch (EOFException e) {
			// no more records
			return null;
		}
		// If the stream ends after the kind or inside a payload, this is not caught here and
		// reaches the caller as an EOFException.
		int type = in.readInt();
		DataItem item;
		int count;
		// a non-positive type tags a typed value, a positive one is the length of a raw byte block
		if (type <= 0) {
			if (type == 0)
				item = new DataItem(kind, new byte[0]);
			else if (-2046820351 == type)
				item = new DataItem(kind, in.readByte());
			else if (-2030043132 == type)
				item = new DataItem(kind, in.readInt(), 8);
			else if (-2063597567 == type)
				item = new DataItem(kind, in.readBoolean());
			else if (-2130706430 == type)
				item = new DataItem(kind, in.readShort());
			else if (-2013265916 == type)
				item = new DataItem(kind, in.readInt(), 9);
			else if (-2113929212 == type)
				item = new DataItem(kind, in.readInt());
			else if (-2097151996 == type)
				item = new DataItem(kind, in.readFloat());
			else if (-2080374776 == type)
				item = new DataItem(kind, in
						.readLong());
			else {
				// Other negative tags keep the array kind in the top byte and the payload's byte
				// length in the low 24 bits; the count is that length divided by the element size,
				// so a short-array tag with length 10 reads 5 shorts.
				int arrayKind = type & 0xFF000000;
				if (-1862270976 == arrayKind) {
					count = (type & 16777215) >> 1;
					// The count is checked before allocating, and a count above bufferLimit throws
					// instead of reading.
					if (count > this.bufferLimit)
						throw new UnsupportedOperationException("id " + kind
								+ " must be with array size <= "
								+ this.bufferLimit);
					short[] shorts = new short[count];
					for (int i = 0; i < count; i++) {
						shorts[i] = in.readShort();
					}
					item = new DataItem(kind, shorts);
				} else if (-1845493760 == arrayKind) {
					count = (type & 16777215) >> 2;
					if (count > this.bufferLimit)
						throw new UnsupportedOperationException("id " + kind
								+ " must be with array size <= "
								+ this.bufferLimit);
					int[] ints = new int[count];
					for (int i = 0; i < count; i++) {	
						ints[i] = in.readInt();
					}
					item = new DataItem(kind, ints);
				} else if (-1828716544 == arrayKind) {
					count = (type & 16777215) >> 2;
					if (count > this.bufferLimit)
						throw new UnsupportedOperationException("id " + kind
								+ " must be with array size <= "
								+ this.bufferLimit);
					float[] floats = new float[count];
					for (int i = 0; i < count; i++) {
						floats[i] = in.readFloat();
					}
					item = new DataItem(kind, floats);
				} else if (-1811939328 == arrayKind) {
					count = (type & 16777215) >> 3;
					if (count > this.bufferLimit)
						throw new UnsupportedOperationException("id " + kind
								+ " must be with array size <= "
								+ this.bufferLimit);
					long[] longs = new long[count];
					for (int i = 0; i < count; i++) {
						longs[i] = in.readLong();
					}
					item = new DataItem(kind, longs);
				} else if (-1627389952 == arrayKind) {
					count = type & 16777215;
					if (count > this.bufferLimit)
						throw new UnsupportedOperationException("id " + kind
								+ " must be with array size <= "
								+ this.bufferLimit);
					byte[] bytes = new byte[count];
					in.readFully(bytes);
					// For strings the count is a byte length, and the bytes are decoded as UTF-8.
					item = new DataItem(kind, new String(bytes, "utf8"));
				} else {
					// An unrecognised tag yields an item built from the tag itself, and no payload
					// bytes are read.
					item = new DataItem(kind, type, 22);
				}
			}
		} else {
			// A positive type is a byte count; one above bufferLimit, such as 81921, yields the
			// same tag-carrying item and reads none of its bytes.
			if (type > this.bufferLimit) {
				item = new DataItem(kind, type, 22);
			} else {
				byte[] data = new byte[type];
				in.readFully(data);
				item = new DataItem(kind, data);
			}
		}
		return item;
	}

	public final DataItem readNext() throws IOException {
		return readRecord(this.input);
	}

	public final void close() throws IOException {
		this.input.close();
		return;
	}
}
