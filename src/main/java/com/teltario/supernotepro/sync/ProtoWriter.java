/*
 * Writes typed fields to a big-endian DataOutputStream: each field is its fieldType int, then a
 * 32-bit header word, then the payload. Array and string headers put a byte length in the low 24
 * bits, capping those payloads at 16777215 bytes.
 */
package com.teltario.supernotepro.sync;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class ProtoWriter {
	private DataOutputStream out;
	
	public ProtoWriter(OutputStream out) {
		this.out = new DataOutputStream(out);
	}

	public final void close() throws IOException {
		this.out.close();
	}
	
	// Writes a fixed two-word header followed by the given byte.
	public final void writeByte(byte value) throws IOException {
		this.out.writeInt(0x11010052);
		this.out.writeInt(0x86000001);
		this.out.writeByte(value);
	}
	
	/**
	 * A field with a zero header word and no payload, 8 bytes in all.
	 */
	public final void writeEmptyField(int fieldType) throws IOException {
		this.out.writeInt(fieldType);
		this.out.writeInt(0);
	}
	
	/**
	 * Twelve bytes: the field type, a fixed header word and the value.
	 */
	public final void writeInt(int fieldType, int value) throws IOException {
		this.out.writeInt(fieldType);
		this.out.writeInt(0x82000004);
		this.out.writeInt(value);
	}
	
	public final void writeLong(int fieldType, long value) throws IOException {
		this.out.writeInt(fieldType);
		this.out.writeInt(0x84000008);
		this.out.writeLong(value);
	}
	
	/**
	 * A missing file writes nothing, not even the field type. The header word is the file length
	 * cast to int with the top bit cleared, the data is copied in 4096-byte chunks, and errors on
	 * closing the file are ignored.
	 */
	public final void writeFile(int fieldType, String filePath) throws IOException {
		File file = new File(filePath);
		if (file.exists())
	    {
	      FileInputStream in = null;
	      try {
	        this.out.writeInt(fieldType);
	        this.out.writeInt(Integer.MAX_VALUE & (int)file.length());
	        in = new FileInputStream(file);
	        byte[] dataBuf = new byte[4096];
	        int transferSize = -1;
	        while ((transferSize = in.read(dataBuf)) != -1) {
	          this.out.write(dataBuf, 0, transferSize);
	        }
	      } finally {
	        if (in != null)
	          try {
	            in.close();
	          } catch (Exception e) {
	          }
	      }
	    }
	}

	public final void writeLongArray(int fieldType,long[] values, int len) throws IOException {
		// Each long takes 8 bytes, so len 3 gives a length of 24; only the first len values are
		// written.
		int length = len << 3;
	    if (length > 16777215)
	      throw new RuntimeException("Too large size " + len + " to support.");
	    
		this.out.writeInt(fieldType);
		// High byte holds the type marker, low 24 bits the byte length.
		this.out.writeInt(0x94000000 | length);

		for (int i = 0; i < len; i++)
			this.out.writeLong(values[i]);
	}
	
	public final void writeString(int fieldType, String value) throws IOException {
		// The limit applies to the encoded byte count, so a character needing two UTF-8 bytes
		// counts twice.
		byte[] data = value.getBytes("utf8");
		
		int length = data.length;
		if (length > 16777215) {
			throw new RuntimeException("Too large size " + value.length() + " to support.");
		}

		this.out.writeInt(fieldType);
		this.out.writeInt(0x9F000000 | length);
		this.out.write(data);
	}
}
