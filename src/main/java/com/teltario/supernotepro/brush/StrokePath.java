package com.teltario.supernotepro.brush;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.teltario.supernotepro.util.SuperNoteUtils;

/**
 * A doubly linked list of points. append keeps head, tail and size in step.
 */
public final class StrokePath
{
    public PathNode head, tail;
    public int size;

	/**
	 * Appends a node to this instance.
	 * 
	 * @param pn the node to be appended
	 */
    public final void append(PathNode pn)
    {
        // A node can belong to only one path at a time, because append overwrites its links.
        if (head == null)
        {
            tail = head = pn;
            size = 1;
            pn.next = null;
            pn.prev = null;
        } else
        {
            tail.next = pn;
            pn.prev = tail;
            pn.next = null;
            tail = pn;
            size++;
        }
    }

	/**
	 * Load persistable from given input stream.
	 * 
	 * @param ips the input stream object
	 * @param buff the buffer for reading streams
	 * @param off the scale factor for the coordinates
	 * @param newFormat true for the current writer's layout (version-2 files), with coordinates
	 *        as ints at five steps per unit; false for the older layout of floats
	 * 
	 * @return the stroke path, or null if the stream holds none
	 */
    public static StrokePath read(InputStream ips, byte[] buff, float off, boolean newFormat)
    {
        try
        {
            // The leading tag: 0 means no path and returns null, 1 means plain points, and any
            // other value means seeded points with an eight-byte seed each. End of stream (-1)
            // falls through and fails at the count read.
            int ch = ips.read();

            if (ch == 0)
            {
                return null;
            }

            if (2 != ips.read(buff, 0, 2))
                throw new Exception();

            StrokePath n = new StrokePath();
            // The count is a 16-bit unsigned value, from 0 to 65535 nodes.
            int len = SuperNoteUtils.readUnsignedShort(buff, 0);
            PathNode pn;

            for (int i = 0; i < len; i++)
            {
                if (ch == 1)
                {
                    if (8 != ips.read(buff, 0, 8))
                        throw new Exception();
                    if (newFormat)
                    {

                        // This layout stores ints at five steps per unit, so 250 with off 1 loads
                        // as 50.0.
                        pn = new PathNode(SuperNoteUtils.readInt(buff, 0) / 5.0f * off,
                                SuperNoteUtils.readInt(buff, 4) / 5.0f * off);

                    } else
                    {
                        pn = new PathNode(SuperNoteUtils.readFloat(buff, 0) * off,
                                SuperNoteUtils.readFloat(buff, 4) * off);
                    }
                } else
                {
                    if (8 != ips.read(buff, 0, 8))
                        throw new Exception();
                    if (newFormat)
                    {
                        pn = new SeededPoint(SuperNoteUtils.readInt(buff, 0) / 5.0f * off,
                                SuperNoteUtils.readInt(buff, 4) / 5.0f * off);

                    } else
                    {
                        pn = new SeededPoint(SuperNoteUtils.readFloat(buff, 0) * off,
                                SuperNoteUtils.readFloat(buff, 4) * off);
                    }
                    if (8 != ips.read(buff, 0, 8))
                        throw new Exception();

                    ((SeededPoint) pn).seed = SuperNoteUtils.readLong(buff, 0);
                }

                n.append(pn);
            }

            return n;
        } catch (Throwable e)
        {
            // Failures, including short reads, are rethrown unchanged and undeclared.
            throw rethrow(e);
        }
    }

    public final void write(OutputStream ops, byte[] buff, float off) throws IOException
    {
        if (head == null)
        {
            ops.write(0);
        } else
        {
            boolean hasSeed;
            // The tag comes from the head alone. If the head is seeded, every node must be a
            // SeededPoint or the cast below throws.
            if (head instanceof SeededPoint)
            {
                hasSeed = true;
                ops.write(2);
            } else
            {
                hasSeed = false;
                ops.write(1);
            }
            // The size is cast to a short, so only paths of up to 65535 nodes read back intact
            // through the unsigned count.
            SuperNoteUtils.writeShortBe(buff, 0, (short) size);
            ops.write(buff, 0, 2);

            PathNode pn = head;
            while (pn != null)
            {
                // Coordinates are divided by off and stored as ints at five steps per unit, so
                // fractions below 0.2 are dropped. x 12.34 with off 1 is written as 61.
                SuperNoteUtils.writeInt(buff, 0, (int) ((pn.x / off) * 5));
                ops.write(buff, 0, 4);

                SuperNoteUtils.writeInt(buff, 0, (int) ((pn.y / off) * 5));
                ops.write(buff, 0, 4);

                if (hasSeed)
                {
                    SuperNoteUtils.writeLong(buff, 0, ((SeededPoint) pn).seed);
                    ops.write(buff, 0, 8);
                }
                pn = pn.next;
            }
        }
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
