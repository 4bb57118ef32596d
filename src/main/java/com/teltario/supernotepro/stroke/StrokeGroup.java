/*
 * A stroke that owns a doubly linked chain of child strokes, kept by append in head, tail and
 * count. write emits lead byte 2, the group's own fields, then the count and each child in order,
 * which is the layout Stroke.read expects. finishPath smooths every child with points into its own
 * path and adds an arrow head at the end of the last such child. truncate and copyUntil cut or
 * copy the chain at a given child.
 */
package com.teltario.supernotepro.stroke;

import android.graphics.Path;

import com.teltario.supernotepro.brush.PathNode;
import com.teltario.supernotepro.brush.StrokeState;
import com.teltario.supernotepro.util.SuperNoteUtils;

import java.io.IOException;
import java.io.OutputStream;

public final class StrokeGroup extends Stroke {
    public int count;
    public Stroke head;
    public Stroke tail;

    /**
     * Euclidean distance, e.g. (0,0) to (3,4) gives 5.
     */
    private static float distance(float x1, float y1, float x2, float y2) {
        float dist2 = ((x2 - x1) * (x2 - x1)) + ((y2 - y1) * (y2 - y1));
        return dist2 != 0.0f ? (float) Math.sqrt((double) dist2) : 0.0f;
    }

    @Override
    public final Stroke copy(Stroke c) {
        // Copies every child when c is null, otherwise copies up to and including c.
        return copyUntil(c);
    }

    @Override
    public final void write(OutputStream os, byte[] tmp, float fillPointCoordVar) throws IOException {
        os.write(2);
        super.write(os, tmp, fillPointCoordVar);
        // The count is written as two bytes and read back unsigned.
        SuperNoteUtils.writeShortBe(tmp, 0, (short) this.count);
        os.write(tmp, 0, 2);
        Stroke s = this.head;
        while (s != null) {
            s.write(os, tmp, fillPointCoordVar);
            s = s.next;
        }
    }

    @Override
    public final boolean hasContent() {
        // An empty group has no content; one child counts only if that child has content.
        return this.count > 1 || (this.tail != null && this.tail.hasContent());
    }

    public final void append(Stroke s) {
        if (this.head == null) {
            this.tail = s;
            this.head = s;
            this.count = 1;
            s.next = null;
            s.prev = null;
            return;
        }
        this.tail.next = s;
        s.prev = this.tail;
        s.next = null;
        this.tail = s;
        this.count++;
    }

    @Override
    public final boolean finishPath() {
        Stroke lastStroke = null;
        Path pathThis = null;
        float lasta = 0.0f;
        float lastb = 0.0f;
        float xEnd = 0.0f;
        float yEnd = 0.0f;
        Stroke s = this.head;
        while (s != null) {
            if (!(s.strokeData == null || s.strokeData.size < 2)) {
                if (pathThis == null) {
                    lasta = s.strokeData.head.x;
                    lastb = s.strokeData.head.y;
                }
                pathThis = new Path();
                s.path = pathThis;
                xEnd = s.strokeData.head.x;
                yEnd = s.strokeData.head.y;
                s.path.moveTo(xEnd, yEnd);
                PathNode node = s.strokeData.head.next;
                while (node != null) {
                    float x = (node.x + lasta) / 2.0f;
                    s.path.quadTo(lasta, lastb, x, (node.y + lastb) / 2.0f);
                    lasta = node.x;
                    lastb = node.y;
                    node = node.next;
                }
                lastStroke = s;
            }
            s = s.next;
        }
        if (pathThis != null) {
            // Draw an arrow head at the end of the last stroke.
            pathThis.lineTo(lasta, lastb);
            float thickness1 = ((StrokeState) lastStroke.shapeData).width;
            // slen is the barb length: the root of width squared over 10 plus the squared distance
            // from the last child's first point to its end.
            float slen = (float) Math.sqrt((double) (((thickness1 * thickness1) / 10.0f) + (((xEnd - lasta) * (xEnd - lasta)) + ((yEnd - lastb) * (yEnd - lastb)))));
            float slop = (float) Math.asin((double) ((thickness1 / 3.16f) / slen)) * 2.0f;
            // (cx, cy) lies slen back from the end toward the first point; turning it by plus and
            // minus slop/2 about the end gives the two barb tips.
            float cx = lasta - ((slen * (lasta - xEnd)) / distance(xEnd, yEnd, lasta, lastb));
            float cy = lastb - ((slen * (lastb - yEnd)) / distance(xEnd, yEnd, lasta, lastb));
            float x1 = (float) (((cx - lasta) * Math.cos((double) (-slop / 2.0f))) - ((cy - lastb) * Math.sin((double) (-slop / 2.0f))) + lasta);
            float y1 = (float) (((cy - lastb) * Math.cos((double) (-slop / 2.0f))) + ((cx - lasta) * Math.sin((double) (-slop / 2.0f))) + lastb);
            float x2 = (float) (((cx - lasta) * Math.cos((double) (slop / 2.0f))) - ((cy - lastb) * Math.sin((double) (slop / 2.0f))) + lasta);
            float y2 = (float) (((cy - lastb) * Math.cos((double) (slop / 2.0f))) + ((cx - lasta) * Math.sin((double) (slop / 2.0f))) + lastb);
            // When the first and last points coincide the divisor above is zero, so no barbs are
            // drawn.
            if (distance(xEnd, yEnd, lasta, lastb) != 0.0f) {
                pathThis.moveTo(x1, y1);
                pathThis.lineTo(lasta, lastb);
                pathThis.moveTo(x2, y2);
                pathThis.lineTo(lasta, lastb);
            }
        }
        return false;
    }

    /**
     * Only the group's links are dropped; the children's next and prev stay as they were.
     */
    public final void clear() {
        this.tail = null;
        this.head = null;
        this.count = 0;
    }

    /**
     * Removes end and all children after it, and does nothing for null. E.g. with A, B, C, D and
     * end C, lost is 2, count goes from 4 to 2, and B becomes the tail.
     */
    public final void truncate(Stroke end) {
        if (end != null) {
            if (end == this.head) {
                clear();
                return;
            }
            int lost = 0;
            Stroke s = end;
            while (s != null) {
                s = s.next;
                lost++;
            }
            this.count -= lost;
            this.tail = end.prev;
            this.tail.next = null;
        }
    }

    /**
     * Children before end are copied, then end itself, so the copy ends with end; with null every
     * child is copied.
     */
    public final StrokeGroup copyUntil(Stroke end) {
        StrokeGroup c = (StrokeGroup) super.copy(end);
        Stroke s = this.head;
        while (s != null && s != end) {
            c.append(s.copy(null));
            s = s.next;
        }
        if (end != null) {
            c.append(end.copy(null));
        }
        return c;
    }
}
