package com.teltario.supernotepro.brush;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A value saved as a fixed-size record. Each shown implementation pairs write with a static read
 * that takes the same buffer and factor.
 */
public interface Persistable
{

	/**
	 * Creates a copy of the persistable
	 * 
	 * @return the new instance of its copy
	 */
    Persistable copy();

	/**
	 * Writes to the specified output stream.
	 * 
	 * @param ops the output stream
	 * @param buff the buffer to use
	 * @param off the scale factor
	 * @throws IOException
	 */
    void write(OutputStream ops, byte[] buff, float off) throws IOException;
}
