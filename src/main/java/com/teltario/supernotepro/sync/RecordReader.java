package com.teltario.supernotepro.sync;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads records made of an int kind, an int type and a payload, all big-endian.
 */
public final class RecordReader {
	private SyncCallback cache;
	private int bufferLimit;
	private InputStream input;

	public RecordReader(InputStream inputStream) {
		this.cache = null;
		this.input = inputStream;
		// At most 81920 bytes or array elements per record.
		this.bufferLimit = 81920;
	}

	private DataItem readRecord(InputStream inputStream) throws IOException {
		// A new unbuffered DataInputStream each call, so no bytes are held back between records.
		DataInputStream localDataInputStream = new DataInputStream(inputStream);
		int kind;
		try {
			// End of stream at the kind header returns null. EOF later in a record propagates.
			kind = localDataInputStream.readInt();
		} catch (EOFException e) {
			// no more records
			return null;
		}
		int type = localDataInputStream.readInt();
		DataItem localDataItem;
		int localInt;
		// a non-positive type tags a typed value, a positive one is the length of a raw byte block
		if (type <= 0) {
			// Type 0 is an empty byte block.
			if (type == 0)
				localDataItem = new DataItem(kind, new byte[0]);
			else if (-2046820351 == type)
				localDataItem = new DataItem(kind, localDataInputStream.readByte());
			else if (-2030043132 == type)
				localDataItem = new DataItem(kind, localDataInputStream.readInt(), 8);
			else if (-2063597567 == type)
				localDataItem = new DataItem(kind, localDataInputStream.readBoolean());
			else if (-2130706430 == type)
				localDataItem = new DataItem(kind, localDataInputStream.readShort());
			else if (-2013265916 == type)
				localDataItem = new DataItem(kind, localDataInputStream.readInt(), 9);
			else if (-2113929212 == type)
				localDataItem = new DataItem(kind, localDataInputStream.readInt());
			else if (-2097151996 == type)
				localDataItem = new DataItem(kind, localDataInputStream.readFloat());
			else if (-2080374776 == type)
				localDataItem = new DataItem(kind, localDataInputStream
						.readLong());
			else {
				// The top byte picks the array kind and the low 24 bits give the payload size in
				// bytes. Low bits of 40 give 20 shorts, 10 ints or floats, or 5 longs.
				int i4 = type & 0xFF000000;
				if (-1862270976 == i4) {
					localInt = (type & 16777215) >> 1;
					// An array over the limit throws before allocating, leaving its payload
					// unread.
					if (localInt > this.bufferLimit)
						throw new UnsupportedOperationException("id " + kind
								+ " must be with array size <= "
								+ this.bufferLimit);
					short[] arrayOfShort = new short[localInt];
					for (int i6 = 0; i6 < localInt; i6++) {
						arrayOfShort[i6] = localDataInputStream.readShort();
					}
					localDataItem = new DataItem(kind, arrayOfShort);
				} else if (-1845493760 == i4) {
					localInt = (type & 16777215) >> 2;
					if (localInt > this.bufferLimit)
						throw new UnsupportedOperationException("id " + kind
								+ " must be with array size <= "
								+ this.bufferLimit);
					int[] arrayOfInt = new int[localInt];
					for (int i6 = 0; i6 < localInt; i6++) {	
						arrayOfInt[i6] = localDataInputStream.readInt();
					}
					localDataItem = new DataItem(kind, arrayOfInt);
				} else if (-1828716544 == i4) {
					localInt = (type & 16777215) >> 2;
					if (localInt > this.bufferLimit)
						throw new UnsupportedOperationException("id " + kind
								+ " must be with array size <= "
								+ this.bufferLimit);
					float[] arrayOfFloat = new float[localInt];
					for (int i6 = 0; i6 < localInt; i6++) {
						arrayOfFloat[i6] = localDataInputStream.readFloat();
					}
					localDataItem = new DataItem(kind, arrayOfFloat);
				} else if (-1811939328 == i4) {
					localInt = (type & 16777215) >> 3;
					if (localInt > this.bufferLimit)
						throw new UnsupportedOperationException("id " + kind
								+ " must be with array size <= "
								+ this.bufferLimit);
					long[] arrayOfLong = new long[localInt];
					for (int i6 = 0; i6 < localInt; i6++) {
						arrayOfLong[i6] = localDataInputStream.readLong();
					}
					localDataItem = new DataItem(kind, arrayOfLong);
				} else if (-1627389952 == i4) {
					// String payloads are a byte length followed by UTF-8 bytes.
					localInt = type & 16777215;
					if (localInt > this.bufferLimit)
						throw new UnsupportedOperationException("id " + kind
								+ " must be with array size <= "
								+ this.bufferLimit);
					byte[] arrayOfByte = new byte[localInt];
					localDataInputStream.readFully(arrayOfByte);
					String str = new String(arrayOfByte, "utf8");
					localDataItem = new DataItem(kind, str);
				} else {
					// An unknown tag yields an item marked 22 holding the type, and no payload
					// bytes are read.
					localDataItem = new DataItem(kind, type, 22);
				}
			}
		} else {
			// A positive type is the block's byte length. An over-limit block is marked 22 and its
			// bytes are not skipped.
			if (type > this.bufferLimit) {
				localDataItem = new DataItem(kind, type, 22);
			} else {
				byte[] data = new byte[type];
				localDataInputStream.readFully(data);
				localDataItem = new DataItem(kind, data);
			}
		}
		return localDataItem;
	}

	public final DataItem readNext() throws IOException {
		return readRecord(this.input);
	}

	public final void close() throws IOException {
		this.input.close();
		return;
	}
}
