/*
 * A stroke node in a chain, with its bounds, type, shape data, points and built Path, plus its
 * binary layout. In the stream, a lead byte of 2 marks a StrokeGroup: its own header follows, then
 * a two-byte child count and the children. A lead byte of 1 means bounds follow and 0 means none.
 * Next come the type, a flag byte and the shape data, the width and height, and the point data.
 * write divides coordinates by fillPointCoordVar and read multiplies them back; newFormat selects
 * 32-bit over 16-bit fields. finishPath rebuilds path from the points after loading.
 */
package com.teltario.supernotepro.stroke;

import android.graphics.Path;
import android.graphics.RectF;

import com.teltario.supernotepro.brush.Brush;
import com.teltario.supernotepro.brush.BrushStroke;
import com.teltario.supernotepro.brush.IntOffset;
import com.teltario.supernotepro.brush.PathNode;
import com.teltario.supernotepro.brush.Persistable;
import com.teltario.supernotepro.brush.RotatedPoint;
import com.teltario.supernotepro.brush.ScaledPoint;
import com.teltario.supernotepro.brush.ShapeBrush;
import com.teltario.supernotepro.brush.StrokePath;
import com.teltario.supernotepro.brush.StrokeState;
import com.teltario.supernotepro.util.SuperNoteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Stroke {
    public RectF bounds;
    /**
     * Brush state, or the offset, scale or rotation data of the transform node types 127, 126 and
     * 125.
     */
    public Persistable shapeData;
    public int type;
    public Path path;
    public StrokePath strokeData;
    /**
     * Chain links set by StrokeGroup.append; write does not store them.
     */
    public transient Stroke next;
    public transient Stroke prev;
    /**
     * Stored size, scaled like the coordinates; PageImage compares it with bounds to pick its
     * render scale, and rotate swaps the two.
     */
    public int width;
    public int height;

    /**
     * tmp must hold at least 8 bytes. Any short read throws, and every throwable is rethrown
     * unchecked.
     */
    public static Stroke read(InputStream is, byte[] tmp, boolean grouped, float fillPointCoordVar, boolean newFormat) {
        Stroke newStroke;
        try {
            StrokeGroup group;
            boolean hasPending = false;
            int b = is.read();
            if (b == 2) {
                // The group's own header is read by recursion with grouped set, so the instance
                // created is a StrokeGroup.
                group = (StrokeGroup) read(is, tmp, true, fillPointCoordVar, newFormat);
                newStroke = group;
                if (2 != is.read(tmp, 0, 2)) {
                    throw new Exception();
                }
                int childCount = SuperNoteUtils.readUnsignedShort(tmp, 0);
                int i = 0;
                while (i < childCount) {
                    Stroke s = read(is, tmp, false, fillPointCoordVar, newFormat);
                    // Once a child returns true, later children are not finished one by one;
                    // group.finishPath then builds paths for all children with two or more points.
                    if (!hasPending && s.finishPath()) {
                        hasPending = true;
                    }
                    group.append(s);
                    i++;
                }
                if (hasPending) {
                    group.finishPath();
                }
            } else {
                if (grouped) {
                    newStroke = new StrokeGroup();
                } else {
                    newStroke = new Stroke();
                }
                // newFormat reads four ints in two 8-byte reads; the old format reads four shorts
                // in one. E.g. a stored 100 with fillPointCoordVar 0.5 gives 50.
                if (b == 1) {
                    if (newFormat) {
                        RectF rectF = new RectF();
                        if (8 != is.read(tmp, 0, 8)) {
                            throw new Exception();
                        }
                        rectF.left = ((float) SuperNoteUtils.readInt(tmp, 0)) * fillPointCoordVar;
                        rectF.top = ((float) SuperNoteUtils.readInt(tmp, 4)) * fillPointCoordVar;
                        if (8 != is.read(tmp, 0, 8)) {
                            throw new Exception();
                        }
                        rectF.right = ((float) SuperNoteUtils.readInt(tmp, 0)) * fillPointCoordVar;
                        rectF.bottom = ((float) SuperNoteUtils.readInt(tmp, 4)) * fillPointCoordVar;
                        newStroke.bounds = rectF;
                    } else {
                        if (8 != is.read(tmp, 0, 8)) {
                            throw new Exception();
                        }
                        newStroke.bounds = new RectF(((float) SuperNoteUtils.readShort(tmp, 0)) * fillPointCoordVar, ((float) SuperNoteUtils.readShort(tmp, 2)) * fillPointCoordVar, ((float) SuperNoteUtils.readShort(tmp, 4)) * fillPointCoordVar, ((float) SuperNoteUtils.readShort(tmp, 6)) * fillPointCoordVar);
                    }
                }
                // One type byte, then a flag byte; 1 means shape data follows.
                newStroke.type = is.read();
                if (is.read() == 1) {
                    // Types 127, 126 and 125 are the transform nodes that PageImage adds for
                    // translate, zoom and rotate.
                    switch (newStroke.type) {
                        case 6:
                            newStroke.shapeData = BrushStroke.read(is, tmp, fillPointCoordVar, newFormat);
                            break;
                        case 127:
                            newStroke.shapeData = IntOffset.read(is, tmp, fillPointCoordVar);
                            break;
                        case 126:
                            newStroke.shapeData = ScaledPoint.read(is, tmp, fillPointCoordVar);
                            break;
                        case 125:
                            newStroke.shapeData = RotatedPoint.read(is, tmp, fillPointCoordVar);
                            break;
                        default:
                            newStroke.shapeData = StrokeState.read(is, tmp, fillPointCoordVar);
                            break;
                    }
                }
                // New format: width and height as two ints in 8 bytes; old format: two unsigned
                // shorts in 4 bytes.
                if (newFormat) {
                    if (8 == is.read(tmp, 0, 8)) {
                        newStroke.width = (int) (((float) SuperNoteUtils.readInt(tmp, 0)) * fillPointCoordVar);
                        newStroke.height = (int) (((float) SuperNoteUtils.readInt(tmp, 4)) * fillPointCoordVar);
                    } else {
                        throw new Exception();
                    }
                } else if (4 == is.read(tmp, 0, 4)) {
                    newStroke.width = (int) (((float) SuperNoteUtils.readUnsignedShort(tmp, 0)) * fillPointCoordVar);
                    newStroke.height = (int) (((float) SuperNoteUtils.readUnsignedShort(tmp, 2)) * fillPointCoordVar);
                } else {
                    throw new Exception();
                }
                newStroke.strokeData = StrokePath.read(is, tmp, fillPointCoordVar, newFormat);
            }
            return newStroke;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * The argument is not used here. path and strokeData are shared with the copy, shapeData is
     * replaced by its copy(), and bounds gets a new RectF. For a group this makes an empty
     * StrokeGroup, to which copyUntil adds the children.
     */
    public Stroke copy(Stroke c) {
        Stroke c2;
        if (this instanceof StrokeGroup) {
            c2 = new StrokeGroup();
        } else {
            c2 = new Stroke();
        }
        c2.path = this.path;
        c2.strokeData = this.strokeData;
        c2.type = this.type;
        if (this.shapeData != null) {
            c2.shapeData = this.shapeData.copy();
        }
        if (this.bounds != null) {
            c2.bounds = new RectF(this.bounds);
        }
        c2.width = this.width;
        c2.height = this.height;
        return c2;
    }

    public final void initFrom(Path p, StrokePath d, Brush b) {
        this.path = p;
        this.strokeData = d;
        this.type = b.type;
        this.shapeData = b.getState();
    }

    /**
     * Always writes the newFormat layout: the bounds as four ints, and width and height as ints.
     * E.g. a left of 50 with fillPointCoordVar 0.5 is written as 100.
     */
    public void write(OutputStream os, byte[] tmp, float fillPointCoordVar) throws IOException {
        if (this.bounds != null) {
            os.write(1);
            SuperNoteUtils.writeInt(tmp, 0, (int) (this.bounds.left / fillPointCoordVar));
            SuperNoteUtils.writeInt(tmp, 4, (int) (this.bounds.top / fillPointCoordVar));
            os.write(tmp, 0, 8);
            SuperNoteUtils.writeInt(tmp, 0, (int) (this.bounds.right / fillPointCoordVar));
            SuperNoteUtils.writeInt(tmp, 4, (int) (this.bounds.bottom / fillPointCoordVar));
            os.write(tmp, 0, 8);
        } else {
            os.write(0);
        }
        os.write(this.type);
        if (this.shapeData != null) {
            os.write(1);
            this.shapeData.write(os, tmp, fillPointCoordVar);
        } else {
            os.write(0);
        }
        SuperNoteUtils.writeInt(tmp, 0, (int) (((float) this.width) / fillPointCoordVar));
        SuperNoteUtils.writeInt(tmp, 4, (int) (((float) this.height) / fillPointCoordVar));
        os.write(tmp, 0, 8);
        if (this.strokeData != null) {
            this.strokeData.write(os, tmp, fillPointCoordVar);
        } else {
            os.write(0);
        }
    }

    /**
     * Type 0 marks a stroke with no content.
     */
    public boolean hasContent() {
        return this.type != 0;
    }

    /**
     * Returns true only for brush type 5, which tells read to finish the enclosing group. Types
     * 125 and up get no path.
     */
    public boolean finishPath() {
        boolean pathDone = false;
        if (this.type < 125) {
            if (this.type == 6) {
                return false;
            }
            Brush c = Brush.create(this.type, null);
            if (c.type == 5) {
                return true;
            }
            // Shape brushes build their path from the first two points only.
            if (c instanceof ShapeBrush) {
                if (!(this.strokeData == null || this.strokeData.size <= 1)) {
                    this.path = new Path();
                    ((ShapeBrush) c).bounds(this.path, this.strokeData.head.x, this.strokeData.head.y, this.strokeData.head.next.x, this.strokeData.head.next.y);
                }
                return false;
            } else if (this.strokeData == null || this.strokeData.size < 2) {
                return false;
            } else {
                // Each point before the tail is a quad control curving to the midpoint with the
                // next. E.g. (0,0),(10,0),(10,10) gives moveTo (0,0), quadTo (0,0) to (5,0), then
                // lineTo (10,10).
                this.path = new Path();
                float lasta = this.strokeData.head.x;
                float lastb = this.strokeData.head.y;
                this.path.moveTo(lasta, lastb);
                PathNode node = this.strokeData.head.next;
                while (node != this.strokeData.tail) {
                    float y = (node.y + lastb) / 2.0f;
                    float x = (node.x + lasta) / 2.0f;
                    this.path.quadTo(lasta, lastb, x, y);
                    lasta = node.x;
                    lastb = node.y;
                    node = node.next;
                }
                this.path.lineTo(this.strokeData.tail.x, this.strokeData.tail.y);
            }
        }
        return pathDone;
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
